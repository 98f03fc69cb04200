/*
 * A lazily created singleton over one private preferences file, fetched through AppContext on
 * every call. Writes use commit, so a value is on disk before put returns and any screen or link
 * thread reading next sees it.
 */
package evbenor.com.mkslaser.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import evbenor.com.mkslaser.AppContext;

/**
 * Flags and values shared between the screens and the two links, kept in the app's preferences.
 */
public class PrefUtil {
    private static PrefUtil prefUtil;

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized PrefUtil getInstance() {
        if (prefUtil == null) {
            prefUtil = new PrefUtil();
        }
        return prefUtil;
    }

    private SharedPreferences preferences() {
        return AppContext.getContext().getSharedPreferences("MKSLASER_PREF", Context.MODE_PRIVATE);
    }

    public boolean get(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public void put(String key, boolean value) {
        preferences().edit().putBoolean(key, value).commit();
    }

    public void put(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }
}

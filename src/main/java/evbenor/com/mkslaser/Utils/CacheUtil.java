/*
 * Sums and clears the internal cache dir, plus the external one when the platform returns it.
 * getTotalSize walks both trees recursively and formats the byte total. clearCache empties both
 * but keeps the dirs themselves.
 */
package evbenor.com.mkslaser.Utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * Size and clearing of the app's cache dirs (internal and, when present, external).
 */
public class CacheUtil {

    /**
     * The result is display text such as "1.5MB", not a number to compute with.
     */
    public static String getTotalSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        File external = context.getExternalCacheDir();
        if (external != null) {
            size += getFolderSize(external);
        }
        return getFormatSize(size);
    }

    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
        File external = context.getExternalCacheDir();
        if (external != null) {
            deleteContents(external);
        }
    }

    /**
     * A plain file counts its length; a directory whose listing comes back null counts as 0.
     */
    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    // Deletes everything inside dir, keeping dir itself.
    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // Children go first because File.delete does not remove a non-empty directory.
            if (f.isDirectory()) {
                deleteContents(f);
            }
            // A failed delete is ignored, and the file just remains in the next size total.
            f.delete();
        }
    }

    private static String getFormatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is GB, for example 1,572,864
        // bytes to 1536 KB to 1.5, giving "1.5MB"; larger sizes stay in GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}

/*
 * Shows a full-width popup at the bottom whose list offers three language labels, with the choice
 * saved in the preferences marked as selected. It turns a tapped row into a language code for the
 * registered listener. The row order built in the constructor has to match CODES, because both are
 * indexed by the same position.
 */
package evbenor.com.mkslaser.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Adapters.LanguageSelectAdapter;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.R;

/**
 * Bottom popup listing Chinese, English and follow system; a tap reports "zh", "en" or "auto"
 * with its position through OnRecyclerViewOnClickListener.
 */
public class LanguagePopupWindow extends PopupWindow implements AdapterView.OnItemClickListener {
    /**
     * Index 0 is "zh", 1 is "en" and 2 is "auto", matching the order of the rows added to
     * data_list.
     */
    private static final String[] CODES = {"zh", "en", "auto"};

    private View contentView;

    private ListView language_list;

    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;

    public void setOnItemClickListener(OnRecyclerViewOnClickListener listener) {
        this.onRecyclerViewOnClickListener = listener;
    }

    public LanguagePopupWindow(Activity context) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_language, null);
        setContentView(contentView);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));

        List<String> data_list = new ArrayList<>();
        data_list.add("中文");
        data_list.add("English");
        data_list.add(context.getString(R.string.language_auto));
        // The current choice is the one AboutActivity saves under "LANGUAGE".
        String lan = context.getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS).getString("LANGUAGE", "");
        // Any saved value other than "zh" or "en", including the empty default, selects row 2.
        int selected = lan.equals("zh") ? 0 : lan.equals("en") ? 1 : 2;

        language_list = contentView.findViewById(R.id.language_list);
        language_list.setAdapter(new LanguageSelectAdapter(context, data_list, selected));
        language_list.setOnItemClickListener(this);
    }

    /**
     * Acts as a toggle: calling this while the popup is showing closes it.
     */
    public void showPopupWindow(View view) {
        if (!this.isShowing()) {
            this.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            this.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a listener the tap does nothing. The popup itself is not dismissed here.
        if (onRecyclerViewOnClickListener != null) {
            // position indexes CODES directly, so the list must have exactly three rows.
            onRecyclerViewOnClickListener.onItemClick(view, CODES[position], position);
        }
    }
}

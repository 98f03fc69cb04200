/*
 * Builds a horizontal row in code: a title, a SeekBar that fills the remaining width, and a value
 * text, using attributes read in the constructor. The value text follows every change in progress,
 * whether from code or from the user. The listener receives state 1 only for changes the user
 * makes, and state 0 with the final progress when the touch is released.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * A titled slider with its value shown on the right. XML: android:title and android:max
 * (styleable SeekbarItem). The listener gets state 1 while the user drags and state 0 on
 * release; setSeekBarProgress moves the bar without reporting.
 */
public class SeekbarItem extends LinearLayout {

    public interface OnSeekBarViewChangeListener {
        void ChangeItem(int state, int progress);
    }

    private SeekBar seekBar;
    private TextView valueText;
    private OnSeekBarViewChangeListener listener;

    public SeekbarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SeekbarItem);
        // max falls back to 100 when the attribute is absent. title may be null.
        int max = typedArray.getInt(R.styleable.SeekbarItem_android_max, 100);
        String title = typedArray.getString(R.styleable.SeekbarItem_android_title);
        typedArray.recycle();

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8dp converted to pixels; at a density of 2 this is 16.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setPadding(pad, 0, pad, 0);
        addView(titleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        seekBar = new SeekBar(context);
        seekBar.setMax(max);
        // A width of 0 with weight 1 lets the bar take whatever width the two texts leave.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        valueText = new TextView(context);
        // A minimum of two ems keeps the bar's width steady as the number of digits changes.
        valueText.setMinEms(2);
        valueText.setPadding(pad, 0, pad, 0);
        valueText.setText(String.valueOf(seekBar.getProgress()));
        addView(valueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                valueText.setText(String.valueOf(progress));
                // fromUser is false for setSeekBarProgress, so in that case only the text updates.
                if (fromUser && listener != null) {
                    listener.ChangeItem(1, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Reports on release even when the value did not change, for example after a tap
                // with no drag.
                if (listener != null) {
                    listener.ChangeItem(0, bar.getProgress());
                }
            }
        });
    }

    public void setOnSeekBarViewChangeListener(OnSeekBarViewChangeListener listener) {
        this.listener = listener;
    }

    public void setSeekBarProgress(int progress) {
        seekBar.setProgress(progress);
    }
}

package evbenor.com.mkslaser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal engraving progress bar, 0..100 (setProgress(int) as ProgressBar has it).
 */
public class MyProgressBar extends ProgressBar {
    public MyProgressBar(Context context, AttributeSet attrs) {
        // Passing the horizontal style attribute gives a bar instead of the default spinner. With
        // max 100 the progress reads as a percent.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(100);
    }
}

/*
 * Compares the visible window frame with the screen height on every global layout of the content
 * view, to estimate how much of the screen the keyboard covers. It calls the listener when that
 * height grows or shrinks. Construct it, set the listener and call onCreate.
 */
package evbenor.com.mkslaser.Common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity's visible frame and reports the soft keyboard opening (with its height) and
 * closing (with the height it had).
 */
public class KeyBoardHelper {
    private Activity activity;
    private OnKeyBoardStatusChangeListener onKeyBoardStatusChangeListener;
    /**
     * Read once at construction, so a later change in size, such as a rotation, is not picked up.
     */
    private int screenHeight;
    // height hidden below the visible frame, 0 while the keyboard is closed
    private int blankHeight = 0;

    public KeyBoardHelper(Activity activity) {
        this.activity = activity;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Nothing is reported until this has registered the layout listener.
     */
    public void onCreate() {
        View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // For example, with a 2000 px screen and a frame bottom of 1200, newBlankHeight is
            // 800, which is more than 0, so OnKeyBoardPop(800) is called. When the bottom returns
            // to 2000 the height is 0, less than 800, so OnKeyBoardClose(800) is called.
            int newBlankHeight = screenHeight - rect.bottom;
            // Equal heights report nothing, as in repeated layouts while the keyboard stays the
            // same.
            if (newBlankHeight != blankHeight && onKeyBoardStatusChangeListener != null) {
                if (newBlankHeight > blankHeight) {
                    onKeyBoardStatusChangeListener.OnKeyBoardPop(newBlankHeight);
                } else {
                    onKeyBoardStatusChangeListener.OnKeyBoardClose(blankHeight);
                }
            }
            // The height is stored even with no listener set, so a listener added later is
            // compared against the current height.
            blankHeight = newBlankHeight;
        }
    };

    public void setOnKeyBoardStatusChangeListener(OnKeyBoardStatusChangeListener onKeyBoardStatusChangeListener) {
        this.onKeyBoardStatusChangeListener = onKeyBoardStatusChangeListener;
    }

    public interface OnKeyBoardStatusChangeListener {
        void OnKeyBoardPop(int keyBoardheight);

        void OnKeyBoardClose(int oldKeyBoardheight);
    }
}

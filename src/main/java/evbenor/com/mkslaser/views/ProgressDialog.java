package evbenor.com.mkslaser.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * Two-button dialog with a title and a horizontal progress bar (0..100). Like NormalDialog the
 * values are kept in fields and applied in onCreate; setters called while it exists also update
 * the views, since callers change title and progress while it is showing.
 */
public class ProgressDialog extends Dialog {
    private TextView title;
    private ProgressBar progressBar;
    private Button CancelBtn, OtherBtn;
    private TwoClickListener listener;
    private String text = "";
    private String canceltext = "";
    private String othertext = "";
    private int progress = 0;
    private int progressVisibility = View.VISIBLE;
    private int cancelVisibility = View.VISIBLE;
    private int otherVisibility = View.VISIBLE;
    private int Layout;
    private int width = 400;
    private int height = 250;

    public ProgressDialog(Context context, int layout, int themeResId) {
        super(context, themeResId);
        Layout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layout);
        title = (TextView) findViewById(R.id.progress_dialog_title);
        progressBar = (ProgressBar) findViewById(R.id.progress_dialog_bar);
        CancelBtn = (Button) findViewById(R.id.progress_dialog_cancel);
        OtherBtn = (Button) findViewById(R.id.progress_dialog_other);
        CancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.Cancel();
            }
        });
        OtherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.Other();
            }
        });
        applyValues();
    }

    // copies the fields into the views once they exist
    private void applyValues() {
        if (title == null)
            return;
        title.setText(text);
        CancelBtn.setText(canceltext);
        OtherBtn.setText(othertext);
        progressBar.setProgress(progress);
        progressBar.setVisibility(progressVisibility);
        CancelBtn.setVisibility(cancelVisibility);
        OtherBtn.setVisibility(otherVisibility);
    }

    public void setTitle(String string) {
        text = string;
        applyValues();
    }

    public void setCancelText(String string) {
        canceltext = string;
        applyValues();
    }

    public void setOtherText(String string) {
        othertext = string;
        applyValues();
    }

    public void setProgressBar(int value) {
        progress = value;
        applyValues();
    }

    public void setProgressBarVisible(int visibility) {
        progressVisibility = visibility;
        applyValues();
    }

    public void setCancelBtnVisible(int visibility) {
        cancelVisibility = visibility;
        applyValues();
    }

    public void setOtherBtnVisible(int visibility) {
        otherVisibility = visibility;
        applyValues();
    }

    @Override
    public void show() {
        super.show();
        // same sizing as NormalDialog: pixels, applied once the window exists
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = width;
        lp.height = height;
        this.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        getWindow().setAttributes(lp);
    }

    public void setSize(int _width, int _height) {
        width = _width;
        height = _height;
    }

    public void setTwoClickListener(TwoClickListener _listener) {
        listener = _listener;
    }

    public interface TwoClickListener {
        void Cancel();

        void Other();
    }
}

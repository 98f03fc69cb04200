/*
 * Stores the requested progress and visibilities in fields. Once onCreate has inflated the layout,
 * it copies them onto the views, and it does so again on every later setter call. Values set
 * before the dialog is created therefore take effect at creation, and changes made afterwards show
 * at once. The text setters pass the text to NormalDialog and, once the dialog is created, also
 * write it straight into the views.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * NormalDialog with a horizontal progress bar (0..100) under its title. Callers change the texts,
 * the progress and the buttons while it is showing, so once created the setters reach the views.
 */
public class ProgressDialog extends NormalDialog {
    /**
     * Guards every findViewById call, since the views exist only after onCreate.
     */
    private boolean created = false;
    private int progress = 0;
    private int progressVisibility = View.VISIBLE;
    private int cancelVisibility = View.VISIBLE;
    private int otherVisibility = View.VISIBLE;

    public ProgressDialog(Context context, int layout, int themeResId) {
        super(context, layout, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        // Runs after super.onCreate, so the layout is already in place.
        applyValues();
    }

    private void applyValues() {
        if (!created)
            return;
        ProgressBar bar = findViewById(R.id.progress_dialog_bar);
        // The value is not checked here; ProgressBar keeps it within its own range.
        bar.setProgress(progress);
        bar.setVisibility(progressVisibility);
        findViewById(R.id.CancelBtn).setVisibility(cancelVisibility);
        findViewById(R.id.confirm_btn).setVisibility(otherVisibility);
    }

    private void setText(int id, String string) {
        // Before creation only the superclass setter takes the text.
        if (created)
            ((TextView) findViewById(id)).setText(string);
    }

    @Override
    public void setTitle(String string) {
        super.setTitle(string);
        setText(R.id.pd_title, string);
    }

    @Override
    public void setCancelText(String string) {
        super.setCancelText(string);
        setText(R.id.CancelBtn, string);
    }

    @Override
    public void setOtherText(String string) {
        super.setOtherText(string);
        setText(R.id.confirm_btn, string);
    }

    public void setProgressBar(int value) {
        progress = value;
        applyValues();
    }

    /**
     * Expects View.VISIBLE, INVISIBLE or GONE. The same holds for the two button setters below.
     */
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
}

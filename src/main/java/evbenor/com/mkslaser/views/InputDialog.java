package evbenor.com.mkslaser.views;

import android.content.Context;
import android.widget.EditText;

import evbenor.com.mkslaser.R;

/**
 * NormalDialog with a text field: its layout holds pd_title, input_edit, CancelBtn and confirm_btn.
 */
public class InputDialog extends NormalDialog {

    public InputDialog(Context context, int layout, int themeResId) {
        super(context, layout, themeResId);
    }

    /**
     * Returns the raw current text on every call. Trimming and parsing are left to the caller.
     */
    public String getEditText() {
        return ((EditText) findViewById(R.id.input_edit)).getText().toString();
    }
}

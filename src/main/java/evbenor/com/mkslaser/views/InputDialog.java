package evbenor.com.mkslaser.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * Two-button dialog with a text field, in the form of NormalDialog: texts and size are applied
 * when the window is created or shown, so setters must run before show.
 */
public class InputDialog extends Dialog {
    private TextView title;
    private EditText editText;
    private Button CancelBtn,OtherBtn;
    private TwoClickListener listener;
    private String text = "标题";
    private String canceltext = "取消";
    private String othertext = "其他";
    private int Layout;
    private int width=400;
    private int height=250;

    public InputDialog(Context context,int layout, int themeResId) {
        super(context,themeResId);
        Layout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layout);

        title = (TextView)findViewById(R.id.input_title);
        editText = (EditText)findViewById(R.id.input_edit);
        CancelBtn = (Button)findViewById(R.id.input_cancel);
        OtherBtn = (Button)findViewById(R.id.input_confirm);

        CancelBtn.setOnClickListener(new mlistener());
        OtherBtn.setOnClickListener(new mlistener());
        title.setText(text);
        CancelBtn.setText(canceltext);
        OtherBtn.setText(othertext);
    }

    public void setTitle(String string){
        text = string;
    }

    public void setCancelText(String string){
        canceltext = string;
    }

    public void setOtherText(String string){
        othertext = string;
    }

    public String getEditText(){
        return editText.getText().toString();
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams lp =getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = width;
        lp.height = height;
        this.getWindow().getDecorView().setPadding(0,0,0,0);
        getWindow().setAttributes(lp);
    }

    public void setSize(int _width,int _height){
        width = _width;
        height = _height;
    }

    public class mlistener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.input_cancel:
                    if (listener != null)
                        listener.Cancel();
                    break;
                case R.id.input_confirm:
                    if (listener != null)
                        listener.Other();
                    break;
                default:break;
            }
        }
    }

    public void setTwoClickListener(TwoClickListener _listener){
        listener = _listener;
    }

    public interface TwoClickListener {
        void Cancel();
        void Other();
    }
}

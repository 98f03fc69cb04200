/*
 * Dialog with a title and two buttons. Setters store the texts and the window size, and these
 * values are applied when the dialog is created and shown. onCreate inflates the layout id given
 * to the three-argument constructor, looks up the title and both buttons, and copies the stored
 * texts into them. show then centers the window and sets its width and height. Button taps are
 * routed by view id through mlistener to TwoClickListener.Cancel or Other.
 */
package evbenor.com.mkslaser.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Adapters.LanguageSelectAdapter;
import evbenor.com.mkslaser.R;

public class NormalDialog extends Dialog {
    private TextView title;
    private Button CancelBtn,OtherBtn;
    private TwoClickListener listener;
    private String text = "标题";
    private String canceltext = "取消";
    private String othertext = "其他";
    /**
     * Content layout id. Only the three-argument constructor sets it, and the layout must contain
     * the views pd_title, CancelBtn and confirm_btn.
     */
    private int Layout;
    /**
     * Window width and height in pixels, used by show. They stay at 400 by 250 unless setSize is
     * called before showing.
     */
    private int width=400;
    private int height=250;
    private ListView lv_language;
    private LinearLayout language_view;
    private listviewListener lvlistener;
    private  LanguageSelectAdapter adapter = null;

    public NormalDialog(Context context) {
        super(context);
    }

    public NormalDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public NormalDialog(Context context,int layout, int themeResId) {
        super(context,themeResId);
        Layout = layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layout);

        title = findViewById(R.id.pd_title);
        CancelBtn = findViewById(R.id.CancelBtn);
        OtherBtn = findViewById(R.id.confirm_btn);


        CancelBtn.setOnClickListener(new mlistener());
        OtherBtn.setOnClickListener(new mlistener());
        title.setText(text);
        CancelBtn.setText(canceltext);
        OtherBtn.setText(othertext);
    }

    /**
     * Only stores the text. onCreate copies it into the view, and onCreate runs once, on the first
     * show, so a later call does not change a dialog that has already been created. The same holds
     * for the two button-text setters.
     */
    public void setTitle(String string){
        text = string;
    }

    public void setCancelText(String string){
        canceltext = string;
    }

    public void setOtherText(String string){
        othertext = string;
    }

    public void setAdapter(int selectIndex){
        List<String> data_list = new ArrayList<>();
        data_list.add("中文");
        data_list.add("English");
        data_list.add("跟随系统");

        adapter = new LanguageSelectAdapter(getContext(),data_list,selectIndex);
    }

    @Override
    public void show() {
        super.show();
        // Set after super.show() on every show. Because the decor padding is zero, the content
        // fills exactly width by height pixels.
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
            // Both buttons share one handler that dispatches on the view id. A tap does not close
            // the dialog by itself, so closing is left to the listener.
            switch (v.getId()){
                case R.id.CancelBtn:
                    if (listener != null)
                        listener.Cancel();
                    break;
                case R.id.confirm_btn:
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

    public void setOnListViewListener(listviewListener _listener){
        lvlistener = _listener;
    }


    public interface TwoClickListener {
        void Cancel();
        void Other();
    }

    public interface listviewListener {
        void listviewClick(int position);
    }
}

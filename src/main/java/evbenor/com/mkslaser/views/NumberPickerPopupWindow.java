/*
 * Popup that shows a titled number wheel across the full screen width and reports the picked value
 * when it is confirmed. The constructor inflates popup_number_picker, sizes and configures the
 * window, and then wires the confirm button and the root layout to this class's onClick. Callers
 * fill the wheel with setData and show or hide it through showPopupWindow. They receive the value
 * through the OnRecyclerViewOnClickListener set with setOnItemClickListener.
 */
package evbenor.com.mkslaser.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.R;

public class NumberPickerPopupWindow extends PopupWindow implements View.OnClickListener{
    private View contentView;

    private RelativeLayout selfView;

    private TextView numberpicker_title;

    private NumberPicker numberPicker;

    private Button confirm_btn;

    private OnRecyclerViewOnClickListener onRecyclerViewOnClickListener;//局部变量点击事件

    public void setOnItemClickListener(OnRecyclerViewOnClickListener listener) {
        this.onRecyclerViewOnClickListener = listener;
    }

    public NumberPickerPopupWindow(Activity context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.popup_number_picker, null);
        setContentView(contentView);
        //窗口的宽度
        int screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();

        //窗口高度
        int screenHeight = context.getWindowManager().getDefaultDisplay().getHeight();
        //设置窗口的大小
        this.setWidth(screenWidth);
        // Full screen width, with the height taken from the content, so the panel spans the whole
        // bottom edge.
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable together with outside touchable lets the back key or a touch outside the popup
        // close it.
        this.setFocusable(true);

        this.setOutsideTouchable(true);

        this.setTouchable(true);

        // 刷新状态
        this.update();

        this.setAnimationStyle(R.style.PopupAnimation); // 设置动画
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
        this.setBackgroundDrawable(dw);
        initWedgit(context);//初始化控件
        initWedgitListener();//初始化控件监听器
    }

    private void initWedgit(Context context) {
        selfView = contentView.findViewById(R.id.numberpicker_layout);

        confirm_btn = contentView.findViewById(R.id.number_picker_confirm);

        numberpicker_title = contentView.findViewById(R.id.numberpicker_title);

        numberPicker = contentView.findViewById(R.id.number_picker);

        numberPicker.setFadingEdgeEnabled(true);

        numberPicker.setScrollerEnabled(true);

        // Scrolling stops at the minimum and maximum values instead of wrapping around.
        numberPicker.setWrapSelectorWheel(false);
    }

    private void initWedgitListener() {
        selfView.setOnClickListener(this);
        confirm_btn.setOnClickListener(this);
    }

    /**
     * Replaces the title, range and current value on each call, so one popup can be reused for
     * different settings. Call it before showing.
     */
    public void setData(String title,int max_value,int min_value,int currentValue){
        this.numberpicker_title.setText(title);
        this.numberPicker.setMaxValue(max_value);
        this.numberPicker.setMinValue(min_value);
        this.numberPicker.setValue(currentValue);
    }

    /**
     * Toggles the popup. If it is hidden, it is shown at the bottom center of the window that
     * holds the given view; if it is showing, it is dismissed. The log line reads the view's
     * layout params, so the view must already have them.
     */
    public void showPopupWindow(View view) {
        if (!this.isShowing()) {
            Log.i("是否点击",view.getLayoutParams().height+"yes");

            // 在底部居中显示popupwindow
            this.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.number_picker_confirm:
                Log.i("点击了1","yes");
                if (onRecyclerViewOnClickListener != null) {
                    // The wheel value is passed as its decimal string, with position 1. The popup
                    // closes after the callback whether or not a listener is set.
                    onRecyclerViewOnClickListener.onItemClick(v, String.valueOf(numberPicker.getValue()),1);
                }
                dismiss();
                break;
            // A tap on the root layout that no inner control handles closes the popup without
            // reporting a value.
            case R.id.numberpicker_layout:
                dismiss();
                break;
            default:
                break;
        }
    }
}

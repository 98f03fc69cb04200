/*
 * Shows a row of six image buttons and keeps one of them drawn as chosen, using the circle_m
 * drawable for the chosen one and circle for the others. init builds the row with item 0 chosen.
 * Each tap goes through dtViewListener, which maps the tapped view to its index, redraws the row
 * through setChoose and then reports the index to the registered OnChooseListener. The index is
 * also the position in imageViewList, so the list order is what ties taps, redraws and getChoose
 * together.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.R;

public class NewDrawToolItem extends LinearLayout {
    private View rootView1;
    private Context contexts;
    private ImageView imageView0;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private ImageView imageView5;
    /**
     * Holds the six images in index order 0 to 5. setChoose indexes into it directly, so the order
     * they are added in init must match the choose numbers used in onClick.
     */
    private List<ImageView> imageViewList = new ArrayList<>();
    /**
     * Index of the chosen image. It is 0 after construction, which matches the drawables set in
     * init.
     */
    private int choose;
    /**
     * Set to true in init and otherwise only stored and returned by its accessors; nothing in this
     * class reads it to change the drawing.
     */
    private boolean isselected;
    private OnChooseListener listener;

    public NewDrawToolItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.contexts = context;
        init();
    }

    private void init()
    {
        //数据初始化
        rootView1 = LayoutInflater.from(contexts).inflate(R.layout.new_draw_tool_item, null);
        imageView0 = rootView1.findViewById(R.id.draw_tool_item_0);
        imageView1 = rootView1.findViewById(R.id.draw_tool_item_1);
        imageView2 = rootView1.findViewById(R.id.draw_tool_item_2);
        imageView3 = rootView1.findViewById(R.id.draw_tool_item_3);
        imageView4 = rootView1.findViewById(R.id.draw_tool_item_4);
        imageView5 = rootView1.findViewById(R.id.draw_tool_item_5);
        // Item 0 starts drawn as chosen, which agrees with the default choose value of 0.
        imageView0.setImageDrawable(getResources().getDrawable(R.drawable.circle_m));
        imageView1.setImageDrawable(getResources().getDrawable(R.drawable.circle));
        imageView2.setImageDrawable(getResources().getDrawable(R.drawable.circle));
        imageView3.setImageDrawable(getResources().getDrawable(R.drawable.circle));
        imageView4.setImageDrawable(getResources().getDrawable(R.drawable.circle));
        imageView5.setImageDrawable(getResources().getDrawable(R.drawable.circle));

        //控件添加
        isselected = true;
        // The row was inflated without a parent, so the layout's root layout_ parameters are not
        // applied. addView gives it this LinearLayout's default parameters instead.
        addView(rootView1);

        //点击事件处理
        imageView0.setOnClickListener(new dtViewListener());
        imageView1.setOnClickListener(new dtViewListener());
        imageView2.setOnClickListener(new dtViewListener());
        imageView3.setOnClickListener(new dtViewListener());
        imageView4.setOnClickListener(new dtViewListener());
        imageView5.setOnClickListener(new dtViewListener());

        imageViewList.add(imageView0);
        imageViewList.add(imageView1);
        imageViewList.add(imageView2);
        imageViewList.add(imageView3);
        imageViewList.add(imageView4);
        imageViewList.add(imageView5);
    }

    //ViewOnclik事件监听
    class dtViewListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if (view == imageView0)
            {
                choose = 0;
                setChoose(choose);
            }

            else if (view == imageView1)
            {
                choose = 1;
                setChoose(choose);
            }
            else if (view == imageView2)
            {
                choose = 2;
                setChoose(choose);
            }
            else if (view == imageView3)
            {
                choose = 3;
                setChoose(choose);
            }
            else if (view == imageView4)
            {
                choose = 4;
                setChoose(choose);
            }
            else if (view == imageView5)
            {
                choose = 5;
                setChoose(choose);
            }

            // Runs after the redraw on every tap, including a tap on the item that is already
            // chosen, so the listener also receives repeated indexes.
            if (listener != null)
                listener.ChooseItem(choose);
        }
    }

    public boolean isIsselected() {
        return isselected;
    }

    public void setIsselected(boolean isselected) {
        this.isselected = isselected;
    }

    public int getChoose() {
        return choose;
    }

    /**
     * First resets all six images to the unchosen drawable, then marks one of them. choose must be
     * 0 to 5, or the list lookup throws IndexOutOfBoundsException. A call from outside changes the
     * drawing but does not notify the listener.
     */
    public void setChoose(int choose) {
        this.choose = choose;
        //控件全部设置为未选中状态
        for (int i=0;i<imageViewList.size();i++)
        {
            imageViewList.get(i).setImageDrawable(getResources().getDrawable(R.drawable.circle));
        }

        //控件的选中状态设置
        imageViewList.get(choose).setImageDrawable(getResources().getDrawable(R.drawable.circle_m));
    }

    public interface OnChooseListener {
        void ChooseItem(int choose);
    }



    public void setOnChooseListener(OnChooseListener listener){
        this.listener = listener;
    }
}

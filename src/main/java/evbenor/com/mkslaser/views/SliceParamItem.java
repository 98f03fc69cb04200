/*
 * Labeled input row with an icon, a title, a unit text and an edit field, configured from HomeItem
 * XML attributes. The constructor reads the title, type, unit and icon, inflates slice_param_item
 * into itself, and attaches a watcher that cleans the field after each edit according to type.
 * Type 0 keeps only ASCII letters and digits, type 1 keeps digits capped at 8000, and type 2 keeps
 * digits capped at 1000. getValue and setValue read and write the field's text, and text set
 * through setValue passes through the same watcher.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

public class SliceParamItem extends LinearLayout {
    private ImageView imageView;
    private TextView textView;
    private TextView unittextView;
    private EditText editText;
    private String title;
    private Drawable image;
    private String unit;
    /**
     * Selects the input rule: "0" for names, "1" for speed, "2" for density. Any other value
     * leaves the text unfiltered. It must be given in XML because the constructor calls equals on
     * it.
     */
    private String type;
    private View rootView1;

    public SliceParamItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Values are read by their position in the HomeItem styleable: 0 is the title, 1 the type,
        // 2 the unit and 3 the icon.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HomeItem);
        title = typedArray.getString(0);
        image = typedArray.getDrawable(3);
        unit = typedArray.getString(2);
        type = typedArray.getString(1);
        typedArray.recycle();

        //数据初始化
        rootView1 = LayoutInflater.from(context).inflate(R.layout.slice_param_item,this,false);
        imageView = rootView1.findViewById(R.id.param_image);
        textView = rootView1.findViewById(R.id.param_title);
        unittextView = rootView1.findViewById(R.id.param_unit);
        editText = rootView1.findViewById(R.id.param_name);
        editText.setHintTextColor(Color.BLACK);
        imageView.setImageDrawable(image);
        textView.setText(title);
        unittextView.setText(unit);

        //控件添加
        addView(rootView1);

        // Only name fields switch to plain text input; the other types keep whatever input type
        // the layout gives the field.
        if (type.equals("0"))
            editText.setInputType(InputType.TYPE_CLASS_TEXT);


        //文字字符限制
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every change made to editable inside this method, whether delete, clear or
                // append, runs afterTextChanged again. Each case therefore fixes one problem per
                // pass and leaves the rerun to finish the rest.
                switch (type)
                {
                    case "1"://速度框
                    {
                        try{
                            String speed_string = editable.toString();
                            if (speed_string.length() > 0)
                            {
                                // Only the last character is checked, which covers typing one key
                                // at a time. For example, typing 12a gives 12 once the a is
                                // removed, and a decimal point typed at the end is removed in the
                                // same way.
                                String code = speed_string.substring(speed_string.length()-1);

                                char c = code.toCharArray()[0];
                                if (!(c >= '0' && c <= '9'))
                                {
                                    editable.delete(speed_string.length()-1,speed_string.length());
                                }

                                String temp = editable.toString();
                                if (temp.length() > 0)
                                {
                                    // Clamping example: typing 8001 parses to 8001, which is above
                                    // 8000, so the text becomes 8000. The rerun then finds 8000
                                    // within range and stops. A pasted -5 ends in a digit, parses
                                    // to -5 and becomes 0.
                                    Float result = Float.parseFloat(temp);

                                    if (result > 8000)
                                    {
                                        editable.clear();
                                        editable.append("8000");
                                    }
                                    if (result < 0)
                                    {
                                        editable.clear();
                                        editable.append("0");
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Parse errors are only printed and leave the text unchanged. An
                            // example is pasted text such as 1a2, whose last character is a digit.
                            e.printStackTrace();
                        }
                    }
                    break;

                    case "2"://密度框
                    {
                        try{
                            String speed_string = editable.toString();
                            if (speed_string.length() > 0)
                            {
                                String code = speed_string.substring(speed_string.length()-1);

                                char c = code.toCharArray()[0];
                                if (!(c >= '0' && c <= '9'))
                                {
                                    editable.delete(speed_string.length()-1,speed_string.length());
                                }

                                String temp = editable.toString();
                                if (temp.length() > 0)
                                {
                                    Float result = Float.parseFloat(temp);

                                    // Same pattern as the speed field with a ceiling of 1000, so
                                    // typing 1005 becomes 1000.
                                    if (result > 1000)
                                    {
                                        editable.clear();
                                        editable.append("1000");
                                    }
                                    if (result < 0)
                                    {
                                        editable.clear();
                                        editable.append("0");
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;

                    case "0"://名字框
                    {
                        try
                        {
                            String speed_string = editable.toString();
                            if (speed_string.length() > 0)
                            {
                                // Names only keep ASCII letters and digits; any other character,
                                // such as a space or a Chinese character, is removed wherever it is
                                // typed. Each removal runs this watcher again for the next one.
                                for (int k = 0; k < speed_string.length(); k++) {
                                    char c = speed_string.charAt(k);
                                    if (!((c >= '0' && c <= '9') || (c >= 'A'&&c <= 'Z') || (c >= 'a'&&c <= 'z'))) {
                                        editable.delete(k, k + 1);
                                        break;
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        });
    }

    public String getValue()
    {
        return editText.getText().toString();
    }

    public void setValue(String value)
    {
        // The watcher trims or clamps text set here according to the type. For a speed field,
        // setting 9000 displays 8000.
        editText.setText(value);
        return;
    }
}

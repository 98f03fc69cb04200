/*
 * Inflates slice_param_size_item into itself, with the title, unit and image taken from the
 * HomeItem styleable. It exposes the width and height fields as raw strings, so callers do their
 * own parsing and checking.
 */
package evbenor.com.mkslaser.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import evbenor.com.mkslaser.R;

/**
 * Labelled row with two number fields, width and height. Styled like SliceParamItem through the
 * HomeItem styleable (0 title, 2 unit, 3 image).
 */
public class SliceParamSizeItem extends LinearLayout {
    private EditText widthText;
    private EditText heightText;

    public SliceParamSizeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HomeItem);
        // These are raw indexes into R.styleable.HomeItem. They must stay in line with that
        // styleable's generated index constants.
        String title = typedArray.getString(0);
        String unit = typedArray.getString(2);
        // Inflated with attachToRoot false, then added with addView, so the row becomes the single
        // child.
        View rootView1 = LayoutInflater.from(context).inflate(R.layout.slice_param_size_item, this, false);
        ((ImageView) rootView1.findViewById(R.id.param_image)).setImageDrawable(typedArray.getDrawable(3));
        // Recycled only after getDrawable(3), because a TypedArray cannot be read once recycled.
        typedArray.recycle();
        ((TextView) rootView1.findViewById(R.id.param_title)).setText(title);
        ((TextView) rootView1.findViewById(R.id.param_unit)).setText(unit);
        widthText = rootView1.findViewById(R.id.param_width);
        heightText = rootView1.findViewById(R.id.param_height);
        addView(rootView1);
    }

    public String getWidthValue() {
        // Returns the text exactly as typed, which may be empty.
        return widthText.getText().toString();
    }

    public void setWidthValue(String value) {
        widthText.setText(value);
    }

    public String getHeightValue() {
        return heightText.getText().toString();
    }

    public void setHeightValue(String value) {
        heightText.setText(value);
    }
}

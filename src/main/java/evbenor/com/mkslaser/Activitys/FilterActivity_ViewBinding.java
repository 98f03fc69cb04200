/*
 * Binds the views of FilterActivity's layout to its fields and routes their clicks to its handler
 * methods, following ButterKnife's Unbinder contract. The constructor finds each view by id under
 * a root view, casts it where the target has a typed field, and keeps every clicked view in a
 * private field so that unbind can later detach its listener. The four filter checkboxes share one
 * handler, changeRadios, and are also collected into the target's radios list. unbind clears the
 * target's fields and every listener, and may run only once.
 */
package evbenor.com.mkslaser.Activitys;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import evbenor.com.mkslaser.R;

public class FilterActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; a null value is how unbind detects that the bindings were already cleared.
   */
  private FilterActivity target;

  /**
   * Each of these View fields holds a view that received a click listener, so unbind can remove it
   * without another lookup.
   */
  private View seekBarBrightnessDecreaseView;

  private View seekBarBrightnessIncreaseView;

  private View seekBarContrastDecreaseView;

  private View seekBarContrastIncreaseView;

  private View styleResetView;

  private View filterGrayView;

  private View filterBlackView;

  private View filterSketchView;

  private View filterDitherView;

  public FilterActivity_ViewBinding(FilterActivity target) {
    // Uses the window's decor view as the root, so ids are searched across the whole activity
    // window; the content must already be set, because a required view that is missing makes the
    // lookup throw.
    this(target, target.getWindow().getDecorView());
  }

  public FilterActivity_ViewBinding(final FilterActivity target, View source) {
    this.target = target;

    View view;
    target.filter_brightness_value = Utils.findRequiredViewAsType(source, R.id.filter_brightness_value, "field 'filter_brightness_value'", TextView.class);
    target.filter_contrast_value = Utils.findRequiredViewAsType(source, R.id.filter_contrast_value, "field 'filter_contrast_value'", TextView.class);
    // Looking up and casting in two steps lets the same view fill the field and receive the
    // listener; the description string only appears in the exception message when the id is
    // missing or has the wrong type.
    view = Utils.findRequiredView(source, R.id.seekBar_bar_brightness_decrease, "field 'seekBar_bar_brightness_decrease' and method 'clickSeekBar_bar_brightness_decrease'");
    target.seekBar_bar_brightness_decrease = Utils.castView(view, R.id.seekBar_bar_brightness_decrease, "field 'seekBar_bar_brightness_decrease'", ImageButton.class);
    seekBarBrightnessDecreaseView = view;
    // ButterKnife's debouncing listener drops a further click that arrives before it re-enables
    // clicks on the main thread, so a fast double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSeekBar_bar_brightness_decrease();
      }
    });
    view = Utils.findRequiredView(source, R.id.seekBar_bar_brightness_increase, "field 'seekBar_bar_brightness_increase' and method 'clickSeekBar_bar_brightness_increase'");
    target.seekBar_bar_brightness_increase = Utils.castView(view, R.id.seekBar_bar_brightness_increase, "field 'seekBar_bar_brightness_increase'", ImageButton.class);
    seekBarBrightnessIncreaseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSeekBar_bar_brightness_increase();
      }
    });
    view = Utils.findRequiredView(source, R.id.seekBar_bar_contrast_decrease, "field 'seekBar_bar_contrast_decrease' and method 'clickSeekBar_bar_contrast_decrease'");
    target.seekBar_bar_contrast_decrease = Utils.castView(view, R.id.seekBar_bar_contrast_decrease, "field 'seekBar_bar_contrast_decrease'", ImageButton.class);
    seekBarContrastDecreaseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSeekBar_bar_contrast_decrease();
      }
    });
    view = Utils.findRequiredView(source, R.id.seekBar_bar_contrast_increase, "field 'seekBar_bar_contrast_increase' and method 'clickSeekBar_bar_contrast_increase'");
    target.seekBar_bar_contrast_increase = Utils.castView(view, R.id.seekBar_bar_contrast_increase, "field 'seekBar_bar_contrast_increase'", ImageButton.class);
    seekBarContrastIncreaseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSeekBar_bar_contrast_increase();
      }
    });
    view = Utils.findRequiredView(source, R.id.style_reset, "field 'style_reset' and method 'clickReset'");
    target.style_reset = Utils.castView(view, R.id.style_reset, "field 'style_reset'", ImageButton.class);
    styleResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickReset();
      }
    });
    // filter_gray has no field of its own here, only a method binding; its CheckBox reference
    // reaches the target through the radios list built below.
    view = Utils.findRequiredView(source, R.id.filter_gray, "method 'changeRadios'");
    filterGrayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is cast to CheckBox before calling changeRadios; the cast throws if the
        // view is some other type, and the index arguments only feed that error message.
        target.changeRadios(Utils.castParam(p0, "doClick", 0, "changeRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_black, "method 'changeRadios'");
    filterBlackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeRadios(Utils.castParam(p0, "doClick", 0, "changeRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_sketch, "method 'changeRadios'");
    filterSketchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeRadios(Utils.castParam(p0, "doClick", 0, "changeRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_dither, "method 'changeRadios'");
    filterDitherView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeRadios(Utils.castParam(p0, "doClick", 0, "changeRadios", 0, CheckBox.class));
      }
    });
    // The same four ids are looked up again to build radios in the order gray, black, sketch,
    // dither; each lookup throws when its view is missing, so a completed constructor leaves four
    // entries.
    target.radios = Utils.listFilteringNull(Utils.<CheckBox>castView(Utils.findRequiredView(source, R.id.filter_gray, "field 'radios'"), R.id.filter_gray, "field 'radios'", CheckBox.class), Utils.<CheckBox>castView(Utils.findRequiredView(source, R.id.filter_black, "field 'radios'"), R.id.filter_black, "field 'radios'", CheckBox.class), Utils.<CheckBox>castView(Utils.findRequiredView(source, R.id.filter_sketch, "field 'radios'"), R.id.filter_sketch, "field 'radios'", CheckBox.class), Utils.<CheckBox>castView(Utils.findRequiredView(source, R.id.filter_dither, "field 'radios'"), R.id.filter_dither, "field 'radios'", CheckBox.class));
  }

  @Override
  public void unbind() {
    FilterActivity target = this.target;
    // A second call to unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding is marked cleared before the fields are reset.
    this.target = null;

    target.filter_brightness_value = null;
    target.filter_contrast_value = null;
    target.seekBar_bar_brightness_decrease = null;
    target.seekBar_bar_brightness_increase = null;
    target.seekBar_bar_contrast_decrease = null;
    target.seekBar_bar_contrast_increase = null;
    target.style_reset = null;
    target.radios = null;

    // Removing the listeners stops these views from keeping the target alive through the anonymous
    // click handlers, which capture it.
    seekBarBrightnessDecreaseView.setOnClickListener(null);
    seekBarBrightnessDecreaseView = null;
    seekBarBrightnessIncreaseView.setOnClickListener(null);
    seekBarBrightnessIncreaseView = null;
    seekBarContrastDecreaseView.setOnClickListener(null);
    seekBarContrastDecreaseView = null;
    seekBarContrastIncreaseView.setOnClickListener(null);
    seekBarContrastIncreaseView = null;
    styleResetView.setOnClickListener(null);
    styleResetView = null;
    filterGrayView.setOnClickListener(null);
    filterGrayView = null;
    filterBlackView.setOnClickListener(null);
    filterBlackView = null;
    filterSketchView.setOnClickListener(null);
    filterSketchView = null;
    filterDitherView.setOnClickListener(null);
    filterDitherView = null;
  }
}

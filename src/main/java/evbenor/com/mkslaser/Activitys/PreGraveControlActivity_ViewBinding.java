/*
 * Binds PreGraveControlActivity's fields and click handlers to views in its layout, in the
 * ButterKnife binder style. The constructor looks up each required view by id and stores it on the
 * target. It then wires six check boxes to the target's changeSpeedRadios and changeDisRadios
 * through debounced listeners and groups them into the speedRadios and disRadios lists. unbind
 * reverses this by nulling every field set on the target and detaching the six listeners, and it
 * may run only once per binder.
 */
package evbenor.com.mkslaser.Activitys;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import evbenor.com.mkslaser.R;

public class PreGraveControlActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the binding as released.
   */
  private PreGraveControlActivity target;

  /**
   * The six clickable check boxes are kept only so unbind can remove their listeners.
   */
  private View controlSlowView;

  private View controlMidView;

  private View controlFastView;

  private View controlSView;

  private View controlMView;

  private View controlLView;

  public PreGraveControlActivity_ViewBinding(PreGraveControlActivity target) {
    // Binds against the window's decor view, so ids are searched in the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  public PreGraveControlActivity_ViewBinding(final PreGraveControlActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws an exception naming the quoted field when the id is absent from
    // source, so binding fails on a layout missing any of these ids.
    target.x_add_btn = Utils.findRequiredView(source, R.id.x_add, "field 'x_add_btn'");
    target.y_add_btn = Utils.findRequiredView(source, R.id.y_add, "field 'y_add_btn'");
    target.x_sub_btn = Utils.findRequiredView(source, R.id.x_sub, "field 'x_sub_btn'");
    target.y_sub_btn = Utils.findRequiredView(source, R.id.y_sub, "field 'y_sub_btn'");
    target.irib_home_btn = Utils.findRequiredView(source, R.id.irib_home, "field 'irib_home_btn'");
    target.control_home_btn = Utils.findRequiredView(source, R.id.control_home, "field 'control_home_btn'");
    target.control_local_btn = Utils.findRequiredView(source, R.id.control_local, "field 'control_local_btn'");
    target.control_lighton_btn = Utils.findRequiredView(source, R.id.control_lighton, "field 'control_lighton_btn'");
    target.control_lightoff_btn = Utils.findRequiredView(source, R.id.control_lightoff, "field 'control_lightoff_btn'");
    // The AsType lookups also cast the view to TextView, failing with the quoted field name if it
    // is of another type.
    target.control_x_view = Utils.findRequiredViewAsType(source, R.id.control_x, "field 'control_x_view'", TextView.class);
    target.control_y_view = Utils.findRequiredViewAsType(source, R.id.control_y, "field 'control_y_view'", TextView.class);
    target.control_s_view = Utils.findRequiredViewAsType(source, R.id.control_s_text, "field 'control_s_view'", TextView.class);
    target.control_filename_text_view = Utils.findRequiredViewAsType(source, R.id.control_filename_text, "field 'control_filename_text_view'", TextView.class);
    target.control_start_view = Utils.findRequiredView(source, R.id.control_start, "field 'control_start_view'");
    // All three speed check boxes call changeSpeedRadios, passing the clicked view cast to
    // CheckBox, so the target can tell which one was tapped.
    view = Utils.findRequiredView(source, R.id.control_slow, "method 'changeSpeedRadios'");
    controlSlowView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so one tap triggers one handler call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeSpeedRadios(Utils.castParam(p0, "doClick", 0, "changeSpeedRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.control_mid, "method 'changeSpeedRadios'");
    controlMidView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeSpeedRadios(Utils.castParam(p0, "doClick", 0, "changeSpeedRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.control_fast, "method 'changeSpeedRadios'");
    controlFastView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeSpeedRadios(Utils.castParam(p0, "doClick", 0, "changeSpeedRadios", 0, CheckBox.class));
      }
    });
    // The three distance check boxes likewise call changeDisRadios with the clicked CheckBox.
    view = Utils.findRequiredView(source, R.id.control_s, "method 'changeDisRadios'");
    controlSView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeDisRadios(Utils.castParam(p0, "doClick", 0, "changeDisRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.control_m, "method 'changeDisRadios'");
    controlMView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeDisRadios(Utils.castParam(p0, "doClick", 0, "changeDisRadios", 0, CheckBox.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.control_l, "method 'changeDisRadios'");
    controlLView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeDisRadios(Utils.castParam(p0, "doClick", 0, "changeDisRadios", 0, CheckBox.class));
      }
    });
    // The same views are looked up again as CheckBox and gathered in slow, mid, fast order;
    // listFilteringNull leaves out null entries.
    target.speedRadios = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.control_slow, "field 'speedRadios'", CheckBox.class),
        Utils.findRequiredViewAsType(source, R.id.control_mid, "field 'speedRadios'", CheckBox.class),
        Utils.findRequiredViewAsType(source, R.id.control_fast, "field 'speedRadios'", CheckBox.class));
    // Distance group, in s, m, l order.
    target.disRadios = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.control_s, "field 'disRadios'", CheckBox.class),
        Utils.findRequiredViewAsType(source, R.id.control_m, "field 'disRadios'", CheckBox.class),
        Utils.findRequiredViewAsType(source, R.id.control_l, "field 'disRadios'", CheckBox.class));
  }

  @Override
  public void unbind() {
    PreGraveControlActivity target = this.target;
    // A second call throws here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the target's view references so it no longer holds the bound views.
    target.x_add_btn = null;
    target.y_add_btn = null;
    target.x_sub_btn = null;
    target.y_sub_btn = null;
    target.irib_home_btn = null;
    target.control_home_btn = null;
    target.control_local_btn = null;
    target.control_lighton_btn = null;
    target.control_lightoff_btn = null;
    target.control_x_view = null;
    target.control_y_view = null;
    target.control_s_view = null;
    target.control_filename_text_view = null;
    target.control_start_view = null;
    target.speedRadios = null;
    target.disRadios = null;

    // Each listener is removed before its view reference is dropped, so those views no longer call
    // back into the target.
    controlSlowView.setOnClickListener(null);
    controlSlowView = null;
    controlMidView.setOnClickListener(null);
    controlMidView = null;
    controlFastView.setOnClickListener(null);
    controlFastView = null;
    controlSView.setOnClickListener(null);
    controlSView = null;
    controlMView.setOnClickListener(null);
    controlMView = null;
    controlLView.setOnClickListener(null);
    controlLView = null;
  }
}

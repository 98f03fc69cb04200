/*
 * Wires the printing screen's views into PrintingActivity fields and its seven buttons to the
 * click handlers, and undoes all of it on unbind(). Every lookup is required. A layout that lacks
 * one of these ids, or gives one a different view type, throws as soon as the binding is built.
 * unbind() nulls the activity's fields, then detaches the listeners from the kept click views.
 */
package evbenor.com.mkslaser.Activitys;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.views.CircularProgressView;
import evbenor.com.mkslaser.views.MyProgressBar;
import evbenor.com.mkslaser.views.SeekbarItem;

/**
 * Butter Knife binding for PrintingActivity: fills its view fields and routes the setting, pause,
 * resume and stop button clicks to its handlers; unbind() undoes it and may be called only once.
 */
public class PrintingActivity_ViewBinding implements Unbinder {
  /**
   * Each click listener also captures the target and calls its handlers on it.
   */
  private PrintingActivity target;

  /**
   * The seven click views are kept only so that unbind() can remove their listeners; the
   * display-only views are not kept in this class.
   */
  private View printSettingView;

  private View carvingSetPowerView;

  private View carvingSetSpeedView;

  private View carvingSetTimesView;

  private View printResumeView;

  private View printPauseView;

  private View printStopView;

  public PrintingActivity_ViewBinding(PrintingActivity target) {
    // Looks views up from the window's decor view, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  public PrintingActivity_ViewBinding(final PrintingActivity target, View source) {
    this.target = target;

    // This variable is reused for each click-view lookup in turn.
    View view;
    // Each click view is looked up once, cast to the field's ImageButton type and kept so unbind()
    // can clear its listener.
    view = Utils.findRequiredView(source, R.id.print_setting, "field 'print_setting_btn' and method 'clickSetting'");
    // castView throws if the view under this id is not an ImageButton, and the string names the
    // field in that error.
    target.print_setting_btn = Utils.castView(view, R.id.print_setting, "field 'print_setting_btn'", ImageButton.class);
    printSettingView = view;
    // Butter Knife's debouncing listener ignores further clicks on any of its listeners until the
    // main thread runs the re-enable it posted. A fast double tap therefore calls clickSetting
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSetting();
      }
    });
    view = Utils.findRequiredView(source, R.id.carving_set_power, "field 'carving_set_power_btn' and method 'click_carving_set_power'");
    target.carving_set_power_btn = Utils.castView(view, R.id.carving_set_power, "field 'carving_set_power_btn'", ImageButton.class);
    carvingSetPowerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click_carving_set_power();
      }
    });
    view = Utils.findRequiredView(source, R.id.carving_set_speed, "field 'carving_set_speed_btn' and method 'click_carving_set_speed'");
    target.carving_set_speed_btn = Utils.castView(view, R.id.carving_set_speed, "field 'carving_set_speed_btn'", ImageButton.class);
    carvingSetSpeedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click_carving_set_speed();
      }
    });
    view = Utils.findRequiredView(source, R.id.carving_set_times, "field 'carving_set_times_btn' and method 'click_carving_set_times'");
    target.carving_set_times_btn = Utils.castView(view, R.id.carving_set_times, "field 'carving_set_times_btn'", ImageButton.class);
    carvingSetTimesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click_carving_set_times();
      }
    });
    // Resume, pause and stop are bound the same way. Because the debounce is shared, a pause
    // followed by stop before that re-enable delivers only the pause.
    view = Utils.findRequiredView(source, R.id.print_resume, "field 'print_resume_btn' and method 'clickResume'");
    target.print_resume_btn = Utils.castView(view, R.id.print_resume, "field 'print_resume_btn'", ImageButton.class);
    printResumeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickResume();
      }
    });
    view = Utils.findRequiredView(source, R.id.print_pause, "field 'print_pause_btn' and method 'clickPause'");
    target.print_pause_btn = Utils.castView(view, R.id.print_pause, "field 'print_pause_btn'", ImageButton.class);
    printPauseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickPause();
      }
    });
    view = Utils.findRequiredView(source, R.id.print_stop, "field 'print_stop_btn' and method 'clickStop'");
    target.print_stop_btn = Utils.castView(view, R.id.print_stop, "field 'print_stop_btn'", ImageButton.class);
    printStopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickStop();
      }
    });
    // findRequiredViewAsType throws if an id is missing or has another view type.
    target.print_progress_view = Utils.findRequiredViewAsType(source, R.id.print_progress, "field 'print_progress_view'", CircularProgressView.class);
    // Display-only views get no listener, so nothing beyond the target field is stored for them.
    target.print_progress_value_view = Utils.findRequiredViewAsType(source, R.id.print_progress_value, "field 'print_progress_value_view'", TextView.class);
    target.printing_progress_Bar = Utils.findRequiredViewAsType(source, R.id.printing_progress, "field 'printing_progress_Bar'", MyProgressBar.class);
    target.print_f_view = Utils.findRequiredViewAsType(source, R.id.print_f, "field 'print_f_view'", TextView.class);
    target.print_s_view = Utils.findRequiredViewAsType(source, R.id.print_s, "field 'print_s_view'", TextView.class);
    target.print_times_view = Utils.findRequiredViewAsType(source, R.id.print_times, "field 'print_times_view'", TextView.class);
    target.seekBar_power_bar = Utils.findRequiredViewAsType(source, R.id.seekBar_power, "field 'seekBar_power_bar'", SeekbarItem.class);
    target.seekBar_speed_bar = Utils.findRequiredViewAsType(source, R.id.seekBar_speed, "field 'seekBar_speed_bar'", SeekbarItem.class);
    target.mScrollview = Utils.findRequiredViewAsType(source, R.id.print_scrollView, "field 'mScrollview'", ScrollView.class);
    target.print_name_view = Utils.findRequiredViewAsType(source, R.id.print_name, "field 'print_name_view'", TextView.class);
    target.print_x_view = Utils.findRequiredViewAsType(source, R.id.print_x, "field 'print_x_view'", TextView.class);
    target.print_y_view = Utils.findRequiredViewAsType(source, R.id.print_y, "field 'print_y_view'", TextView.class);
    target.printingActivity = Utils.findRequiredViewAsType(source, R.id.printingActivity_layout, "field 'printingActivity'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // The target is read into a local because the field is cleared next.
    PrintingActivity target = this.target;
    // A second unbind() throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields cuts it off from the views of the layout being torn down. Code
    // in the activity that uses them after unbind() gets null.
    target.print_setting_btn = null;
    target.carving_set_power_btn = null;
    target.carving_set_speed_btn = null;
    target.carving_set_times_btn = null;
    target.print_resume_btn = null;
    target.print_pause_btn = null;
    target.print_stop_btn = null;
    target.print_progress_view = null;
    target.print_progress_value_view = null;
    target.printing_progress_Bar = null;
    target.print_f_view = null;
    target.print_s_view = null;
    target.print_times_view = null;
    target.seekBar_power_bar = null;
    target.seekBar_speed_bar = null;
    target.mScrollview = null;
    target.print_name_view = null;
    target.print_x_view = null;
    target.print_y_view = null;
    target.printingActivity = null;

    // The anonymous listeners reach the activity through target, so removing them breaks the path
    // from these views back to the activity.
    printSettingView.setOnClickListener(null);
    printSettingView = null;
    carvingSetPowerView.setOnClickListener(null);
    carvingSetPowerView = null;
    carvingSetSpeedView.setOnClickListener(null);
    carvingSetSpeedView = null;
    carvingSetTimesView.setOnClickListener(null);
    carvingSetTimesView = null;
    printResumeView.setOnClickListener(null);
    printResumeView = null;
    printPauseView.setOnClickListener(null);
    printPauseView = null;
    printStopView.setOnClickListener(null);
    printStopView = null;
  }
}

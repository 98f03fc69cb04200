/*
 * Checks the printing monitor screen against a LaserDevice running a.nc, a short job that turns
 * the laser on, moves to X10 Y0 then X10 Y40, and turns it off. Most tests go through startHeld,
 * which starts the job held, opens PrintingActivity on the first status report, and keeps the
 * activity in a field for the text, visible, click and dialogTitle helpers. Tests then press
 * screen controls and wait on both sides: the device's state, overrides and received lines, and
 * the screen's labels, buttons and dialogs. One test instead drops Wi-Fi, opens the monitor over
 * Bluetooth and reads the bytes it writes.
 */
package evbenor.com.mkslaser;

import static evbenor.com.mkslaser.TestSupport.idle;
import static evbenor.com.mkslaser.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import evbenor.com.mkslaser.Activitys.MainActivity;
import evbenor.com.mkslaser.Activitys.PrintingActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;
import standin.LaserDevice;

/** The printing monitor over Wi-Fi against the stand-in running a.nc. */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    private LaserDevice device;
    private PrintingActivity activity;

    @Before
    public void setUp() throws Exception {
        // The device address and the Wi-Fi connect below must match.
        device = TestSupport.startDevice("127.0.0.61");
        Files.write(new File(device.getSdDir(), "a.nc").toPath(),
                "G90\nM3 S500\nG1 X10 Y0 F1000\nG1 X10 Y40\nM5\n".getBytes());
        PrefUtil.getInstance().put("isclosingLight", false);
        TestSupport.connectWifi("127.0.0.61");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Starts a.nc with [ESP220] through the app's link, held at once ("!") so the test can set
     * things up while it waits, and opens the monitor for the held job as the program does.
     */
    private void startHeld() {
        NettyClient.getInstance().sendMsgToServer("[ESP220]/a.nc\n!".getBytes(), null);
        waitFor("held job", () -> "PAUSE".equals(Constants.currentLaserInfo.getStatus()));
        activity = Robolectric.buildActivity(PrintingActivity.class, new Intent()).setup().get();
        // The resume button shows once a status report has reached the screen for the held job.
        waitFor("first report", () -> visible(R.id.print_resume));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or the newest one is not a showing NormalDialog, so
        // it can be polled before any dialog exists.
        return d instanceof NormalDialog && d.isShowing()
                ? ((TextView) d.findViewById(R.id.pd_title)).getText().toString() : "";
    }

    private void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        idle();
    }

    private void waitForFinishDialog() {
        waitFor("finish dialog", () -> dialogTitle().equals("Engraving finished"));
    }

    private SeekBar seekBar(int item) {
        ViewGroup group = activity.findViewById(item);
        for (int i = 0; i < group.getChildCount(); i++) {
            // The first SeekBar among the group's children is returned; null if the group has
            // none.
            if (group.getChildAt(i) instanceof SeekBar) return (SeekBar) group.getChildAt(i);
        }
        return null;
    }

    /** Picks a value in the number picker that the button opens and confirms it. */
    private void pick(int button, int value) {
        click(button);
        // The picker lives in the newest popup window the button opened.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((NumberPicker) popup.findViewById(R.id.number_picker)).setValue(value);
        popup.findViewById(R.id.number_picker_confirm).performClick();
        idle();
    }

    @Test
    public void runFollowsStatusToHundredPercentAndFinishReturnsHome() {
        startHeld();
        assertEquals("a.nc", text(R.id.print_name));
        // Feed and power overrides start at 100%.
        assertEquals("100%", text(R.id.print_f));
        assertEquals("100%", text(R.id.print_s));
        click(R.id.print_resume);
        waitForFinishDialog();
        assertEquals("100%", text(R.id.print_progress_value));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.printing_progress)).getProgress());
        assertEquals("10.000", text(R.id.print_x));
        // Coordinates show the job's last point, X10 Y40, with three decimals.
        assertEquals("40.000", text(R.id.print_y));
        confirmDialog();
        // Confirming the finish dialog closes the monitor and opens the home screen.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void powerBarAndSpeedPickerMoveTheOverrides() {
        startHeld();
        click(R.id.print_setting);
        assertTrue(activity.findViewById(R.id.seekBar_power).isShown());
        SeekBar bar = seekBar(R.id.seekBar_power);
        bar.setProgress(150);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor("spindle override 150", () -> device.getSpindleOverride() == 150);
        // The screen's power label follows the device's override once a report returns it.
        waitFor("power shown", () -> text(R.id.print_s).equals("150%"));
        pick(R.id.carving_set_speed, 50);
        waitFor("feed override 50", () -> device.getFeedOverride() == 50);
    }

    @Test
    public void beforeAnyStatusAPowerDragIsSentAndBackIsRefused() throws Exception {
        device.stop();
        // With Wi-Fi down, the Bluetooth link is the only one, and no status report has arrived
        // yet.
        waitFor("Wi-Fi down", () -> !NettyClient.getInstance().getConnectStatus());
        BluetoothSocket socket = TestSupport.connectBluetooth();
        try {
            activity = Robolectric.buildActivity(PrintingActivity.class, new Intent()).setup().get();
            click(R.id.print_setting);
            SeekBar bar = seekBar(R.id.seekBar_power);
            bar.setProgress(120);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            // from the default 100%: spindle +10 twice
            StringBuilder sent = new StringBuilder();
            // sentEndsWith collects bytes written so far into sent and checks its ending.
            waitFor("override", () -> TestSupport.sentEndsWith(sent, socket, "\u009A\u009A"));
            click(R.id.re_back_btn);
            assertFalse(activity.isFinishing());
            assertEquals("Engraving in progress, cannot leave", ShadowToast.getTextOfLatestToast());
        } finally {
            TestSupport.disconnectBluetooth();
        }
    }

    @Test
    public void repeatCountTwoRunsTheFileTwice() {
        startHeld();
        pick(R.id.carving_set_times, 2);
        // The label shows the runs left, 2 before starting.
        assertEquals("2", text(R.id.print_times));
        click(R.id.print_resume);
        waitForFinishDialog();
        // One [ESP220] comes from startHeld and one from the repeat, so 2 means the file ran
        // twice.
        assertEquals(2, Collections.frequency(device.getReceivedLines(), "[ESP220]/a.nc"));
        // After the last run the counter has dropped to 1.
        assertEquals("1", text(R.id.print_times));
        assertEquals("Idle", device.getState());
    }

    @Test
    public void pauseAndResumeReachTheDeviceAndSwapButtons() {
        startHeld();
        // While held, only the resume button shows.
        assertFalse(visible(R.id.print_pause));
        click(R.id.print_resume);
        waitFor("device runs", () -> device.getState().equals("Run"));
        waitFor("pause button", () -> visible(R.id.print_pause) && !visible(R.id.print_resume));
        click(R.id.print_pause);
        waitFor("device holds", () -> device.getState().equals("Hold"));
        // M5 must end its line, or the device joins it to the next command (a repeat's [ESP220]).
        waitFor("laser off", () -> device.getReceivedLines().contains("M5"));
        waitFor("resume button", () -> visible(R.id.print_resume) && !visible(R.id.print_pause));
    }

    @Test
    public void backIsRefusedWhileHeldAndStopAsksThenStops() {
        startHeld();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Neither the back key nor the on-screen back button closes the monitor while a job is
        // held.
        click(R.id.re_back_btn);
        assertFalse(activity.isFinishing());
        assertEquals("Engraving in progress, cannot leave", ShadowToast.getTextOfLatestToast());
        click(R.id.print_stop);
        // Stop asks for confirmation before anything is sent.
        assertEquals("Stop engraving?", dialogTitle());
        confirmDialog();
        // Only the stop character ends a held run.
        waitFor("device idle", () -> device.getState().equals("Idle"));
        waitForFinishDialog();
    }
}

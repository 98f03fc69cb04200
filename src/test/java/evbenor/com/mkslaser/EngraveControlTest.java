/*
 * Robolectric tests of the engrave control screen that check the exact G-code and bracketed
 * command lines it sends for jogging, homing, framing a job, moving to its centre and engraving.
 * setUp starts a LaserDevice, clears two PrefUtil flags, connects over Wi-Fi and waits for IDLE;
 * tearDown stops the device. Most tests open the screen with an intent giving a file name, size
 * and from value, click buttons, then poll the device's position or the lines it received. The
 * Bluetooth tests stop the device and read what is written to a Robolectric socket, feeding status
 * and bounds replies into it by hand.
 */
package evbenor.com.mkslaser;

import static evbenor.com.mkslaser.TestSupport.dialog;
import static evbenor.com.mkslaser.TestSupport.idle;
import static evbenor.com.mkslaser.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import evbenor.com.mkslaser.Activitys.PreGraveControlActivity;
import evbenor.com.mkslaser.Activitys.PrintingActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import standin.LaserDevice;

/** The engrave control screen against the stand-in over Wi-Fi, and over Bluetooth where it sends that way. */
@RunWith(RobolectricTestRunner.class)
public class EngraveControlTest {
    private static final String ADDRESS = "127.0.0.41";
    /**
     * Moves to (5,5), cuts to (20,5) at power 500, then to (20,15), so a run of it ends at
     * (20,15).
     */
    private static final String JOB = "G0 X5 Y5\nG1 X20 Y5 S500\nG1 X20 Y15\n";
    private LaserDevice device;

    @Before
    public void setUp() throws IOException {
        device = TestSupport.startDevice(ADDRESS);
        // Both flags start false; lightOff later waits for isclosingLight to read false again.
        PrefUtil.getInstance().put("isclosingLight", false);
        PrefUtil.getInstance().put("isgettingFiles", false);
        TestSupport.connectWifi(ADDRESS);
        // Constants.currentLaserInfo is shared static state updated from the connection; waitFor
        // polls it until the condition holds.
        waitFor("idle status", () -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * The extras the screen reads: file name, width, height and from. The tests show a 400 by 300
     * size framing as 40 by 30, and from 1 making the screen ask the file's bounds with [ESP801].
     */
    private ActivityController<PreGraveControlActivity> open(String file, int width, int height, int from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreGraveControlActivity.class)
                .putExtra("mFileName", file).putExtra("width", width).putExtra("height", height).putExtra("from", from);
        return Robolectric.buildActivity(PreGraveControlActivity.class, intent).setup();
    }

    private static void click(PreGraveControlActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private void sdFile(String name, String gcode) throws IOException {
        // Writes the file into the device's SD directory so [ESP220] and [ESP801] find it by name.
        Files.write(new File(device.getSdDir(), name).toPath(), gcode.getBytes());
    }

    private void at(double x, double y) {
        // Waits until the device reports exactly this position.
        waitFor("position " + x + "," + y, () -> device.getX() == x && device.getY() == y);
    }

    private int count(String line) {
        // Counts exact matches among every line the device has received so far.
        return Collections.frequency(device.getReceivedLines(), line);
    }

    /** Waits until the device has got these lines right after the last `first`. */
    private void sent(String first, String... lines) {
        waitFor(Arrays.toString(lines), () -> {
            List<String> got = device.getReceivedLines();
            // Anchoring on the last occurrence of first lets earlier copies of the same command be
            // ignored; the expected lines must follow it directly, with nothing in between.
            int i = got.lastIndexOf(first);
            return i >= 0 && got.size() >= i + lines.length + 1
                    && got.subList(i + 1, i + 1 + lines.length).equals(Arrays.asList(lines));
        });
    }

    private static void lightOff() {
        // Polls isclosingLight, reading true if it is absent, until it is false.
        waitFor("framing over", () -> !PrefUtil.getInstance().get("isclosingLight", true));
    }

    @Test
    public void jogsMoveByChosenStepAndSpeed() {
        PreGraveControlActivity a = open("a.nc", 0, 0, 0).get();
        // These choices give relative G91 jogs of 1 at F2000, checked below in sending order.
        click(a, R.id.control_s);
        click(a, R.id.control_fast);
        click(a, R.id.x_add);
        at(1, 0);
        click(a, R.id.y_add);
        at(1, 1);
        click(a, R.id.x_sub);
        at(0, 1);
        click(a, R.id.y_sub);
        at(0, 0);
        // Keeps only jog lines, so status polls and other commands do not affect the comparison.
        assertEquals(Arrays.asList("$J=G91 X1 F2000", "$J=G91 Y1 F2000", "$J=G91 X-1 F2000", "$J=G91 Y-1 F2000"),
                device.getReceivedLines().stream().filter(l -> l.startsWith("$J")).collect(Collectors.toList()));
    }

    /** Confirms the running job's dialog, checks the printing screen is started and waits for the job to end. */
    private void toPrintingScreenAndFinish(PreGraveControlActivity a) {
        // The running-job dialog must start PrintingActivity; the finish dialog must then be
        // showing, and it is confirmed only once the machine reports IDLE again.
        dialog(a.getString(R.string.gravingChange)).findViewById(R.id.confirm_btn).performClick();
        idle();
        assertEquals(PrintingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Dialog finish = dialog(a.getString(R.string.confirm_finish));
        waitFor("idle again", () -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
        finish.findViewById(R.id.confirm_btn).performClick();
    }

    @Test
    public void frameCentreThenEngraveAtCentreAndHereForSlicedImage() throws IOException {
        sdFile("img.nc", JOB);
        PreGraveControlActivity a = open("img.nc", 400, 300, 0).get();
        // With from 0 and a 400 by 300 size, the frame is the rectangle (0,0) to (40,30) at F3000
        // with the laser at S20, ended by M5.
        click(a, R.id.control_lighton);
        sent("G1 F1000", "M5", "M3 S20", "$J=G90 X0 Y0 F3000", "$J=G90 X40 F3000", "$J=G90 Y30 F3000",
                "$J=G90 X0 F3000", "$J=G90 X0 Y0 F3000", "M5");
        lightOff();
        // Moves to (20,15), the centre of that 40 by 30 rectangle.
        click(a, R.id.control_home);
        at(20, 15);
        lightOff();
        click(a, R.id.control_local);
        // Jog to the centre, laser off, G92 X20 Y15 makes that point the file's origin, then the
        // file runs.
        sent("$J=G90 X20 Y15 F3000", "M5", "G92 X20 Y15", "[ESP220]/img.nc");
        toPrintingScreenAndFinish(a);
        // "engrave here" at the job's end (20,15): the file's (20,15) lands at (40,30)
        click(a, R.id.control_lightoff);
        // Here G92 X0 Y0 is set at the job's end (20,15), so the file's end point (20,15) lands at
        // 20 + 20, 15 + 15 = (40,30).
        sent("G92 X0 Y0", "[ESP220]/img.nc");
        toPrintingScreenAndFinish(a);
        at(40, 30);
    }

    @Test
    public void frameForMachineFileAsksBoundsAndTracesThem() throws IOException {
        sdFile("b.nc", "G0 X10 Y5\nG1 X30 Y5 S100\nG1 X30 Y25\nG1 X10 Y25\n");
        PreGraveControlActivity a = open("b.nc", 0, 0, 1).get();
        click(a, R.id.control_lighton);
        // With from 1 the bounds come from [ESP801]: minimum (10,5) and maximum (30,25), traced
        // with one decimal and no space between X and Y in the first move.
        sent("[ESP801]/b.nc", "M03 S20", "$J=G90 X10.0Y5.0 F3000", "$J=G90 X30.0 F3000", "$J=G90 Y25.0 F3000",
                "$J=G90 X10.0 F3000", "$J=G90 X10.0Y5.0 F3000", "M5");
    }

    @Test
    public void centreOfAnOffsetMachineFileAndEngraveThere() throws IOException {
        sdFile("c.nc", "G0 X10 Y5\nG1 X40 Y25 S100\n");
        PreGraveControlActivity a = open("c.nc", 0, 0, 1).get();
        click(a, R.id.control_home);
        // The file spans (10,5) to (40,25), so home goes to the minimum corner and then to ((10 +
        // 40) / 2, (5 + 25) / 2) = (25,15).
        sent("[ESP801]/c.nc", "M03 S20", "$J=G90 X10.0Y5.0 F3000", "$J=G90 X25.0 Y15.0 F3000");
        at(25, 15);
        lightOff();
        click(a, R.id.control_local);
        // G92 X25.0 Y15.0 at (25,15) keeps file and machine coordinates equal, so the job ends at
        // its own (40,25).
        sent("M5", "G92 X25.0 Y15.0", "[ESP220]/c.nc");
        toPrintingScreenAndFinish(a);
        at(40, 25);
    }

    @Test
    public void startRunsFileAndRunningJobOffersPrintingScreen() throws IOException {
        sdFile("a.nc", JOB);
        PreGraveControlActivity a = open("a.nc", 0, 0, 1).get();
        // Start runs the file; the running-job dialog offers the printing screen, while the job
        // ends at (20,15) and the finish dialog is shown.
        click(a, R.id.control_start);
        dialog(a.getString(R.string.gravingChange)).findViewById(R.id.confirm_btn).performClick();
        idle();
        assertEquals(PrintingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        at(20, 15);
        dialog(a.getString(R.string.confirm_finish));
    }

    @Test
    public void homeOnlyWhenIdleAndOtherButtonsOfferStopWhileRunning() throws IOException {
        sdFile("a.nc", JOB);
        PreGraveControlActivity a = open("a.nc", 0, 0, 1).get();
        // With no step chosen, a jog moves 10, and home works while idle.
        click(a, R.id.x_add);
        at(10, 0);
        click(a, R.id.irib_home);
        at(0, 0);
        click(a, R.id.control_start);
        // Cancelling the dialog leaves the job running; home then offers a stop dialog instead of
        // homing, so $H was sent once.
        dialog(a.getString(R.string.gravingChange)).findViewById(R.id.CancelBtn).performClick();
        a.findViewById(R.id.irib_home).performClick();
        dialog(a.getString(R.string.stop_dialog_tips)).findViewById(R.id.confirm_btn).performClick();
        waitFor("job stopped", () -> device.getState().equals("Idle"));
        assertEquals(1, count("$H"));
    }

    @Test
    public void leavingTurnsLaserOffOnlyWhenIdle() throws IOException {
        sdFile("a.nc", JOB);
        ActivityController<PreGraveControlActivity> c = open("a.nc", 0, 0, 1);
        // While idle, each resume sends G1 F1000 (one at setup, now two) and the pause sends M5
        // once.
        c.pause().resume();
        waitFor("resumed", () -> count("G1 F1000") == 2);
        assertEquals(1, count("M5"));
        click(c.get(), R.id.control_start);
        TextView badge = c.get().findViewById(R.id.connect_status_textview);
        waitFor("printing", () -> badge.getText().toString().equals(c.get().getString(R.string.status_connect_run)));
        // While printing, pause and resume still send G1 F1000, but the M5 count stays at 1.
        c.pause().resume();
        waitFor("resumed", () -> count("G1 F1000") == 3);
        assertEquals(1, count("M5"));
    }

    /** Takes the Wi-Fi stand-in down and connects Bluetooth, where the machine reports Idle. */
    private BluetoothSocket idleOverBluetooth() throws IOException {
        device.stop();
        // Bluetooth is connected only once the Wi-Fi client reports itself disconnected.
        waitFor("Wi-Fi down", () -> !NettyClient.getInstance().getConnectStatus());
        BluetoothSocket socket = TestSupport.connectBluetooth();
        // Status arrives only as reports fed into the socket's input, as if the machine had sent
        // them.
        shadowOf(socket).getInputStreamFeeder().write("<Idle|MPos:0.000,0.000,0.000|FS:0,0>\r\n".getBytes());
        waitFor("idle status", () -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
        return socket;
    }

    @Test
    public void overBluetoothJogHomeStartFrameAndEngraveGoThroughTheLink() throws IOException {
        BluetoothSocket socket = idleOverBluetooth();
        try {
            OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
            PreGraveControlActivity a = open("a.nc", 400, 300, 0).get();
            click(a, R.id.y_sub);
            click(a, R.id.irib_home);
            click(a, R.id.control_start);
            StringBuilder out = new StringBuilder();
            // out gathers everything written across polls; ? status queries are stripped. Default
            // jog -10 at F1000, then $H, then [ESP220] straight away because the size is known.
            waitFor("commands", () -> out.append(TestSupport.written(socket)).toString().replace("?", "")
                    .equals("$J=G91 Y-10 F1000\n$H\n[ESP220]/a.nc\n"));
            click(a, R.id.control_lighton);
            String frame = "M5\nM3 S20\n$J=G90 X0 Y0 F3000\n$J=G90 X40 F3000\n$J=G90 Y30 F3000\n$J=G90 X0 F3000\n$J=G90 X0 Y0 F3000\n";
            waitFor("frame", () -> TestSupport.sentEndsWith(out, socket, frame));
            // A Jog report and then an Idle report let the screen see the trace move and finish.
            feeder.write("<Jog|MPos:10.000,0.000,0.000|FS:3000,20>\r\n".getBytes());
            waitFor("jog seen", () -> "10.000".equals(Constants.currentLaserInfo.getxPos()));
            feeder.write("<Idle|MPos:0.000,0.000,0.000|FS:0,0>\r\n".getBytes());
            lightOff();
            // Centre engrave sets G92 X20 Y15 from the 40 by 30 size, engrave-here sets G92 X0 Y0,
            // and each runs the file once.
            click(a, R.id.control_local);
            click(a, R.id.control_lightoff);
            waitFor("engrave", () -> TestSupport.sentEndsWith(out, socket,
                    frame + "M5\nG92 X20 Y15\n[ESP220]/a.nc\nG92 X0 Y0\n[ESP220]/a.nc\n"));
        } finally {
            TestSupport.disconnectBluetooth();
        }
    }

    @Test
    public void overBluetoothEachBoundsReplyFramesOrEngravesOnce() throws IOException {
        BluetoothSocket socket = idleOverBluetooth();
        try {
            OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
            // Nothing is written to the SD folder; only the fed Bounds reply tells the screen the
            // extent.
            ActivityController<PreGraveControlActivity> c = open("off.nc", 0, 0, 1);
            click(c.get(), R.id.control_lighton);
            StringBuilder out = new StringBuilder();
            waitFor("bounds asked", () -> TestSupport.sentEndsWith(out, socket, "[ESP801]/off.nc\n"));
            // Minimum (10,5), maximum (40,25): the trace below follows this rectangle.
            feeder.write("Bounds:(10.000,5.000,40.000,25.000)\r\n".getBytes());
            waitFor("trace", () -> TestSupport.sentEndsWith(out, socket, "$J=G90 X10.0Y5.0 F3000\n"));
            feeder.write("<Jog|MPos:10.000,5.000,0.000|FS:3000,20>\r\n".getBytes());
            waitFor("jog seen", () -> "10.000".equals(Constants.currentLaserInfo.getxPos()));
            feeder.write("<Idle|MPos:10.000,5.000,0.000|FS:0,0>\r\n".getBytes());
            lightOff();
            waitFor("laser off", () -> TestSupport.sentEndsWith(out, socket, "M5\n"));
            // The full transcript shows that one bounds reply produced one trace and nothing more.
            assertEquals("[ESP801]/off.nc\nM03 S20\n$J=G90 X10.0Y5.0 F3000\n$J=G90 X40.0 F3000\n$J=G90 Y25.0 F3000\n"
                    + "$J=G90 X10.0 F3000\n$J=G90 X10.0Y5.0 F3000\nM5\n", out.toString());
            // The first screen is paused before a second one opens; the next bounds reply must
            // then produce a single engrave.
            c.pause();
            PreGraveControlActivity b = open("small.nc", 0, 0, 1).get();
            out.setLength(0);
            click(b, R.id.control_lightoff);
            // For engrave-here with minimum (1,2), G92 X1.0 Y2.0 makes the current position the
            // file's minimum corner.
            feeder.write("Bounds:(1.000,2.000,30.000,40.000)\r\n".getBytes());
            waitFor("engraving", () -> TestSupport.sentEndsWith(out, socket, "[ESP220]/small.nc\n"));
            click(b, R.id.y_sub);
            waitFor("jog", () -> TestSupport.sentEndsWith(out, socket, "$J=G91 Y-10 F1000\n"));
            // One [ESP801], one G92, one [ESP220], then the jog: the reply started exactly one
            // engrave.
            assertEquals("[ESP801]/small.nc\nG92 X1.0 Y2.0\n[ESP220]/small.nc\n$J=G91 Y-10 F1000\n", out.toString());
        } finally {
            TestSupport.disconnectBluetooth();
        }
    }
}

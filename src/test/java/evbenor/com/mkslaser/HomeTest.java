/*
 * Builds the home screen under Robolectric and checks where each button leads, reading the next
 * started activity from the activity's shadow. The grave button is tested in three link states:
 * disconnected, connected to an idle LaserDevice at a loopback address, and connected while that
 * device runs a file. Constants.currentLaserInfo and the NettyClient singleton are static state
 * shared by tests, so setUp resets the former and tearDown stops any device and waits for the link
 * to drop.
 */
package evbenor.com.mkslaser;

import static evbenor.com.mkslaser.TestSupport.idle;
import static evbenor.com.mkslaser.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import evbenor.com.mkslaser.Activitys.AboutActivity;
import evbenor.com.mkslaser.Activitys.CameraActivity;
import evbenor.com.mkslaser.Activitys.ConnectActivity;
import evbenor.com.mkslaser.Activitys.DrawActivity;
import evbenor.com.mkslaser.Activitys.LaserFileActivity;
import evbenor.com.mkslaser.Activitys.MainActivity;
import evbenor.com.mkslaser.Activitys.MaterialActivity;
import evbenor.com.mkslaser.Activitys.PrintingActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.netty.NettyClient;
import standin.LaserDevice;

/** The home screen: its buttons, and the grave button by link and machine state. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String ADDRESS = "127.0.0.21";
    private LaserDevice device;

    @Before
    public void setUp() {
        // Runs before any activity is built, so the home screen opens with the disclaimer already
        // accepted.
        TestSupport.acceptDisclaimer();
        Constants.IS_WIFI = true;
        // Tests poll currentLaserInfo.getStatus(), so it starts as a fresh, non-null LaserInfo.
        Constants.currentLaserInfo = new LaserInfo();
    }

    @After
    public void tearDown() {
        // Only tests that started a device set this field.
        if (device != null) {
            device.stop();
            // NettyClient is a singleton, so the next test would otherwise start on a link that is
            // still going down.
            waitFor("link down", () -> !NettyClient.getInstance().getConnectStatus());
        }
    }

    private MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the startup work the home screen posts before any button is tested.
        idle();
        return main;
    }

    private String click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each call sees only what its
        // own click opened; null when the click started nothing.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity main = home();
        assertEquals(DrawActivity.class.getName(), click(main, R.id.draw_btn));
        assertEquals(MaterialActivity.class.getName(), click(main, R.id.material_btn));
        assertEquals(ConnectActivity.class.getName(), click(main, R.id.connect_option));
        assertEquals(ConnectActivity.class.getName(), click(main, R.id.connect_option_btn));
        assertEquals(ConnectActivity.class.getName(), click(main, R.id.connect_status_layout));
        assertEquals(AboutActivity.class.getName(), click(main, R.id.about_option));
        // The camera permission is granted first, so control_btn goes straight to the camera
        // screen for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.control_btn).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(2005, camera.requestCode);
    }

    @Test
    public void graveWhileDisconnectedAsksToConnect() {
        NettyClient.getInstance().connect("", 23);
        // The home screen is built only once the client reports no connection, so its status label
        // starts as disconnected.
        waitFor("link down", () -> !NettyClient.getInstance().getConnectStatus());
        MainActivity main = home();
        // null means the grave button opened no screen; a toast asks to connect instead.
        assertNull(click(main, R.id.grave_btn));
        assertEquals(main.getString(R.string.connectFirst), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.status_disconnect),
                ((TextView) main.findViewById(R.id.connect_status_textview)).getText().toString());
    }

    @Test
    public void graveWhenIdleOpensFileList() throws Exception {
        device = TestSupport.startDevice(ADDRESS);
        TestSupport.connectWifi(ADDRESS);
        MainActivity main = home();
        // The grave button decides by machine status, so the test waits for the first IDLE report.
        waitFor("idle status", () -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
        assertEquals(LaserFileActivity.class.getName(), click(main, R.id.grave_btn));
    }

    @Test
    public void graveWhilePrintingStopsTheMachine() throws Exception {
        device = TestSupport.startDevice(ADDRESS);
        // The file moves to X50 and then to Y50; Y still below 50 after the stop shows the second
        // move was cut short.
        Files.write(new File(device.getSdDir(), "a.nc").toPath(), "G1 X50 F1000\nG1 Y50\n".getBytes());
        NettyClient client = TestSupport.connectWifi(ADDRESS);
        // Run the file at 10% feed so it is still running when the stop arrives.
        client.sendMsgToServer("[ESP220]/a.nc\n".getBytes(), null);
        client.sendMsgToServer(new byte[]{(byte) 0x92, (byte) 0x92, (byte) 0x92, (byte) 0x92, (byte) 0x92,
                (byte) 0x92, (byte) 0x92, (byte) 0x92, (byte) 0x92}, null);
        MainActivity main = home();
        waitFor("printing status", () -> "PRINTING".equals(Constants.currentLaserInfo.getStatus()));
        assertEquals(10, device.getFeedOverride());
        // The red badge offers the printing screen.
        waitFor("busy badge", () -> ((TextView) main.findViewById(R.id.connect_status_textview)).getText()
                .toString().equals(main.getString(R.string.status_connect_run)));
        main.findViewById(R.id.connect_status_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The busy badge asks first whether to switch to the printing screen.
        assertEquals(main.getString(R.string.gravingChange),
                ((TextView) dialog.findViewById(R.id.pd_title)).getText().toString());
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertEquals(PrintingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // While printing, the grave button opens no screen but asks whether to stop.
        assertNull(click(main, R.id.grave_btn));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.stop_dialog_tips),
                ((TextView) dialog.findViewById(R.id.pd_title)).getText().toString());
        dialog.findViewById(R.id.confirm_btn).performClick();
        // The soft reset (0x18) ends the run at once and sets the overrides back to 100%.
        waitFor("stopped", () -> device.getState().equals("Idle"));
        assertEquals(100, device.getFeedOverride());
        assertTrue(device.getY() < 50);
        // The stop dialog closes once confirmed.
        assertFalse(dialog.isShowing());
    }
}

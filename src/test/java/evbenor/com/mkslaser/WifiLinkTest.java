/*
 * Tests the Wi-Fi link the way a user drives it: MainActivity's connect option opens
 * ConnectActivity, an address is typed and Wi-Fi connect pressed, then home is watched. Set-up
 * resets IS_WIFI and currentLaserInfo, accepts the disclaimer so home opens directly, and builds
 * home. A device is started only by tests that need one and is stopped in tear-down. connect()
 * waits for the connect screen's state text, destroys that screen and resumes home. Home's X, Y
 * and S fields, status text and badge drawable are then read as the device reports status.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import evbenor.com.mkslaser.Activitys.ConnectActivity;
import evbenor.com.mkslaser.Activitys.MainActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.netty.NettyClient;
import standin.LaserDevice;

/** The Wi-Fi link: connect screen, status reports into Constants.currentLaserInfo, the home badge. */
@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {
    /**
     * Null unless a test starts a device. The first test sets it back to null after stopping the
     * device itself, so tear-down skips it.
     */
    private LaserDevice device;
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() {
        Constants.IS_WIFI = true;
        Constants.currentLaserInfo = new LaserInfo();
        TestSupport.acceptDisclaimer();
        home = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.stop();
        }
    }

    /** Opens the connect screen from home, connects to the address and waits for the given result. */
    private void connect(String address, int result) {
        home.get().findViewById(R.id.connect_option).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused while the connect screen is on top and resumed once that screen is
        // destroyed, as the activity stack would do.
        home.pause();
        ActivityController<ConnectActivity> screen = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
        ((EditText) screen.get().findViewById(R.id.connect_address_edit)).setText(address);
        screen.get().findViewById(R.id.connect_wifi_btn).performClick();
        TextView state = screen.get().findViewById(R.id.connect_state_text);
        String expected = screen.get().getString(result);
        // Waits on the state text rather than on the link, so the same helper can await both
        // success and failure.
        TestSupport.waitFor(expected, () -> state.getText().toString().equals(expected));
        screen.pause().stop().destroy();
        home.resume();
    }

    private String text(int id) {
        return ((TextView) home.get().findViewById(id)).getText().toString();
    }

    private int badge() {
        // Reads the drawable resource the badge background was created from: green, red or grey in
        // these tests.
        return shadowOf(home.get().findViewById(R.id.connect_status_layout).getBackground()).getCreatedFromResId();
    }

    @Test
    public void connectFillsStatusAndHomeBadge() throws Exception {
        device = TestSupport.startDevice("127.0.0.11");
        // A two-move file on the device's SD folder, so there is something to run later.
        Files.write(new File(device.getSdDir(), "a.nc").toPath(), "G1 X40 Y30 F600\nG1 X0 Y0\n".getBytes());
        connect("127.0.0.11", R.string.connect_success);
        NettyClient client = NettyClient.getInstance();
        // Commands sent straight over the link. Home should then show X 12.500, Y 7.000 and S 300.
        client.sendMsgToServer("G0 X12.5 Y7\nM3 S300\n".getBytes(), null);
        TestSupport.waitFor("X/Y/S on home", () -> text(R.id.home_x).equals("12.500") && text(R.id.home_s).equals("300"));
        assertEquals("7.000", text(R.id.home_y));
        assertEquals(home.get().getString(R.string.status_connect_ide), text(R.id.connect_status_textview));
        assertEquals(R.drawable.corner_bg_green, badge());

        // a file run (about 3 s) with feed +10% and spindle -10%: Run state, overrides, file and progress
        client.sendMsgToServer("[ESP220]/a.nc\n\u0091\u009B?".getBytes(), null);
        // A one-element array lets the lambda keep the LaserInfo it last checked, so the
        // assertions below read that same object even if Constants.currentLaserInfo is later
        // reassigned.
        LaserInfo[] seen = new LaserInfo[1];
        TestSupport.waitFor("a running file on a red badge", () -> {
            seen[0] = Constants.currentLaserInfo;
            return "PRINTING".equals(seen[0].getStatus()) && badge() == R.drawable.corner_bg_red;
        });
        assertEquals("a.nc", seen[0].getPrintName());
        assertEquals("110", seen[0].getPrintingSpeed());
        assertEquals("90", seen[0].getPrintingPower());
        double progress = Double.parseDouble(seen[0].getProgress());
        // Progress must be mid-run: at least 0 and under 100.
        assertTrue(progress >= 0 && progress < 100);

        // the device goes away: the link is lost and the badge turns grey
        device.stop();
        device = null;
        TestSupport.waitFor("grey badge", () -> badge() == R.drawable.corner_bg_gray);
    }

    @Test
    public void refusedOrEmptyAddressFails() {
        connect("127.0.0.12", R.string.connect_fail);
        assertEquals(R.drawable.corner_bg_gray, badge());
        assertEquals(home.get().getString(R.string.status_disconnect), text(R.id.connect_status_textview));
        connect("", R.string.connect_fail);
        assertEquals(R.drawable.corner_bg_gray, badge());
    }
}

/*
 * Runs the Bluetooth link end to end on Robolectric's Bluetooth shadows. ConnectActivity scans, a
 * faked ACTION_FOUND broadcast lists one device, and a tap on it connects. Bytes fed into the
 * shadow socket then arrive as status reports, and the commands the app writes are read back from
 * the socket's output sink. The socket field is shared with tearDown, which closes the feed so the
 * service drops the link before the next test. The second test checks that a scan asks for
 * permissions first and that a refused connect shows failure.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import evbenor.com.mkslaser.Activitys.ConnectActivity;
import evbenor.com.mkslaser.Activitys.MainActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Service.BLEService;

/** The Bluetooth link: scan, pick, connect; status in, commands out over the RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    /**
     * Granted in setUp, and compared in this exact order against the app's permission request.
     */
    private static final String[] NEEDED = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
    private ShadowBluetoothSocket socket;
    /**
     * Collects every byte read from the sink across waits, so each check searches all output
     * written so far.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NEEDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Starts as Wi-Fi so findAndPick can show that picking a device switches IS_WIFI to false.
        Constants.IS_WIFI = true;
        // A fresh LaserInfo, so values parsed in an earlier test cannot satisfy these assertions.
        Constants.currentLaserInfo = new LaserInfo();
        TestSupport.acceptDisclaimer();
    }

    @After
    public void tearDown() throws IOException {
        if (socket != null) {
            socket.getInputStreamFeeder().close(); // the remote end goes away: the link is released
            // Waits until the service reports no connection, so the next test starts unlinked.
            BLEService service = BLEService.getInstance(new Handler(Looper.getMainLooper()));
            TestSupport.waitFor("released", () -> !service.getConnectStatus());
        }
    }

    private void feed(String text) throws IOException {
        // Whatever is written here is what the app reads from the socket's input stream.
        OutputStream feeder = socket.getInputStreamFeeder();
        feeder.write(text.getBytes(StandardCharsets.UTF_8));
        feeder.flush();
    }

    /** Waits until the app has written the text to the socket. */
    private void waitWritten(String text) {
        InputStream sink = socket.getOutputStreamSink();
        TestSupport.waitFor("written " + text, () -> {
            try {
                // Reads only while bytes are available, so polling never blocks.
                while (sink.available() > 0) {
                    written.write(sink.read());
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return written.toString(StandardCharsets.UTF_8).contains(text);
        });
    }

    /** The scan has started: a device is found, listed by name, and picked; waits for the result shown. */
    private BluetoothDevice findAndPick(ActivityController<ConnectActivity> screen, int result) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("MKS Laser");
        // Delivers the result a scan would produce; idle() then lets the receiver update the list.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        TestSupport.idle();
        ListView list = screen.get().findViewById(R.id.connect_device_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("MKS Laser", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        // The pick starts the connect. The state text is polled for the expected result rather
        // than read right away.
        list.performItemClick(row, 0, 0);
        TextView state = screen.get().findViewById(R.id.connect_state_text);
        String expected = screen.get().getString(result);
        TestSupport.waitFor(expected, () -> state.getText().toString().equals(expected));
        // IS_WIFI is false after the pick whether the connect succeeded or failed, since
        // findAndPick is used for both results.
        assertFalse(Constants.IS_WIFI);
        return device;
    }

    @Test
    public void scanPickConnectThenStatusInAndCommandsOut() throws Exception {
        ActivityController<ConnectActivity> screen = Robolectric.buildActivity(ConnectActivity.class).setup();
        screen.get().findViewById(R.id.connect_scan_btn).performClick();
        TestSupport.idle();
        BluetoothDevice device = findAndPick(screen, R.string.connect_success);
        // The shadow gives this device the same socket the app connected with, so the test reaches
        // the app's streams.
        socket = Shadow.extract(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // The connect screen is destroyed, yet the link stays up in the service for the home
        // screen that follows.
        screen.pause().stop().destroy();

        // a status report fed into the socket reaches the shared status and the home badge
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // An "ok" line comes before the report. From the report, MPos X 3.000 shows on home_x, and
        // SD supplies progress 45.00 and the file name cat.nc without its slash. The Run state
        // turns the badge red.
        feed("ok\r\n<Run|MPos:3.000,4.000,0.000|FS:800,250|Ov:100,100,100|SD:45.00,/cat.nc>\r\n");
        TextView x = home.get().findViewById(R.id.home_x);
        TestSupport.waitFor("home X", () -> x.getText().toString().equals("3.000"));
        assertEquals("cat.nc", Constants.currentLaserInfo.getPrintName());
        assertEquals("45.00", Constants.currentLaserInfo.getProgress());
        assertEquals(R.drawable.corner_bg_red,
                shadowOf(home.get().findViewById(R.id.connect_status_layout).getBackground()).getCreatedFromResId());

        // the home screen's stop (grave while printing, confirm) goes out on the socket
        home.get().findViewById(R.id.grave_btn).performClick();
        TestSupport.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        waitWritten("\u0018");
        // an alarm report is answered with the unlock command
        feed("<Alarm|MPos:0.000,0.000,0.000|FS:0,0>\r\n");
        waitWritten("$X\n");
    }

    @Test
    public void scanAsksPermissionsFirstAndRefusedConnectFails() throws Exception {
        // Denied before the screen is built, so the scan click asks for permissions instead of
        // starting discovery.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(NEEDED);
        ActivityController<ConnectActivity> screen = Robolectric.buildActivity(ConnectActivity.class).setup();
        screen.get().findViewById(R.id.connect_scan_btn).performClick();
        TestSupport.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
        assertArrayEquals(NEEDED, request.requestedPermissions);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NEEDED);
        // Three zeros are PackageManager.PERMISSION_GRANTED for each permission; delivering them
        // starts discovery.
        screen.get().onRequestPermissionsResult(request.requestCode, NEEDED, new int[]{0, 0, 0});
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // the shadow hands out one socket for every device: closed, it refuses the connect
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")
                .createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        // Because the shared socket was closed above, the app's connect is refused and the state
        // shows connect_fail. The socket field stays null, so tearDown skips its wait.
        findAndPick(screen, R.string.connect_fail);
    }
}

/*
 * Lists the files on a LaserDevice's SD directory in the file-list screen, read over the Wi-Fi
 * link or fed by hand into a Robolectric Bluetooth socket. setUp starts a fresh device per test
 * holding three one-line files whose names mix case and extension, and clears the isgettingFiles
 * preference; tearDown stops the device. names forces a layout pass so the RecyclerView creates
 * its rows, then reads their labels in display order.
 */
package evbenor.com.mkslaser;

import static evbenor.com.mkslaser.TestSupport.dialog;
import static evbenor.com.mkslaser.TestSupport.idle;
import static evbenor.com.mkslaser.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import evbenor.com.mkslaser.Activitys.LaserFileActivity;
import evbenor.com.mkslaser.Activitys.PreGraveControlActivity;
import evbenor.com.mkslaser.Utils.PrefUtil;
import standin.LaserDevice;

/** The machine's file list: over Wi-Fi against the stand-in, and over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class LaserFileTest {
    private static final String ADDRESS = "127.0.0.42";
    /**
     * Order matters: shown names are compared to this list with equals.
     */
    private static final List<String> NAMES = Arrays.asList("a.nc", "b.NC", "c.txt");
    private LaserDevice device;

    @Before
    public void setUp() throws IOException {
        device = TestSupport.startDevice(ADDRESS);
        for (String name : NAMES) {
            Files.write(new File(device.getSdDir(), name).toPath(), "G0 X5 Y5\n".getBytes());
        }
        // The flag lives in shared preferences, so it is cleared before each test to start with no
        // listing in progress.
        PrefUtil.getInstance().put("isgettingFiles", false);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private static LaserFileActivity open() {
        return Robolectric.buildActivity(LaserFileActivity.class).setup().get();
    }

    /** Names shown in the rows, after a layout pass. */
    private static List<String> names(LaserFileActivity a) {
        RecyclerView list = a.findViewById(R.id.file_list_recyclerView);
        list.measure(0, 0);
        // Measuring and laying out at 1080x1920 makes the RecyclerView bind its rows; only
        // laid-out rows are children, and three fit.
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_item_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void uploadedFilesAreListedByName() {
        TestSupport.connectWifi(ADDRESS);
        LaserFileActivity a = open();
        waitFor("file list", () -> names(a).equals(NAMES));
    }

    @Test
    public void overBluetoothSplitReplyGivesSameListAndOnlyNcFilesAreKept() throws IOException {
        BluetoothSocket socket = TestSupport.connectBluetooth();
        try {
            LaserFileActivity a = open();
            // Nothing is fed to the socket until the screen has written its [ESP210] request.
            waitFor("request", () -> TestSupport.written(socket).contains("[ESP210]\n"));
            OutputStream reply = shadowOf(socket).getInputStreamFeeder();
            // The first chunk ends in the middle of "b.NC", so only a.nc is complete and the
            // partial line must wait for the rest.
            reply.write("[FILE:/a.nc|SIZE:9]\r\n[FILE:/b.".getBytes());
            waitFor("first chunk", () -> names(a).equals(NAMES.subList(0, 1)));
            reply.write("NC|SIZE:9]\r\n[FILE:/c.txt|SIZE:9]\r\n[SD Free:4.00 GB Used:0.03 KB Total:4.00 GB]\r\nok\r\n".getBytes());
            waitFor("file list", () -> names(a).equals(NAMES));
            // The saved list keeps b.NC, so the extension test ignores case, and drops c.txt; each
            // kept name is followed by "#$".
            assertEquals("a.nc#$b.NC#$", RuntimeEnvironment.getApplication()
                    .getSharedPreferences("MKSLASER_PREF", 0).getString("currentFiles", null));
        } finally {
            TestSupport.disconnectBluetooth();
        }
    }

    @Test
    public void tapAndConfirmOpensControlForThatFile() {
        TestSupport.connectWifi(ADDRESS);
        LaserFileActivity a = open();
        waitFor("file list", () -> names(a).equals(NAMES));
        ((RecyclerView) a.findViewById(R.id.file_list_recyclerView)).getChildAt(1).performClick();
        dialog("Engrave b.NC?").findViewById(R.id.confirm_btn).performClick();
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PreGraveControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("b.NC", next.getStringExtra("mFileName"));
        // The default passed is 0, so 1 must come from the extra.
        assertEquals(1, next.getIntExtra("from", 0));
    }

    @Test
    public void busyDeviceOffersRetry() {
        // Starting a.nc directly on the device makes it busy before the list screen opens.
        TestSupport.connectWifi(ADDRESS).sendMsgToServer("[ESP220]/a.nc\n".getBytes(), null);
        waitFor("job", () -> device.getState().equals("Run"));
        LaserFileActivity a = open();
        View retry = dialog(a.getString(R.string.deviceBusy)).findViewById(R.id.confirm_btn);
        waitFor("job over", () -> device.getState().equals("Idle"));
        // Retry is pressed only after the job ends, so the repeated request finds the device idle.
        retry.performClick();
        waitFor("file list", () -> names(a).equals(NAMES));
    }
}

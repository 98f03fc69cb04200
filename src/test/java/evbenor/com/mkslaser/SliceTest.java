/*
 * Drives SliceSettingsActivity under Robolectric against a LaserDevice on its own loopback
 * address, which the app reaches over the Wi-Fi link that set-up opens, waiting until the status
 * reads IDLE. Each test builds the screen from an intent that carries a saved picture. It sets
 * fields through the param and size views, clicks a button, and then checks one of three things:
 * the file the device stored in its SD folder, the lines the device received, or the toasts and
 * ProgressDialog the screen showed. burnedPerRow turns the uploaded moves into burned length per
 * row, so rows scanned in either direction can be compared.
 */
package evbenor.com.mkslaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import evbenor.com.mkslaser.Activitys.FilterActivity;
import evbenor.com.mkslaser.Activitys.PreGraveControlActivity;
import evbenor.com.mkslaser.Activitys.SliceSettingsActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.ProgressDialog;
import evbenor.com.mkslaser.views.SliceParamItem;
import evbenor.com.mkslaser.views.SliceParamSizeItem;
import standin.LaserDevice;

/** Slice settings: field checks, slicing to G-code, upload to the machine, frame, reset. */
@RunWith(RobolectricTestRunner.class)
public class SliceTest {
    /**
     * Loopback address used only by this class, so its device does not clash with the devices of
     * other test classes. Both startDevice and connectWifi use it.
     */
    private static final String ADDRESS = "127.0.0.31";
    /**
     * Started fresh in each set-up with its own temporary SD folder, which sliceAndUpload reads
     * and fieldChecksRefuseWithTheirMessage expects to stay empty.
     */
    private LaserDevice device;
    /**
     * Replaced by every open call, so param, size, click and the dialog helpers always act on the
     * latest screen.
     */
    private SliceSettingsActivity activity;

    /**
     * Order matters here: the device must listen before connectWifi connects, and waiting for IDLE
     * makes sure a status report has arrived before any screen is opened.
     */
    @Before
    public void setUp() throws Exception {
        device = TestSupport.startDevice(ADDRESS);
        TestSupport.connectWifi(ADDRESS);
        TestSupport.waitFor("idle status", () -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
    }

    @After
    public void tearDown() {
        // the link's "lost" may come after this test: it must not relayout this screen's window,
        // whose keyboard listener then runs without an application, in the next test's set-up
        NettyClient.getInstance(new Handler(Looper.getMainLooper()));
        // Stopped after every test, including the Bluetooth test that already stopped it to bring
        // Wi-Fi down.
        device.stop();
    }

    /**
     * Shortcut for a white background. transparentPixelsAreNotBurned passes Color.TRANSPARENT
     * instead.
     */
    private void open(int grey, boolean dither) {
        open(grey, dither, Color.WHITE);
    }

    /** Opens the screen as FilterActivity does, on a 20x10 px image with a block of grey in x 5..14. */
    private void open(int grey, boolean dither, int background) {
        // ARGB_8888 keeps an alpha channel, so a Color.TRANSPARENT background really is
        // transparent in the bitmap.
        Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        image.eraseColor(background);
        for (int y = 0; y < 10; y++) {
            // Columns 5 to 14 on all 10 rows. At 0.1 mm a pixel that spans X 0.5 to 1.5 mm, which
            // is where the G1 moves in the first test start and end.
            for (int x = 5; x < 15; x++) {
                image.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        // The path is whatever ToolUtil.saveImage returns, and the screen decodes it when it is
        // created.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SliceSettingsActivity.class)
                .putExtra("from", "0")
                .putExtra("path", ToolUtil.saveImage(RuntimeEnvironment.getApplication(), image, 100))
                .putExtra("isDither", dither);
        open(intent);
    }

    private void open(Intent intent) {
        // setup() drives the screen through create, start and resume, so its views and size
        // defaults exist before the looper runs posted work.
        activity = Robolectric.buildActivity(SliceSettingsActivity.class, intent).setup().get();
        TestSupport.idle();
    }

    /**
     * Each click idles the main looper, so handlers and dialogs the click posted have run before
     * the caller asserts anything.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    /**
     * The generic findViewById result is typed as SliceParamItem, so only ids of such items may be
     * passed in.
     */
    private SliceParamItem param(int id) {
        return activity.findViewById(id);
    }

    private SliceParamSizeItem size() {
        return activity.findViewById(R.id.param_setting_size);
    }

    /**
     * Returns the latest dialog of any kind, cast to ProgressDialog. It is null if none has been
     * shown yet, a case fieldChecksRefuseWithTheirMessage allows for.
     */
    private ProgressDialog dialog() {
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the pd_title text that the upload flow updates. It needs an existing dialog, hence the
     * null check before it in sliceAndUpload.
     */
    private String title() {
        return ((TextView) dialog().findViewById(R.id.pd_title)).getText().toString();
    }

    /** Clicks "grave" and waits until the machine holds the file and the screen says so. */
    private String sliceAndUpload(String name) throws Exception {
        // The file is looked up by the file name field plus .nc: "pic" gives pic.nc, and the
        // untouched default gives DLC32001.nc.
        click(R.id.setting_grave);
        File nc = new File(device.getSdDir(), name);
        // The file is read only after the dialog shows uploadSuccess, because before that it may
        // not exist on the device yet.
        TestSupport.waitFor("upload success", () -> dialog() != null && title().equals(activity.getString(R.string.uploadSuccess)));
        return new String(Files.readAllBytes(nc.toPath()));
    }

    @Test
    public void slicesUploadsAndOffersTheEngraveScreen() throws Exception {
        // Grey 51 on white with no dither, so only the 10x10 grey block burns and the white
        // margins stay at S0.
        open(51, false);
        param(R.id.param_setting_file_name).setValue("pic");
        String nc = sliceAndUpload("pic.nc");
        // size 2 x 1 mm at 0.1 mm a pixel; grey 51 at power 500 burns at (255 - 51) * 500 / 255 = 400
        assertTrue(nc, nc.startsWith("; MKS Bounds: X0 Y0 to X2 Y1\nG90 \nG0 X0 Y0 \nM3 S0 \nF1000 \n"));
        // Row Y0.1 runs left to right from X0.5 to X1.5. Row Y0.2 starts at X1.5 and runs back to
        // X0.5, and the last row, Y1.0, ends the same way before M5 and the return to X0 Y0.
        assertTrue(nc, nc.contains("G0 X0.5 Y0.1 S0 \nG1 X1.5 S400.0\n"));
        assertTrue(nc, nc.contains("G0 X1.5 Y0.2 S0 \nG1 X1.5 S400.0 \nG1 X0.5 S400 \n"));
        assertTrue(nc, nc.endsWith("G0 X1.5 Y1.0 S0 \nG1 X1.5 S400.0 \nG1 X0.5 S400 \nM5 \nG90 \nG0 X0 Y0"));
        // The confirm button is visible once the upload has succeeded. Clicking it hands the file
        // name and the picture's 20x10 pixel size to PreGraveControlActivity.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.confirm_btn).getVisibility());

        dialog().findViewById(R.id.confirm_btn).performClick();
        TestSupport.idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreGraveControlActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pic.nc", next.getStringExtra("mFileName"));
        assertEquals(20, next.getIntExtra("width", 0));
        assertEquals(10, next.getIntExtra("height", 0));
    }

    @Test
    public void transparentPixelsAreNotBurned() throws Exception {
        // as a PNG with a transparent background through the grey style
        open(51, false, Color.TRANSPARENT);
        // The file name field is left at its default, so the upload is DLC32001.nc.
        String nc = sliceAndUpload("DLC32001.nc");
        assertTrue(nc, nc.contains("G0 X0.5 Y0.1 S0 \nG1 X1.5 S400.0\n"));
        // A transparent pixel has RGB 0, which by the formula in the first test would burn at (255
        // - 0) * 500 / 255 = 500. The absence of S500 shows the margins were skipped, not burned
        // black.
        assertFalse(nc, nc.contains("S500"));
    }

    @Test
    public void aPictureThatCannotBeDecodedClosesTheScreen() throws Exception {
        // Text saved under a .png name, so the path looks like a picture but cannot be decoded.
        File broken = File.createTempFile("broken", ".png");
        Files.write(broken.toPath(), "not a picture".getBytes());
        // finished in onCreate, it goes no further, as on a device
        activity = Robolectric.buildActivity(SliceSettingsActivity.class, new Intent()
                .putExtra("path", Uri.fromFile(broken).toString())).create().get();
        // Only create() is run, not setup(), because the screen finishes inside onCreate. The test
        // then checks for finishing and the downloadError toast.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.downloadError), ShadowToast.getTextOfLatestToast());
    }

    /** Burned length on each row (by Y): every G1 with power above 0, from the X before it. */
    private static Map<Double, Double> burnedPerRow(String nc) {
        // TreeMap keeps the rows sorted by Y, and merge sums the length when one row has several
        // burning G1 moves.
        Map<Double, Double> rows = new TreeMap<>();
        // Both start at 0, matching the G0 X0 Y0 that the files begin with.
        double x = 0, y = 0;
        // Groups are 1 for G0 or G1, 2 for target X, 3 for optional Y and 4 for optional S. Lines
        // without an X, such as M3 S0 or G90, are not matched. Example: after X0.5, "G1 X1.5
        // S400.0" adds 1.0 to the current row.
        Matcher m = Pattern.compile("(G[01]) X([\\d.]+)(?: Y([\\d.]+))?(?: S([\\d.]+))?").matcher(nc);
        while (m.find()) {
            double to = Double.parseDouble(m.group(2));
            if (m.group(3) != null) y = Double.parseDouble(m.group(3));
            // Every G1 is expected to carry an S value, since group 4 is parsed whenever the
            // command is G1. Math.abs makes reversed rows count the same as forward ones.
            if (m.group(1).equals("G1") && Double.parseDouble(m.group(4)) > 0) rows.merge(y, Math.abs(to - x), Double::sum);
            // x advances on every matched move, burned or not, so the next G1 is measured from
            // where the head actually is.
            x = to;
        }
        return rows;
    }

    @Test
    public void twoBarsBurnOnEveryRowForwardAndReversed() throws Exception {
        // CAMERA -> filter -> NEXT with a 300x100 picture: black bars in x 0-99 and 200-299
        Bitmap bars = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        // Black everywhere, then white in x 100 to 199, leaving black bars at 0 to 99 and 200 to
        // 299 on all 100 rows.
        bars.eraseColor(Color.BLACK);
        for (int x = 100; x < 200; x++) for (int y = 0; y < 100; y++) bars.setPixel(x, y, Color.WHITE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bars.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Goes through the home, camera and filter screens as a real capture does, so the intent
        // the filter sends is the one that opens this screen.
        FilterActivity filter = TestSupport.cameraToFilter(png.toByteArray());
        // The filter shows a dialog while it processes the picture, so NEXT is clicked only once
        // that dialog is gone.
        TestSupport.waitFor("filter", () -> !ShadowDialog.getLatestDialog().isShowing());
        filter.findViewById(R.id.style_next).performClick();
        TestSupport.idle();
        open(shadowOf(filter).getNextStartedActivity());
        // 300x100 px at 0.1 mm a pixel gives 30 x 10 mm.
        assertEquals("30", size().getWidthValue());
        assertEquals("10", size().getHeightValue());
        Map<Double, Double> rows = burnedPerRow(sliceAndUpload("DLC32001.nc"));
        // That is 100 rows at 0.1 mm each. Every row burns two bars of 100 px, 10 mm each, so 20
        // mm a row whichever way the row runs.
        assertEquals(100, rows.size());
        for (Map.Entry<Double, Double> row : rows.entrySet()) {
            assertEquals("row Y" + row.getKey(), 20, row.getValue(), 0.01);
        }
    }

    @Test
    public void bluetoothOnlyEngraveClosesTheDialogWithConnectFirst() throws Exception {
        // Wi-Fi is brought down first so that Bluetooth is the only link.
        device.stop();
        TestSupport.waitFor("Wi-Fi down", () -> !NettyClient.getInstance().getConnectStatus());
        // as after a start that never reached a Wi-Fi host
        Field host = NettyClient.class.getDeclaredField("host");
        host.setAccessible(true);
        host.set(NettyClient.getInstance(), "");
        BluetoothSocket socket = TestSupport.connectBluetooth();
        try {
            // A status report fed in through the socket's input, which the app should read as IDLE
            // before the screen opens.
            shadowOf(socket).getInputStreamFeeder().write("<Idle|MPos:0.000,0.000,0.000|FS:0,0>\r\n".getBytes());
            TestSupport.waitFor("idle status", () -> "IDLE".equals(Constants.currentLaserInfo.getStatus()));
            open(0, false);
            // Grave is clicked with only Bluetooth connected. The expected outcome is the
            // connectFirst toast with the progress dialog no longer showing.
            click(R.id.setting_grave);
            TestSupport.waitFor("connect first", () -> activity.getString(R.string.connectFirst).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(dialog().isShowing());
        } finally {
            // Released in finally, so a failed assertion does not leave BLEService connected for
            // later tests.
            TestSupport.disconnectBluetooth();
        }
    }

    @Test
    public void ditherBurnsOnlyDitheredDots() throws Exception {
        // Grey 128 with dither on, so the block breaks into black dots and skipped ones.
        open(128, true);
        String nc = sliceAndUpload("DLC32001.nc");
        // without dither grey 128 would burn at S249; dithered dots are black (S500) or skipped
        Matcher s = Pattern.compile("G1 .*S([\\d.]+)").matcher(nc);
        int burns = 0;
        while (s.find()) {
            assertEquals(500.0, Double.parseDouble(s.group(1)), 0);
            burns++;
        }
        // More than 10 burns rules out an almost empty file. The fixed sequence shows a single dot
        // from X0.6 to X0.7 on row Y0.1, followed by a skip to X0.8.
        assertTrue(nc, burns > 10 && nc.contains("G0 X0.6 Y0.1 S0 \nG1 X0.7 S500.0\nG0 X0.8 Y0.1 S0 \n"));
    }

    @Test
    public void fieldChecksRefuseWithTheirMessage() {
        open(0, false);
        // Columns are file name, width, height, speed, power and the expected message. Each row
        // has exactly one bad value among otherwise valid ones (a, 2, 1, 1000, 500), so the toast
        // must name that field.
        Object[][] cases = {
                {"", "2", "1", "1000", "500", R.string.input_fileName},
                {"a", "", "1", "1000", "500", R.string.input_width},
                {"a", "0", "1", "1000", "500", R.string.input_width},
                {"a", "2", "", "1000", "500", R.string.input_height},
                {"a", "2", "0", "1000", "500", R.string.input_height},
                {"a", "2", "1", "", "500", R.string.input_speed},
                {"a", "2", "1", "1000", "", R.string.input_power},
        };
        for (Object[] c : cases) {
            // All five fields are set on every pass, so one row's bad value does not carry into
            // the next.
            param(R.id.param_setting_file_name).setValue((String) c[0]);
            size().setWidthValue((String) c[1]);
            size().setHeightValue((String) c[2]);
            param(R.id.param_setting_speed).setValue((String) c[3]);
            param(R.id.param_setting_power).setValue((String) c[4]);
            click(R.id.setting_next_step);
            assertEquals(activity.getString((Integer) c[5]), ShadowToast.getTextOfLatestToast());
            // No progress dialog may be showing, whether none was ever created or an earlier one
            // has closed.
            assertTrue(dialog() == null || !dialog().isShowing());
        }
        // Nothing reached the device's SD folder across all seven refusals.
        assertEquals(0, device.getSdDir().list().length);
    }

    @Test
    public void cancelDuringUploadAbortsIt() throws Exception {
        open(0, false);
        // a request whose body never comes holds the stand-in's one HTTP thread, so the upload hangs
        try (Socket busy = new Socket(ADDRESS, 80)) {
            OutputStream out = busy.getOutputStream();
            out.write("POST /upload HTTP/1.1\r\nHost: x\r\nContent-Length: 100\r\n\r\n".getBytes());
            out.flush();
            click(R.id.setting_grave);
            // startsWith is used because the title may carry more text after the uploading word.
            TestSupport.waitFor("uploading", () -> title().startsWith(activity.getString(R.string.uploading)));
            assertTrue(dialog().isShowing());
            // Exactly one OkHttp call is in flight, which is the hung upload.
            assertEquals(1, OkHttpUtils.getInstance().getOkHttpClient().dispatcher().runningCallsCount());
            // Timed so that the cancel itself must end the call within 5 s, instead of the call
            // running on until something else stops it.
            long start = System.currentTimeMillis();
            dialog().findViewById(R.id.CancelBtn).performClick();
            TestSupport.waitFor("upload aborted",
                    () -> OkHttpUtils.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0);
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        // Runs posted work after the socket is closed, before the dialog is checked.
        TestSupport.idle();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void frameTracesTheSizeAtLowPowerOverWifiAndBluetooth() throws Exception {
        open(0, false);
        // A 3 x 2 mm size, so the frame's corners are at X3 and Y2.
        size().setWidthValue("3");
        size().setHeightValue("2");
        // Laser on at S20, move to the origin, then right to X3, up to Y2, back to X0 and home
        // again, all at F3000.
        List<String> trace = Arrays.asList("M03 S20", "$J=G90 X0 Y0 F3000", "$J=G90 X3 F3000",
                "$J=G90 Y2 F3000", "$J=G90 X0 F3000", "$J=G90 X0 Y0 F3000");
        click(R.id.setting_frame);
        TestSupport.waitFor("frame", () -> device.getReceivedLines().size() >= 6);
        assertEquals(trace, device.getReceivedLines().subList(0, 6));
        // Moving the looper's clock on by two seconds lets the delayed laser-off run, after which
        // M5 reaches the device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor("laser off", () -> device.getReceivedLines().contains("M5"));

        // The Wi-Fi device keeps running, but connectBluetooth sets IS_WIFI false, so this frame
        // must go to the socket.
        BluetoothSocket socket = TestSupport.connectBluetooth();
        try {
            click(R.id.setting_frame);
            // Gathers socket output across polls with status-poll question marks stripped, so the
            // check compares only the command lines.
            StringBuilder sent = new StringBuilder();
            String expected = String.join("\n", trace) + "\n";
            TestSupport.waitFor("Bluetooth frame", () -> TestSupport.sentEndsWith(sent, socket, expected));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The same buffer must end with M5 right after the trace.
            TestSupport.waitFor("Bluetooth laser off", () -> TestSupport.sentEndsWith(sent, socket, expected + "M5\n"));
        } finally {
            TestSupport.disconnectBluetooth();
        }
    }

    @Test
    public void resetRestoresTheDefaults() {
        open(0, false);
        param(R.id.param_setting_file_name).setValue("x");
        param(R.id.param_setting_speed).setValue("10");
        param(R.id.param_setting_power).setValue("20");
        size().setWidthValue("7");
        size().setHeightValue("8");
        // Every field was changed first, so each assertion below shows a value that was actually
        // restored.
        click(R.id.setting_reset);
        // Defaults are file DLC32001, speed 1000, power 500 and size 2 x 1 mm for the 20x10 px
        // picture.
        assertEquals("DLC32001", param(R.id.param_setting_file_name).getValue());
        assertEquals("1000", param(R.id.param_setting_speed).getValue());
        assertEquals("500", param(R.id.param_setting_power).getValue());
        assertEquals("2", size().getWidthValue());
        assertEquals("1", size().getHeightValue());
    }
}

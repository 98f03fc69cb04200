package evbenor.com.mkslaser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import evbenor.com.mkslaser.Activitys.CameraActivity;
import evbenor.com.mkslaser.Activitys.FilterActivity;
import evbenor.com.mkslaser.Activitys.MainActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Service.BLEService;
import evbenor.com.mkslaser.netty.NettyClient;
import standin.LaserDevice;

/** What the tests share: the main looper, waiting, the stand-in device and the Wi-Fi link. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void idle() {
        // Runs every task that is due but does not move the looper's clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idles before each check, so results posted from network threads reach the main
            // thread.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Real time passes so socket and HTTP threads can progress; the looper's clock
                // does not move.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the stand-in on its own loopback address (each test class uses its own). */
    public static LaserDevice startDevice(String address) throws IOException {
        // A new temporary folder for each device, so no files from an earlier test appear on its
        // SD folder.
        File sd = Files.createTempDirectory("sd").toFile();
        return LaserDevice.start(address, sd);
    }

    /** Skips the first-run disclaimer so MainActivity opens straight to the home screen. */
    public static void acceptDisclaimer() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MKSLASER", Context.MODE_PRIVATE)
                .edit().putString("ACCEPT", "true").commit();
    }

    /** Connects the app's Wi-Fi link to the device as the connect screen does and waits for it. */
    public static NettyClient connectWifi(String address) {
        Constants.IS_WIFI = true;
        // A new LaserInfo, so any status seen afterwards comes from this link only.
        Constants.currentLaserInfo = new LaserInfo();
        NettyClient client = NettyClient.getInstance(new Handler(Looper.getMainLooper()));
        client.setIsBackground(false);
        client.connect(address, 23);
        waitFor("Wi-Fi link", client::getConnectStatus);
        return client;
    }

    /** Connects BLEService as the connect screen does; returns Robolectric's one Bluetooth socket. */
    public static BluetoothSocket connectBluetooth() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Constants.IS_WIFI = false;
        Constants.currentLaserInfo = new LaserInfo();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BLEService ble = BLEService.getInstance(new Handler(Looper.getMainLooper()));
        ble.isConnect = false;
        ble.connect(device);
        waitFor("Bluetooth link", ble::getConnectStatus);
        return device.createRfcommSocketToServiceRecord(null);
    }

    /** Releases the Bluetooth link and waits until BLEService knows. */
    public static void disconnectBluetooth() {
        BLEService ble = BLEService.getInstance(new Handler(Looper.getMainLooper()));
        ble.disConnect();
        waitFor("Bluetooth released", () -> !ble.getConnectStatus());
    }

    /** What the app has written to the Bluetooth socket since the last call. */
    public static String written(BluetoothSocket socket) {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        try {
            // Reads only what is buffered now, and returns an empty string if nothing was written;
            // what it reads is consumed.
            byte[] bytes = new byte[sink.available()];
            sink.read(bytes);
            return new String(bytes);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds what the app wrote to the Bluetooth socket (status polls left out) and checks its end. */
    public static boolean sentEndsWith(StringBuilder sent, BluetoothSocket socket, String end) {
        // Polls are stripped because they interleave with commands at any time.
        sent.append(written(socket).replace("?", ""));
        return sent.toString().endsWith(end);
    }

    /** Waits for the app's NormalDialog with this title to show, and returns it. */
    public static Dialog dialog(String title) {
        waitFor("dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Other dialogs lack pd_title, so it is checked for null before the cast.
            return d != null && d.isShowing() && d.findViewById(R.id.pd_title) != null
                    && title.equals(((TextView) d.findViewById(R.id.pd_title)).getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * FileProvider keeps its roots in a static cache, which would still point into an earlier
     * test's files folder: forget them so this test's folder is used.
     */
    public static void freshFileProvider() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Home's CAMERA: the system camera writes the picture through the app's FileProvider
     * (content://) uri and the result comes back to home, which opens the filter screen.
     */
    public static FilterActivity cameraToFilter(byte[] picture) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        acceptDisclaimer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Done before CAMERA is pressed, so the output uri is built from this test's files folder.
        freshFileProvider();
        main.findViewById(R.id.control_btn).performClick();
        idle();
        ShadowActivity.IntentForResult toCamera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2005, toCamera.requestCode);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        // Writing here stands for the camera saving its picture to the uri it was given.
        try (OutputStream os = camera.getContentResolver().openOutputStream(out)) {
            os.write(picture);
        }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        // The camera's result is handed to home as the system would do, and home then starts the
        // filter screen.
        shadowOf(main).receiveResult(toCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Intent toFilter = shadowOf(main).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), toFilter.getComponent().getClassName());
        return Robolectric.buildActivity(FilterActivity.class, toFilter).setup().get();
    }
}

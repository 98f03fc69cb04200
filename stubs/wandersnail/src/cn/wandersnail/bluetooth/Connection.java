// Stand-in for cn.wandersnail.bluetooth (not served): classic Bluetooth SPP over android.bluetooth.BluetoothSocket.
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import cn.wandersnail.commons.observer.Observe;
import cn.wandersnail.commons.poster.RunOn;
import cn.wandersnail.commons.poster.ThreadMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One RFCOMM link to a device. connect() runs on its own thread, which then stays as the reader;
 * writes go out in order on a single writer thread, so callers (the main thread too) never block.
 */
public class Connection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_RELEASED = 5;

    private final BTManager manager;
    private final BluetoothDevice device;
    private final EventObserver observer;
    // At most one writer thread; it ends after 30 s without work.
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private volatile BluetoothSocket socket;
    private volatile OutputStream out;
    private volatile boolean released;

    /** Optional per-write result, called on the writer thread. */
    public interface WriteCallback {
        void onResult(String tag, byte[] value, boolean succeed);
    }

    Connection(BTManager manager, BluetoothDevice device, EventObserver observer) {
        this.manager = manager;
        this.device = device;
        this.observer = observer;
    }

    /** uuid null means the SPP UUID. */
    public void connect(UUID uuid, ConnectCallback callback) {
        new Thread(() -> {
            InputStream in;
            try {
                socket = device.createRfcommSocketToServiceRecord(uuid != null ? uuid : SPP_UUID);
                socket.connect();
                if (released) {
                    throw new IOException("Connection released");
                }
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (Exception e) {
                closeSocket();
                manager.connections.remove(device.getAddress(), this);
                callback.onFail("Connect failed: " + e.getMessage(), e);
                return;
            }
            callback.onSuccess();
            dispatch("onConnectionStateChanged", () -> observer.onConnectionStateChanged(device, STATE_CONNECTED));
            byte[] buffer = new byte[1024];
            try {
                int n;
                while (!released && (n = in.read(buffer)) != -1) {
                    if (n > 0 && !released) {
                        byte[] chunk = Arrays.copyOf(buffer, n);
                        dispatch("onRead", () -> observer.onRead(device, chunk));
                    }
                }
            } catch (IOException ignored) {
                // socket closed or link lost
            }
            release();
        }, "spp-" + device.getAddress()).start();
    }

    public void write(String tag, byte[] value, WriteCallback callback) {
        writer.execute(() -> {
            boolean succeed = false;
            OutputStream o = out;
            if (o != null && !released) {
                try {
                    o.write(value);
                    o.flush();
                    succeed = true;
                } catch (IOException ignored) {
                }
            }
            boolean result = succeed;
            dispatch("onWrite", () -> observer.onWrite(device, tag, value, result));
            if (callback != null) {
                callback.onResult(tag, value, result);
            }
        });
    }

    /** Closes the socket and reports state 5, once. */
    synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        manager.connections.remove(device.getAddress(), this);
        closeSocket();
        dispatch("onConnectionStateChanged", () -> observer.onConnectionStateChanged(device, STATE_RELEASED));
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Runs an observer call on the thread its @RunOn (or the manager default) asks for. */
    private void dispatch(String methodName, Runnable call) {
        Method method = null;
        for (Method m : observer.getClass().getMethods()) {
            if (m.getName().equals(methodName)) {
                method = m;
            }
        }
        if (method == null || (manager.observeAnnotationRequired && !method.isAnnotationPresent(Observe.class))) {
            return;
        }
        RunOn runOn = method.getAnnotation(RunOn.class);
        ThreadMode mode = runOn != null ? runOn.value() : manager.defaultThreadMode;
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        if (mode == ThreadMode.MAIN && !onMain) {
            new Handler(Looper.getMainLooper()).post(call);
        } else if (mode == ThreadMode.BACKGROUND && onMain) {
            new Thread(call).start();
        } else {
            call.run();
        }
    }
}

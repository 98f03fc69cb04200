package evbenor.com.mkslaser.Ble;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth devices found by the current discovery (filled by BleReceiver), one per address.
 */
public class BleDatas {
    /**
     * Created on first use and kept for the life of the process.
     */
    private static BleDatas bleDatas;
    private final List<BluetoothDevice> devices = new ArrayList<>();

    public static synchronized BleDatas getDatas() {
        if (bleDatas == null) {
            bleDatas = new BleDatas();
        }
        return bleDatas;
    }

    /**
     * A device whose address is already listed is ignored and the first object is kept; the check
     * is a linear scan.
     */
    public synchronized void addDatas(BluetoothDevice device) {
        for (BluetoothDevice d : devices) {
            if (d.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        devices.add(device);
    }

    public synchronized void clearDatas() {
        devices.clear();
    }

    /**
     * A copy of the found devices, in the order they were found.
     */
    public synchronized List<BluetoothDevice> getDevices() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<>(devices);
    }
}

// Stand-in for cn.wandersnail.bluetooth (not served): classic Bluetooth SPP over android.bluetooth.BluetoothSocket.
package cn.wandersnail.bluetooth;

import android.bluetooth.BluetoothDevice;

/** Connection events; state 4 = connected, 5 = released. */
public interface EventObserver {
    void onConnectionStateChanged(BluetoothDevice device, int state);

    void onRead(BluetoothDevice device, byte[] value);

    void onWrite(BluetoothDevice device, String tag, byte[] value, boolean succeed);
}

// Stand-in for cn.wandersnail.bluetooth (not served): classic Bluetooth SPP over android.bluetooth.BluetoothSocket.
package cn.wandersnail.bluetooth;

/** Result of Connection.connect; called on the connecting worker thread. */
public interface ConnectCallback {
    void onSuccess();

    void onFail(String message, Throwable e);
}

/*
 * Lets the user choose a Wi-Fi address or a discovered Bluetooth device, and shows the state of
 * the connection. The static flag Constants.IS_WIFI is set true by the Wi-Fi button and false by a
 * tap on a device, and onCreate reads it to decide which link to ask for its status. A scan first
 * checks runtime permissions. When some are missing it goes through AccessUtils,
 * onRequestPermissionsResult and onAccessed before startDiscovery runs. Found devices pass from
 * BleDatas into devices and on to DeviceAdapter, and a row's position picks the device to connect.
 */
package evbenor.com.mkslaser.Activitys;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Ble.BleDatas;
import evbenor.com.mkslaser.Common.BleReceiver;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BLEService;
import evbenor.com.mkslaser.Utils.AccessUtils;
import evbenor.com.mkslaser.netty.NettyClient;

/**
 * Connects the machine: over Wi-Fi by address (NettyClient, port 23) or over Bluetooth to a device
 * found by discovery (BLEService). Both report 6 (connected) or 7 (failed) to this screen's handler.
 */
public class ConnectActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, BleReceiver.OnBleStateChangeListener, AccessUtils.OnAccessResult {
    private EditText connect_address_edit;
    private TextView connect_state_text;
    /**
     * DeviceAdapter uses this same list as its data, so change it only together with
     * notifyDataSetChanged. onItemClick indexes it by list position.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private DeviceAdapter adapter;
    /**
     * Created by the first scan and registered once; while it is null, onDestroy has nothing to
     * unregister.
     */
    private BleReceiver bleReceiver;

    /**
     * The handler is bound to the main looper, so the connection code may send messages from any
     * thread and the views are still updated safely here.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A connection that has started only changes the status text; success and failure
                // also show a toast.
                case Constants.SOCKET_CONNECT:
                    connect_state_text.setText(R.string.connect_connecting);
                    break;
                case Constants.SOCKET_CONNECT_SUCCESS:
                    showState(R.string.connect_success);
                    break;
                case Constants.SOCKET_CONNECT_FAIL:
                    showState(R.string.connect_fail);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        connect_address_edit = findViewById(R.id.connect_address_edit);
        connect_state_text = findViewById(R.id.connect_state_text);
        findViewById(R.id.re_back_btn).setOnClickListener(this);
        findViewById(R.id.connect_wifi_btn).setOnClickListener(this);
        findViewById(R.id.connect_scan_btn).setOnClickListener(this);
        ListView listView = findViewById(R.id.connect_device_list);
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Only the link type chosen last is asked for its status.
        boolean connected = Constants.IS_WIFI ? NettyClient.getInstance().getConnectStatus()
                : BLEService.getInstance(mHandler).getConnectStatus();
        connect_state_text.setText(connected ? R.string.connect_success : R.string.status_disconnect);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.connect_wifi_btn:
                // The flag is set before connecting, so a screen opened later reports the status
                // of the Wi-Fi link.
                Constants.IS_WIFI = true;
                connect_state_text.setText(R.string.connect_connecting);
                // The typed address is trimmed of surrounding spaces, and the port is fixed at 23.
                NettyClient.getInstance(mHandler).connect(connect_address_edit.getText().toString().trim(), 23);
                break;
            case R.id.connect_scan_btn:
                // The array is empty when every needed permission is already granted, for example
                // on Android 11 with location allowed. Otherwise only the missing permissions are
                // requested.
                String[] missing = missingPermissions();
                if (missing.length == 0) {
                    startDiscovery();
                } else {
                    // This screen is registered before the request, so that onAccessed or
                    // onUnAccessed can reach it.
                    AccessUtils.setOnAccessResult(this);
                    AccessUtils.handleAccessFirstStep(this, missing, AccessUtils.ACCESS_BLE_REQ_HAND);
                }
                break;
        }
    }

    // Discovery needs BLUETOOTH_SCAN (and BLUETOOTH_CONNECT for names and connecting) from Android 12,
    // and the location permission for the results.
    private String[] missingPermissions() {
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty result arrays. Those are ignored, and no discovery
        // starts.
        if (requestCode == AccessUtils.ACCESS_BLE_REQ_HAND && grantResults.length > 0) {
            AccessUtils.handleAccessSecondStep(this, grantResults, permissions, requestCode);
        }
    }

    @Override
    public void onAccessed(int code) {
        // Only results of the scan request matter here.
        if (code != AccessUtils.ACCESS_BLE_REQ_HAND) {
            return;
        }
        // AccessUtils only looks at the first permission asked for.
        if (missingPermissions().length == 0) {
            // Discovery starts only after the recheck finds nothing missing; a partial grant ends
            // in the toast below.
            startDiscovery();
        } else {
            Toast.makeText(this, R.string.connect_no_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUnAccessed(int code) {
        if (code == AccessUtils.ACCESS_BLE_REQ_HAND) {
            Toast.makeText(this, R.string.connect_no_permission, Toast.LENGTH_SHORT).show();
        }
    }

    private void startDiscovery() {
        // getDefaultAdapter returns null on a device without Bluetooth.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.connect_no_bluetooth, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.connect_bluetooth_off, Toast.LENGTH_SHORT).show();
            return;
        }
        // The receiver is registered once per screen, so repeated scans do not stack duplicate
        // receivers.
        if (bleReceiver == null) {
            bleReceiver = new BleReceiver();
            bleReceiver.setOnBleStateChangeListener(this);
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(bleReceiver, filter);
        }
        // Clearing the shared store and then redrawing from it empties the visible list before new
        // results arrive.
        BleDatas.getDatas().clearDatas();
        onFoundBle();
        // A running discovery is cancelled first, so startDiscovery begins a fresh scan.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
        connect_state_text.setText(R.string.connect_scanning);
    }

    @Override
    public void onFoundBle() {
        // The list is rebuilt from a copy of BleDatas instead of being appended to. It therefore
        // follows the store's order and never holds one address twice.
        devices.clear();
        devices.addAll(BleDatas.getDatas().getDevices());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // Discovery slows a connection down.
            bluetoothAdapter.cancelDiscovery();
        }
        // Bluetooth is marked as the chosen link before connecting, and onCreate reads this later.
        Constants.IS_WIFI = false;
        connect_state_text.setText(R.string.connect_connecting);
        // The position indexes devices, the same list the adapter shows.
        BLEService.getInstance(mHandler).connect(devices.get(position));
    }

    private void showState(int text) {
        connect_state_text.setText(text);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only if a scan registered it, because unregistering a
        // receiver that was never registered throws.
        if (bleReceiver != null) {
            unregisterReceiver(bleReceiver);
            bleReceiver = null;
        }
        // Removes this screen as the AccessUtils result listener that was set when scanning.
        AccessUtils.setOnAccessResult(null);
    }

    private class DeviceAdapter extends ArrayAdapter<BluetoothDevice> {
        DeviceAdapter() {
            // ArrayAdapter keeps this list as its data, so changes made to devices appear after
            // notifyDataSetChanged.
            super(ConnectActivity.this, R.layout.item_connect_device, devices);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and both texts are rewritten on each call so no earlier
            // device stays visible.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_connect_device, parent, false);
            BluetoothDevice device = getItem(position);
            ((TextView) view.findViewById(R.id.device_name)).setText(device.getName());
            ((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
            return view;
        }
    }
}

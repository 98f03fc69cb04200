/*
 * Tracks classic Bluetooth discovery for the app's device list. A discovery-started broadcast
 * empties the shared BleDatas list, and each found device that reports a name is added to it and
 * reported to the optional listener. Pairing requests and bond-state changes are only logged, and
 * actions not tested here pass through every branch untouched.
 */
package evbenor.com.mkslaser.Common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import evbenor.com.mkslaser.Ble.BleDatas;

public class BleReceiver extends BroadcastReceiver {
    private final String TAG  = BleReceiver.class.getSimpleName();
    private OnBleStateChangeListener onBleStateChangeListener;

    public void setOnBleStateChangeListener(OnBleStateChangeListener onBleStateChangeListener){
        this.onBleStateChangeListener = onBleStateChangeListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: " + context.getClass().getName());

        if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)){
            Log.d(TAG, "onReceive: 发现设备");

            //从intent中获取搜索到的设备
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Devices without a name are neither stored nor reported.
            if(device.getName() != null){
                BleDatas.getDatas().addDatas(device);
                // The listener is optional: with none set, found devices are still stored in
                // BleDatas.
                if (onBleStateChangeListener!=null){
                    onBleStateChangeListener.onFoundBle();
                }
                Log.d(TAG, "onReceive: " + device.getAddress());
                Log.d(TAG, "onReceive: " + device.getName());
            }
        }else if(intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        {
            // Emptying here, before the scan's found events, keeps the list to devices from the
            // latest scan.
            BleDatas.getDatas().clearDatas();
            Log.d(TAG, "onReceive: 开始扫描");
        }else if(intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        {
            Log.d(TAG, "onReceive: 结束扫描");
        }
        else if(intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST))
        {
            Log.d("onReceive: ", "开始配对......");
        }
        else if(intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond changes only log the new state and change nothing else.
            switch (device.getBondState())
            {
                case BluetoothDevice.BOND_BONDING:
                    Log.d("onReceive: ", "正在配对......");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Log.d("onReceive: ", "完成配对");
                    break;
                case BluetoothDevice.BOND_NONE:
                    Log.d("onReceive: ", "取消配对");
                default:
                    break;
            }
        }
    }

    /**
     * The callback carries no device; the listener reads BleDatas to see what was added.
     */
    public interface OnBleStateChangeListener{
        void onFoundBle();
    }
}

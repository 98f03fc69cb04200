/*
 * Keeps one Bluetooth connection, made through BTManager, to a device that answers a text
 * protocol. connect opens the connection and, on success, starts a poller that writes "?" once a
 * second. The library passes each reply to onRead, which hands it to dealESPMassage. That method
 * updates the PrefUtil keys currentStatus, currentProgress, engravingName, currentFiles and
 * ReturnValue, and also Constants.currentLaserInfo, then posts the chunk to the static handler.
 * writeData needs connect to have run first, because the connection field stays null until then.
 */
package evbenor.com.mkslaser.Service;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.wandersnail.bluetooth.BTManager;
import cn.wandersnail.bluetooth.ConnectCallback;
import cn.wandersnail.bluetooth.Connection;
import cn.wandersnail.bluetooth.EventObserver;
import cn.wandersnail.commons.observer.Observe;
import cn.wandersnail.commons.poster.RunOn;
import cn.wandersnail.commons.poster.Tag;
import cn.wandersnail.commons.poster.ThreadMode;

import java.util.List;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.GcodeHelper;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;

public class BLEService implements EventObserver {
    /**
     * Kept so that disConnect knows which device's connection to release.
     */
    private BluetoothDevice currentDevice = null;
    private Connection connection;
    /**
     * Set true only by the connect success callback, and cleared on failure or STATE_RELEASED; the
     * poller's loop tests it on each turn.
     */
    public volatile Boolean isConnect = false;
    private volatile boolean getStatus = true;
    private volatile int pollers = 0;
    private static BLEService bleService;
    private static Handler handler;
    /**
     * Set when a reply mentions jog while isclosingLight is on; the next idle reply then sends M5
     * once.
     */
    private static boolean isJob = false;
    /**
     * Static buffer that collects file-list chunks across onRead calls.
     */
    private static String espFileString =  "";
    private static List<PrinterFiles> datas;

    /**
     * The handler is replaced on every call, even when the instance already exists, so all later
     * messages go to the most recent caller's handler.
     */
    public static BLEService getInstance(Handler sHandler){
        handler = sHandler;
        if (bleService == null) {
            bleService = new BLEService();
        }
        return bleService;
    }

    public void clearEspFileString()
    {
        espFileString = "";
    }

    /**
     * Callbacks send to the static handler, so getInstance must have supplied one before this
     * runs.
     */
    public void connect(BluetoothDevice device)
    {
        currentDevice = device;
        // Replaces the previous connection; writeData always writes through the latest one.
        connection = BTManager.getInstance().createConnection(device,this);
        //发起连接
        connection.connect(null, new ConnectCallback() {
            @Override
            public void onSuccess() {
                Log.d("success", "--------");
                Message msg = new Message();
                msg.what = Constants.SOCKET_CONNECT_SUCCESS;
                msg.obj = "onSuccess";
                handler.sendMessage(msg);
                // This must be set before getStatusThead, because the new poller's loop tests
                // isConnect first and would otherwise exit at once.
                isConnect = true;
                getStatusThead();
            }
            @Override
            public void onFail(String message, Throwable e) {
                Log.d("onFail", "--------"+message);
                Message msg = new Message();
                msg.what = Constants.SOCKET_CONNECT_FAIL;
                msg.obj = "onFail";
                handler.sendMessage(msg);
                isConnect = false;
            }
        });
    }

    /**
     * isConnect is not changed here; only onFail and STATE_RELEASED clear it.
     */
    public void disConnect()
    {
        // Releases any connection made for the device: a live one, and one still connecting.
        if(currentDevice != null)
        {
            BTManager.getInstance().releaseConnection(currentDevice);
        }
    }

    public boolean getConnectStatus(){
        return isConnect;
    }

    /**
     * Sends the "?" status query once a second until isConnect or getStatus turns false. Replies
     * are parsed in dealESPMassage. Each call starts another thread, and the one started before
     * it stops at its next turn, so a quick reconnect leaves one poller.
     */
    public void getStatusThead(){
        // Example: the first call takes number 1. A reconnect raises pollers to 2, so thread 1
        // fails its check after its next sleep and ends.
        final int poller = ++pollers;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isConnect && getStatus && poller == pollers)
                    {
                        writeData("?");
                        Thread.sleep(1000);
                    }

                }catch (Exception e){e.printStackTrace();}
            }
        }).start();
    }

    private void dealESPMassage(String message)
    {
        // Tested on every chunk in any letter case and posted as code 8; the checks below still
        // run on the same chunk.
        if(message.toLowerCase().contains("error:67"))
        {
            Message msg = new Message();
            msg.what = 8;
            msg.obj = message;
            handler.sendMessage(msg);
        }
        // Example: a reply with "Jog" sets isJob, and a later reply with "Idle" writes M5 and
        // clears both isclosingLight and isJob, so M5 goes out once for each jog.
        if(message.toLowerCase().contains("jog") && PrefUtil.getInstance().get("isclosingLight", false))
        {
            Log.i("isJob---------","");
            isJob = true;
        }else if(message.toLowerCase().contains("idle") && PrefUtil.getInstance().get("isclosingLight", false) && isJob){
            Log.i("no isJob---------","");
            writeData("M5\n");
            PrefUtil.getInstance().put("isclosingLight", false);
            isJob = false;
        }
        // During a file-list request, chunks are appended until the "[SD Free:" marker arrives.
        // The whole accumulated text is then decoded at once and the buffer is emptied. An error
        // in the text so far, this chunk included, ends the request.
        if(PrefUtil.getInstance().get("isgettingFiles", false))
        {
            espFileString += message;
            // When an error is found the buffer is kept; clearEspFileString empties it. The marker
            // is tested afterwards, so text holding both still gets decoded.
            if(espFileString.contains("error 120") || espFileString.contains("error:60") || espFileString.contains("No SD Card"))
            {
                PrefUtil.getInstance().put("isgettingFiles", false);
            }
            if(espFileString.contains("[SD Free:") ){
                PrefUtil.getInstance().put("isgettingFiles", false);
                dealespFileString(espFileString);
                espFileString = "";
            }
            // The raw chunk is posted even when this call has just ended the request.
            Message msg = new Message();
            msg.what = 4;
            msg.obj = message;
            handler.sendMessage(msg);
        }else {
            // One chunk can hold several lines, and only lines with both "<" and ">" are parsed,
            // so the last such line sets the final status.
            String[] msgs = message.split("\n");
            for (int i = 0; i < msgs.length; i++)
            {
                String m = msgs[i];
                if (m.contains("<") && m.contains(">"))
                {
                    Constants.currentLaserInfo = ToolUtil.getLaserInfoFromString(m);
                    String[] ms = m.split("\\|");
                    for (int j = 0; j < ms.length; j++)
                    {
                        String mss = ms[j];
                        // Only the first field sets currentStatus, with idle and jog both mapped
                        // to IDLE. An alarm writes $X and leaves currentStatus as it was.
                        if(j == 0)
                        {
                            if (mss.toLowerCase().contains("idle") || mss.toLowerCase().contains("jog"))
                            {
                                PrefUtil.getInstance().put("currentStatus", "IDLE");
                            }
                            else if (mss.toLowerCase().contains("run"))
                            {
                                PrefUtil.getInstance().put("currentStatus", "PRINTING");
                            }
                            else if (mss.toLowerCase().contains("hold"))
                            {
                                PrefUtil.getInstance().put("currentStatus", "PAUSE");
                            }
                            else if (mss.toLowerCase().contains("alarm"))
                            {
                                writeData("$X\n");
                            }
                        }
                        // Example: for SD:12.5,/NAME, the text between the first ":" and "," gives
                        // 12.5 for currentProgress. The segment after the first "/", minus its
                        // last two characters, becomes engravingName.
                        if (j == ms.length - 1 && mss.contains("SD:") && mss.contains(","))
                        {
                            String pr = mss.split(",")[0];
                            String percent = pr.split(":")[1];
                            PrefUtil.getInstance().put("currentProgress", percent);

                            String name = mss.split(",")[1];
                            String fna = name.split("/")[1];
                            String currentengravingName = fna.substring(0, fna.length() - 2);
                            PrefUtil.getInstance().put("engravingName", currentengravingName);
                        }
                    }
                }
            }
            // Posted once per chunk, whether or not a status line was found.
            Message msg = new Message();
            msg.what = 5;
            msg.obj = message;
            handler.sendMessage(msg);
            // The match ignores letter case, and the whole chunk is stored, not only the line with
            // "ok".
            if(message.toLowerCase().contains("ok")) {
                PrefUtil.getInstance().put("ReturnValue", message);
            }
        }
    }
    private void dealespFileString(String espFileString) {
        // The static list is replaced by each decode.
        datas = GcodeHelper.decodeFileListForESP(espFileString);
        dealFliesList(datas);
    }
    /**
     * Joins .nc names, in any letter case, each followed by "#$". Example: a.nc, c.txt and B.NC
     * give "a.nc#$B.NC#$"; no match stores "".
     */
    private  void dealFliesList( List<PrinterFiles> flies)
    {
        String fileList = "";
        for (int i = 0; i < flies.size(); i++)
        {
            PrinterFiles file = flies.get(i);
            String fileName = file.getFileName();
            if (fileName.toLowerCase().endsWith(".nc"))
            {
                fileList += fileName + "#$";
            }
        }
        Log.i("dealFliesList--", fileList);
        PrefUtil.getInstance().put("currentFiles", fileList);
    }
    /**
     * Sends "?" coun times, 500 ms apart, ignoring isConnect and pollers, so it runs beside the
     * main poller. A count of zero or less sends nothing.
     */
    public void getStatusTheadIsclosingLight(int coun){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i =0; i < coun; i++)
                    {
                        Log.i("getStatuclosingLight", "run: "+i);
                        writeData("?");
                        Thread.sleep(500);
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        }).start();
    }

    @Observe
    @RunOn(ThreadMode.MAIN)
    @Tag("onConnectionStateChanged")
    @Override
    public void onConnectionStateChanged(BluetoothDevice device, int state) {
        Log.d("BTManager", "onConnectionStateChanged：" + state);
        Message msg = new Message();
        // Only the connected and released states are handled. Other states are logged, and no
        // message is sent.
        switch (state) {
            case Connection.STATE_CONNECTED:
                msg.what = Constants.SOCKET_CONNECT_SUCCESS;
                msg.obj = "STATE_CONNECTED";
                handler.sendMessage(msg);
                break;
            // Clearing isConnect makes the poller's loop end at its next turn.
            case Connection.STATE_RELEASED:
                msg.what = Constants.SOCKET_CONNECT_FAIL;
                msg.obj = "STATE_RELEASED";
                handler.sendMessage(msg);
                isConnect = false;
                break;
        }
    }
    /**
     * The bytes come from getBytes in the platform's default charset. The method is called from
     * poller threads as well as the caller's thread.
     */
    public void writeData(String data){
        Log.d("bleserver", "writeData：" + data);
        connection.write(null,data.getBytes(),null);
    }

    /**
     * Every received chunk is posted once by dealESPMassage: as code 4 while a file list is being
     * fetched, else as code 5 after the status it carries is stored.
     */
    @Observe
    @Override
    public void onRead(BluetoothDevice device, byte[] data) {
        Log.d("BTManager", "收到数据："+ new String(data));
        dealESPMassage(new String(data));
    }

    @Override
    public void onWrite(BluetoothDevice device, String characteristicUuid, byte[] data, boolean succeed) {
        Log.d("BTManager", "写入结果："+ succeed + new String(data));
    }
}

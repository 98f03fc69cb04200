/*
 * Shows a three-column grid of eight built-in material images and a status bar for the laser
 * connection. Tapping an image opens FilterActivity with the item's string as the path. Tapping
 * the status bar opens ConnectActivity when disconnected, or a confirm dialog leading to
 * PrintingActivity while the machine is printing or paused. The connection comes from NettyClient
 * or BLEService, picked by Constants.IS_WIFI, and is re-read on create and on resume. Every
 * message reaching the shared static handler ends in updateConnectStatusUI, which turns the state
 * into text and a colored background.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Adapters.MeterailListAdapter;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BLEService;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;

public class MaterialActivity extends BaseActivity implements OnRecyclerViewOnClickListener, View.OnClickListener {

    private RecyclerView mRecycleView;
    private List mList;
    private MeterailListAdapter mAdapter;
    private View re_back_btn;
    private GridLayoutManager mGridLayoutManager;
    private View connect_status_view;
    private TextView connect_status_textview;
    /**
     * Public and static, so it holds the handler of the most recently created instance; onCreate
     * assigns it before setSocketHandel passes it to the transport's getInstance.
     */
    public static Handler mMainHandler;
    /**
     * Set from getConnectStatus in setSocketHandel, then kept current by the handler's connect and
     * disconnect messages.
     */
    private boolean isConnect;
    /**
     * True from setSocketHandel until onPause; status messages are parsed only while it is set.
     */
    private boolean isActive = false;
    /**
     * Machine state whose status string decides both the bar's style and what a tap on the bar
     * does.
     */
    private LaserInfo laserInfo;
    private NormalDialog normalDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material);
        initUI();


        // Every message, including types not listed in the switch, ends in updateConnectStatusUI,
        // so the bar is redrawn after each socket or BLE event.
        mMainHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    // Handled as a disconnect: clears isConnect.
                    case Constants.SOCKET_CONNECT://on disconnected
                        isConnect = false;
                        break;
                    // Status messages carry the status text in msg.obj; it is parsed only while
                    // the activity is active, so nothing is parsed after onPause.
                    case 5://on status
                        if (isActive)
                            laserInfo = ToolUtil.getLaserInfoFromString(msg.obj.toString());
                        break;
                    case Constants.SOCKET_CONNECT_SUCCESS://on connected
                        isConnect = true;
                        break;
                }
                updateConnectStatusUI();
            }
        };

        // Runs after the handler is built, so getInstance receives a non-null handler, and after
        // initUI, because updateConnectStatusUI writes to the status views.
        setSocketHandel();
        updateConnectStatusUI();
    }

    public void initUI(){
        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        mList = new ArrayList();
        mRecycleView = findViewById(R.id.material_list_recyclerView);
        // The list is filled before the adapter is built, so the adapter starts with all eight
        // entries.
        initData(mList);
        // With three columns the eight images fill rows of 3, 3 and 2.
        mGridLayoutManager = new GridLayoutManager(this, 3);
        mAdapter =new MeterailListAdapter(mList);
        mRecycleView.setLayoutManager(mGridLayoutManager);
        mRecycleView.setAdapter(mAdapter);
        mAdapter.setOnItemClick(this);

        connect_status_view = findViewById(R.id.connect_status_layout);
        connect_status_textview = findViewById(R.id.connect_status_textview);
        connect_status_view.setOnClickListener(this);
    }

    /**
     * Connected with a non-empty status gives the red running style for PRINTING or PAUSE and the
     * green idle style for any other status; not connected gives the gray disconnected style;
     * connected with no status yet leaves the bar unchanged.
     */
    private void updateConnectStatusUI() {
        // Takes the machine state from the shared Constants.currentLaserInfo; onClick later reads
        // this same field.
        laserInfo = Constants.currentLaserInfo;
        if (isConnect && laserInfo != null&&laserInfo.getStatus()!=null&&!laserInfo.getStatus().isEmpty()){
            if (laserInfo.getStatus().equals("PRINTING")||laserInfo.getStatus().equals("PAUSE")){
                connect_status_textview.setText(R.string.status_connect_run);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_red));
            }
            else {
                connect_status_textview.setText(R.string.status_connect_ide);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_green));
            }
        }
        else {
            if (!isConnect){
                connect_status_textview.setText(R.string.status_disconnect);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_gray));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("MaterialActivity--","onResume");
        // Sets isActive again after onPause cleared it and re-reads the live connection state.
        setSocketHandel();
        updateConnectStatusUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops status parsing while in the background; connect and disconnect messages still
        // update isConnect.
        isActive = false;
    }

    /**
     * Picks NettyClient when Constants.IS_WIFI is set, otherwise BLEService, passes mMainHandler
     * to that class's getInstance and stores its current connection status.
     */
    public void setSocketHandel(){
        isActive = true;
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BLEService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * Adds eight drawable resource ids, boxed as Integers into the raw list.
     */
    public void initData(List mlist){
        mlist.add(R.drawable.lib1);
        mlist.add(R.drawable.lib2);
        mlist.add(R.drawable.lib3);
        mlist.add(R.drawable.lib4);
        mlist.add(R.drawable.lib5);
        mlist.add(R.drawable.lib6);
        mlist.add(R.drawable.lib7);
        mlist.add(R.drawable.lib10);
    }

    @Override
    public void onItemClick(View view, String data,int index) {
        // Only taps on the image view open the filter screen; data goes unchanged into the path
        // extra, and from is the string 1.
        if (view.getId() == R.id.tv_image){
            Intent intent = new Intent(this, FilterActivity.class);
            intent.putExtra("from",String.valueOf(1));
            intent.putExtra("path",data);
            startActivity(intent);
        }
    }

    /**
     * Required by the listener interface; does nothing here.
     */
    @Override
    public void onItemClick(View view, FileInfo data, int index) {

    }

    @Override
    public void onItemClick(View view, PrinterFiles data, int index) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Disconnected opens ConnectActivity; connected and PRINTING or PAUSE shows a confirm
            // dialog; connected but idle or without a status does nothing.
            case R.id.connect_status_layout:{
                if (isConnect){
                    if (laserInfo != null&&laserInfo.getStatus()!=null&&!laserInfo.getStatus().isEmpty()){
                        if (laserInfo.getStatus().equals("PRINTING")||laserInfo.getStatus().equals("PAUSE")){
                            // Prevents opening a second dialog while one is already showing.
                            if (normalDialog == null || !normalDialog.isShowing()){
                                this.normalDialog = ToolUtil.openDialog(this);
                                normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                                normalDialog.setCancelText(getResources().getString(R.string.cancel));
                                normalDialog.setOtherText(getResources().getString(R.string.confirm));
                                Point outSize = new Point();
                                getWindowManager().getDefaultDisplay().getSize(outSize);
                                // The dialog is 90% of the display width and 40% of its height,
                                // truncated to int; a 1080 by 1920 display gives 972 by 768.
                                int dialogWidth = (int)(outSize.x*0.9f);
                                int dialogHeight = (int)(outSize.y *0.4f);
                                normalDialog.setSize(dialogWidth,dialogHeight);
                                normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                                    @Override
                                    public void Cancel() {
                                        normalDialog.dismiss();
                                    }

                                    @Override
                                    public void Other() {
                                        // Confirm closes the dialog, then opens PrintingActivity.
                                        normalDialog.dismiss();
                                        startActivity(new Intent(MaterialActivity.this,PrintingActivity.class));
                                    }
                                });
                                normalDialog.show();
                            }
                        }
                    }

                }else {
                    startActivity(new Intent(this,ConnectActivity.class));
                }
            }
            break;
            case R.id.re_back_btn:
                finish();
                break;
        }
    }
}

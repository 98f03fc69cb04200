/*
 * Shows the files stored on the laser device and lets the user start engraving one. On resume it
 * reads the link state from NettyClient when Constants.IS_WIFI is set, otherwise from BLEService,
 * redraws the status badge and sends "[ESP210]\n" over that link. Replies come back through the
 * static mMainHandler: file-list chunks are appended to receiveString and parsed again into a
 * fresh adapter, while connect and fail codes set isConnect, and the badge is redrawn after every
 * message. Tapping a file asks for confirmation, then opens PreGraveControlActivity if connected;
 * tapping the badge opens PrintingActivity during an engraving or ConnectActivity when
 * disconnected.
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
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import evbenor.com.mkslaser.Adapters.FileListAdapter;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.GcodeHelper;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BLEService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;

/**
 * 提供可以被雕刻的本地文件列表
 * 使用FileListAdapter加载数据
 */
public class LaserFileActivity extends BaseActivity implements OnRecyclerViewOnClickListener , View.OnClickListener {
    /**
     * Static so that it can be handed to the transports' getInstance calls; onCreate replaces it,
     * so the most recently created instance of this screen receives the messages.
     */
    public static Handler mMainHandler;
    private FileListAdapter mAdapter;
    private List<PrinterFiles> mList;
    private LinearLayoutManager mlinearLayoutManager;
    private RecyclerView mRecycleView;
    private TextView connect_status_textview;
    private View connect_status_view;
    /**
     * Written by the handler, setSocketHandel and dealMassage; read by the badge, sendCommand and
     * the badge click.
     */
    private boolean isConnect;
    /**
     * True only between onResume (or setSocketHandel) and onPause; while it is false the handler
     * drops file-list and device-info messages.
     */
    private boolean isActive = false;
    private LaserInfo laserInfo;
    private NormalDialog normalDialog;
    private static List<PrinterFiles> datas;
    /**
     * Collects the chunks of the current file-list reply; initFileList empties it before each
     * request.
     */
    private String receiveString;

    private View re_back_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laser_file);
        // The views must exist before the handler is created and before updateConnectStatusUI runs
        // below, because both touch connect_status_textview and connect_status_view.
        initUI();
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Constants.SOCKET_CONNECT:
                        isConnect = false;
                        break;
                    case 4://get file list
                        Log.i("LaserFileActivity", "handleMessage: 4-----------");
                        // File-list chunks that arrive while paused are dropped; the next onResume
                        // sends a new request, so the list is built again from an empty buffer.
                        if (isActive) {
                            dealFileList(msg.obj.toString());
                        }
                        break;
                    case 5: //get deice machine info
                        Log.i("LaserFileActivity", "handleMessage: 5-----------");
                        if (isActive) {
                            dealMassage(msg.obj.toString());
                        }
                        break;
                    case Constants.SOCKET_CONNECT_SUCCESS:// socket connect
                        isConnect = true;
                        break;
                    case Constants.SOCKET_CONNECT_FAIL:// socket lost
                        isConnect = false;
                        break;
                    case 8: //Socket_deviceBusy
                        // Only one busy dialog is shown at a time; further busy messages that
                        // arrive while it is visible are ignored.
                        if(normalDialog==null || !normalDialog.isShowing()){
                            normalDialog=ToolUtil.openDialog(LaserFileActivity.this);
                            normalDialog.setTitle(getResources().getString(R.string.deviceBusy));
                            normalDialog.setCancelText(getResources().getString(R.string.cancel));
                            normalDialog.setOtherText(getResources().getString(R.string.retry));
                            //窗口的宽和高
                            Point size = new Point();
                            getWindowManager().getDefaultDisplay().getSize(size);
                            // Dialog size is 90% of screen width by 40% of height, truncated by
                            // the int cast: on a 1080x2340 display that gives 972x936.
                            int width = (int) (size.x * 0.9f);
                            int height=(int) (size.y*0.4f);
                            normalDialog.setSize(width,height);
                            normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                                @Override
                                public void Cancel() {
                                    normalDialog.dismiss();
                                }
                                @Override
                                public void Other() {
                                    normalDialog.dismiss();
                                    // 刷新页面
                                    initFileList();
                                }
                            });
                            normalDialog.show();
                        }
                        break;
                    default:
                        break;
                }
                // Runs for every message, including unknown codes, so the badge follows isConnect
                // and the latest shared LaserInfo.
                updateConnectStatusUI();
            }
        };
        updateConnectStatusUI();
    }

    private void updateConnectStatusUI() {
        laserInfo = Constants.currentLaserInfo;
        // When connected but the status is null or empty, neither branch runs and the badge keeps
        // its previous text and colour.
        if (isConnect && laserInfo != null && laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            //判断连接状态
            if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                connect_status_textview.setText(R.string.status_connect_run);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_red));
            } else {
                connect_status_textview.setText(R.string.status_connect_ide);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_green));
            }

        } else if (!isConnect) {
            connect_status_textview.setText(R.string.status_disconnect);
            connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_gray));
        }
    }

    private void initFileList() {
        // Emptied before the request so the new reply is not appended to the previous list.
        receiveString = "";
        // The flag is stored through PrefUtil and set back to false 30 seconds later by the
        // runnable below, whether or not a reply arrived.
        PrefUtil.getInstance().put("isgettingFiles",true);
        if (Constants.IS_WIFI) {
            // Partial data buffered by the transport is cleared before the request, so the reply
            // is parsed from its start.
            NettyClient.getInstance(mMainHandler).clearEspFileString();//删除之前数据
            NettyClient.getInstance(mMainHandler).sendMsgToServer("[ESP210]\n".getBytes(), null);
        } else {
            BLEService.getInstance(mMainHandler).clearEspFileString();//删除之前数据
            BLEService.getInstance(mMainHandler).writeData("[ESP210]\n");
        }
        //30秒后修改flag
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("initFileList", "run: put(\"isgettingFiles\", false)");
                PrefUtil.getInstance().put("isgettingFiles",false);
            }
        }, 30000);
    }

    private void dealFileList(String msgString_UTF) {
        // The whole buffer is decoded again after each chunk, so a list split over several
        // messages ends up complete once the last chunk arrives.
        receiveString = receiveString + msgString_UTF;
        datas = GcodeHelper.decodeFileListForESP(receiveString);
        Log.i("initFileList()---", "dealFileList: " + datas);
        // A new adapter replaces the old one on every chunk, so the item click listener has to be
        // attached again.
        mAdapter = new FileListAdapter(datas);
        mRecycleView.setAdapter(mAdapter);
        mAdapter.setOnItemClick(this);
    }

    private void dealMassage(String msgString_UTF) {
        // Reads the shared Constants.currentLaserInfo instead of the message text; a non-empty
        // status marks the link as connected.
        laserInfo = Constants.currentLaserInfo;
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect=true;
        }
    }

    @Override
    protected void onResume() {
        Log.i("LaserFileActivity", "onResume");
        super.onResume();
        isActive = true;
        // Reads the current link state before the badge and the file list, so both (and a click
        // right after resuming) use a fresh value.
        setSocketHandel();
        updateConnectStatusUI();/*更新连接连接状态*/
        initFileList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    public void setSocketHandel() {
        // Also sets isActive, so messages can be handled even if this is called outside onResume.
        isActive = true;
        if (Constants.IS_WIFI) {
            // Passing mMainHandler to getInstance gives the transport the current handler when it
            // reads the connection state.
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BLEService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * 初始化UI
     */
    public void initUI() {
        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);
        // The list starts empty; dealFileList swaps in an adapter holding the parsed device files.
        mList = new ArrayList<>();
        mRecycleView = findViewById(R.id.file_list_recyclerView);
        mlinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mAdapter = new FileListAdapter(mList);
        mRecycleView.setLayoutManager(mlinearLayoutManager);
        mRecycleView.setAdapter(mAdapter);
        mAdapter.setOnItemClick(this);
        connect_status_view = findViewById(R.id.connect_status_layout);
        connect_status_textview = findViewById(R.id.connect_status_textview);
        connect_status_view.setOnClickListener(this);
    }

    public void initData(List<FileInfo> list) {
        FileInfo fileInfo = new FileInfo("aaa", "100kb", "./",false);
        list.add(fileInfo);
        list.add(fileInfo);
        list.add(fileInfo);
    }

    // 进入雕刻控制页面
    private void sendCommand(String mFileName) {
        // Checks isConnect at the moment the user confirms, not when the dialog opened.
        if (!isConnect) {
            Toast.makeText(this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        } else {
            Intent preGraveControlIntent = new Intent(this, PreGraveControlActivity.class);
            // Only the file name identifies the job here; the path, width and height extras are
            // left empty or zero.
            preGraveControlIntent.putExtra("mFileName", mFileName);
            preGraveControlIntent.putExtra("path", "");
            preGraveControlIntent.putExtra("width", 0);
            preGraveControlIntent.putExtra("height", 0);
            // "from" is passed as the int 1, while onItemClick for images passes the String "1"
            // under the same key, so the receiving screen must read it with the matching getter.
            preGraveControlIntent.putExtra("from", 1);
            startActivity(preGraveControlIntent);
        }
    }

    //点击图片进入滤镜界面
    @Override
    public void onItemClick(View view, String mString, int position) {
        // Only clicks on the tv_image view open FilterActivity; clicks on other views in the item
        // are ignored here.
        if (view.getId() == R.id.tv_image) {
            Intent mImageIntent = new Intent(this, FilterActivity.class);
            mImageIntent.putExtra("from", "1");
            mImageIntent.putExtra("path", mString);
            startActivity(mImageIntent);
        }
    }

    /**
     * 点击文件弹出确认雕刻对话框
     */
    @Override
    public void onItemClick(View view, FileInfo fileInfo, int position) {
        Log.i("onItemClick:", "---"+position+fileInfo.getFileName()+view.getId());
        // Each click creates a new dialog and overwrites normalDialog, which the busy and badge
        // dialogs also use to check whether one is already showing.
        normalDialog = ToolUtil.openDialog(this);
        normalDialog.setTitle(getResources().getString(R.string.confirm_grave)+fileInfo.getFileName()+"?");
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));
        //窗口的宽和高
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Same sizing as the busy dialog: 90% of screen width by 40% of height.
        int width = (int) (size.x * 0.9f);
        int height=(int) (size.y*0.4f);
        normalDialog.setSize(width,height);
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
                Toast.makeText(LaserFileActivity.this, getResources().getString(R.string.dlg_title), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void Other() {
                normalDialog.dismiss();
            }
        });
        normalDialog.show();
    }

    @Override
    public void onItemClick(View view, PrinterFiles data, int position) {
        // This overload handles the PrinterFiles items that dealFileList puts in the adapter;
        // confirming passes the file name to sendCommand.
        Log.i("onItemClick:", "---"+position+data.getFileName()+view.getId());
        //show dialog to select
        normalDialog = ToolUtil.openDialog(this);
        normalDialog.setTitle(getResources().getString(R.string.confirm_grave)+data.getFileName()+"?");
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));
        //窗口的宽和高
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = (int) (size.x * 0.9f);
        int height=(int) (size.y*0.4f);
        normalDialog.setSize(width,height);
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
            }
            @Override
            public void Other() {
                normalDialog.dismiss();
                // sendCommand shows a toast and stays on this screen if the link has dropped since
                // the list was loaded.
                sendCommand(data.getFileName()); //to file graving
            }
        });
        normalDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.connect_status_layout://点击状态弹出提示框
                // laserInfo holds the value read at the last badge update or device-info message;
                // when connected with no status, or with any status other than PRINTING or PAUSE,
                // the click does nothing.
                if (isConnect) {
                    if (laserInfo != null && laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
                        if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                            // No second dialog is opened while one is still visible.
                            if (normalDialog==null || !normalDialog.isShowing()) {
                                normalDialog=ToolUtil.openDialog(this);
                                normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                                normalDialog.setCancelText(getResources().getString(R.string.cancel));
                                normalDialog.setOtherText(getResources().getString(R.string.confirm));
                                //窗口的宽和高
                                Point size = new Point();
                                getWindowManager().getDefaultDisplay().getSize(size);
                                int width = (int) (size.x * 0.9f);
                                int height=(int) (size.y*0.4f);
                                normalDialog.setSize(width,height);
                                normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                                    @Override
                                    public void Cancel() {
                                        normalDialog.dismiss();
                                    }
                                    @Override
                                    public void Other() {
                                        normalDialog.dismiss();
                                        Intent detailInfoIntent = new Intent(LaserFileActivity.this, PrintingActivity.class);
                                        startActivity(detailInfoIntent);
                                    }
                                });
                                normalDialog.show();
                            }
                        }
                    }
                } else {
                    // When disconnected, the badge leads to ConnectActivity so a link can be set
                    // up.
                    Intent detailInfoIntent = new Intent(LaserFileActivity.this, ConnectActivity.class);
                    startActivity(detailInfoIntent);
                }
                break;
        }
    }
}

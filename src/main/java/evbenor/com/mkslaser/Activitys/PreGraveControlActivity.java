/*
 * Drives a laser engraver from its positioning screen, over either a Wi-Fi socket or a Bluetooth
 * link chosen by Constants.IS_WIFI. It handles jog moves, homing, low-power framing of the job
 * area, and starting an engraving of a named file from a chosen origin. Link messages reach
 * mMainHandler, which tracks connection state and passes machine replies to dealMassage while the
 * screen is active. For a file already on the device, an action clicked while the four bound
 * fields are all zero first asks the device for bounds, and dealMassage runs it when the reply
 * arrives. A shared preference flag, isclosingLight, is set by each framing run and, while
 * connected, blocks clicks and printing.
 */
package evbenor.com.mkslaser.Activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BLEService;
import evbenor.com.mkslaser.Utils.CheckBoxUtil;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;

import okhttp3.Call;

/***
 * 雕刻图像界面
 */
public class PreGraveControlActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static and handed to NettyClient and BLEService through getInstance; a new handler replaces
     * it on each onCreate.
     */
    public static Handler mMainHandler;
    /**
     * Link state: read from the link in setSocketHandel, changed by handler messages, and forced
     * true wherever a non-empty machine status is seen.
     */
    private boolean isConnect = false;
    private View re_back_btn;
    private View connect_status_view;
    private TextView connect_status_textview;

    /**
     * Makes the three speed boxes behave as radio buttons: all are cleared, the clicked one is
     * checked, and the checked box's value is read back into controlTag, which sendCommand maps to
     * a feed rate.
     */
    @OnClick({R.id.control_slow, R.id.control_mid, R.id.control_fast})
    void changeSpeedRadios(CheckBox checkBox) {
        CheckBoxUtil.unCheck(speedRadios);
        checkBox.setChecked(true);
        controlTag = CheckBoxUtil.getOne(speedRadios);
    }


    /**
     * Same radio behaviour for the three step boxes; disTag is mapped to a jog distance in
     * sendCommand.
     */
    @OnClick({R.id.control_s, R.id.control_m, R.id.control_l})
    void changeDisRadios(CheckBox checkBox) {
        CheckBoxUtil.unCheck(disRadios);
        checkBox.setChecked(true);
        disTag = CheckBoxUtil.getOne(disRadios);
    }

    @BindViews({R.id.control_slow, R.id.control_mid, R.id.control_fast})
    List<CheckBox> speedRadios;
    @BindViews({R.id.control_s, R.id.control_m, R.id.control_l})
    List<CheckBox> disRadios;
    /**
     * Both default to "1", the middle choice: a feed of 1000 and a step of 10 in sendCommand.
     */
    private String controlTag = "1";
    private String disTag = "1";

    @BindView(R.id.x_add)
    View x_add_btn;
    @BindView(R.id.y_add)
    View y_add_btn;
    @BindView(R.id.x_sub)
    View x_sub_btn;
    @BindView(R.id.y_sub)
    View y_sub_btn;
    @BindView(R.id.control_s_text)
    TextView control_s_view;
    @BindView(R.id.control_x)
    TextView control_x_view;
    @BindView(R.id.control_y)
    TextView control_y_view;
    @BindView(R.id.control_home)
    View control_home_btn;
    @BindView(R.id.irib_home)
    View irib_home_btn;
    @BindView(R.id.control_local)
    View control_local_btn;
    @BindView(R.id.control_lighton)
    View control_lighton_btn;
    @BindView(R.id.control_lightoff)
    View control_lightoff_btn;
    @BindView(R.id.control_start)
    View control_start_view;
    @BindView(R.id.control_filename_text)
    TextView control_filename_text_view;
    /**
     * True from setSocketHandel until onPause; handler replies reach dealMassage or the finish
     * dialog only while it holds.
     */
    private boolean isActive = false;
    /**
     * File name on the device, used for the engraving command, the bounds request and the download
     * URL.
     */
    private String mFileName = "";
    /**
     * Image size after the division by ten in onCreate; used as the frame and centre extents when
     * no file bounds apply.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Image path from the intent, passed on to PrintingActivity.
     */
    private String img_path;
    /**
     * Download states for the progress dialog, kept in statusTag; the dialog buttons act on them.
     */
    private static final int TAG_INIT = 0;
    private static final int TAG_DOWNLOADING = 1;
    private static final int TAG_FAIL = 2;
    private static final int TAG_SUCCESS = 3;


    private int statusTag;
    /**
     * The action waiting for a bounds reply; dealMassage switches on it once the bounds are
     * parsed.
     */
    private int optTag;
    private static final int TAG_center = 0;//判断是哪个操作
    private static final int TAG_curPrint = 1;
    private static final int TAG_frame = 2;
    private static final int TAG_leftPrint = 3;
    /**
     * Set when the user cancels a download, so the error callback of the cancelled request does
     * not show the failure title.
     */
    private boolean isCancel = false;
    /**
     * One dialog slot shared by the finish, job-running and stop prompts; most prompts build a new
     * one only when none is showing, while showFinish dismisses the old one first.
     */
    private NormalDialog normalDialog;
    /**
     * Framework spinner shown while a bounds request is pending.
     */
    private ProgressDialog loadingDialog;
    /**
     * App progress dialog used only for the file download.
     */
    private evbenor.com.mkslaser.views.ProgressDialog progressDialog;
    /**
     * Copy of Constants.currentLaserInfo, re-read at the start of each handler that checks machine
     * status.
     */
    private LaserInfo laserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pregrave_control);
        //获取intent传来的值
        Intent intent = getIntent();
        // Missing extras give a null name and path and zero sizes.
        mFileName = intent.getStringExtra("mFileName");
        img_path = intent.getStringExtra("path");
        mWidth = intent.getIntExtra("width", 0);
        mHeight = intent.getIntExtra("height", 0);
        int from = intent.getIntExtra("from", 0);
        // Integer division by ten, so a width extra of 1205 becomes 120.
        mWidth = mWidth / 10;
        mHeight = mHeight / 10;
        // A from value of 1 marks a file already on the device, so framing and printing use the
        // file's bounds instead of the image size.
        if (from == 1) {
            isReadFile = true;
        } else {
            isReadFile = false;
        }
        ButterKnife.bind(this);
        // Marks the screen active and reads the current link state before the widgets are filled
        // in.
        setSocketHandel();
        initWidget();
        initWidgetListener();
        // Created in onCreate on the main thread, so its messages run on the UI thread and can
        // update views directly.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // SOCKET_CONNECT marks the link down, as does SOCKET_CONNECT_FAIL.
                    case Constants.SOCKET_CONNECT:
                        isConnect = false;
                        break;
                    case Constants.SOCKET_RECEIVE:
                        // A received line containing "print finish" in any letter case opens the
                        // finish dialog, but only while this screen is active.
                        if (msg.obj.toString().toLowerCase().contains("print finish") && isActive) {
                            showFinish();
                        }
                        break;
                    // Messages with code 5 hand their text to dealMassage, again only while the
                    // screen is active.
                    case 5:
                        if (isActive) {
                            dealMassage(msg.obj.toString());
                        }
                        break;
                    case Constants.SOCKET_CONNECT_SUCCESS:
                        isConnect = true;
                        break;
                    case Constants.SOCKET_CONNECT_FAIL:
                        isConnect = false;
                        break;

                }
                // Every message, whatever its code, refreshes the status badge afterwards.
                updateConnectStatusUI();
            }
        };
        updateConnectStatusUI();
    }

    /***
     *  更新连接状态
     */
    private void updateConnectStatusUI() {
        // When connected but the machine status is null or empty, the badge keeps whatever it
        // showed before.
        laserInfo = Constants.currentLaserInfo;
        if (isConnect) {
            if (laserInfo != null && laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
                // Red badge for a job that is printing or paused, green for any other reported
                // status, grey when disconnected.
                if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                    connect_status_textview.setText(R.string.status_connect_run);
                    connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_red));
                } else {
                    connect_status_textview.setText(R.string.status_connect_ide);
                    connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_green));
                }
            }
        } else {
            connect_status_textview.setText(R.string.status_disconnect);
            connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_gray));
        }
    }

    /***
     * 界面显示的是否获取连接引用
     */
    @Override
    protected void onResume() {
        Log.i("ControlActivity", "onResume");
        super.onResume();
        setSocketHandel();
        updateConnectStatusUI();
        // Turns the laser on at S20 and sets a feed of 1000; isShowToast is cleared first so the
        // "ok" replies to these lines raise no success toast.
        if (isConnect) {
            isShowToast = false;
            NettyClient.getInstance(mMainHandler).sendMsgToServer("M3 S20\n".getBytes(), null);
            NettyClient.getInstance(mMainHandler).sendMsgToServer("G1 F1000\n".getBytes(), null);
        }


    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing isActive stops replies reaching dealMassage while hidden; zeroing the bounds
        // makes the next file action ask the device for bounds again.
        isActive = false;
        maxX = 0;
        maxY = 0;
        minX = 0;
        minY = 0;
        // M5 turns the laser off, sent only when the machine reports a status other than PRINTING
        // or PAUSE, so a running job is not touched.
        if (isConnect) {
            if (laserInfo != null && laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
                if (!laserInfo.getStatus().equals("PRINTING") && !laserInfo.getStatus().equals("PAUSE")) {
                    NettyClient.getInstance(mMainHandler).sendMsgToServer("M5\n".getBytes(), null);
                }
            }
        }
    }

    /**
     * Called from onCreate and onResume; whichever link Constants.IS_WIFI selects reports whether
     * it is connected.
     */
    public void setSocketHandel() {
        isActive = true;
        if (Constants.IS_WIFI) {
            // getInstance receives the handler, so the link instance is given this screen's
            // handler on each call.
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BLEService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * Replaces any open dialog with a finish notice; both of its buttons only dismiss it.
     */
    public void showFinish() {
        if (normalDialog != null && normalDialog.isShowing()) {
            normalDialog.dismiss();
        }
        normalDialog = ToolUtil.openDialog(this);
        normalDialog.setTitle(getResources().getString(R.string.confirm_finish));
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // Dialog size is 90% of the screen width and 40% of its height, e.g. 972 by 768 on a 1080
        // by 1920 display.
        int width = (int) (point.x * 0.9f);
        int height = (int) (point.y * 0.4f);
        normalDialog.setSize(width, height);
        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
            }

            @Override
            public void Other() {
                normalDialog.dismiss();

            }
        });
        normalDialog.show();
    }

    /**
     * Job bounds, parsed from a bounds reply in dealMassage or from file text in dealFileResponse;
     * all four at zero means the bounds are not yet known when onClick handles a file action.
     */
    float maxX = 0;
    float maxY = 0;
    float minX = 0;
    float minY = 0;

    private void dealMassage(String str) {
        // Expects Constants.currentLaserInfo to be set; each reply refreshes the X, Y and power
        // readouts from it, skipping any null field.
        laserInfo = Constants.currentLaserInfo;
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;
        }
        if (laserInfo.getxPos() != null) {
            control_x_view.setText(laserInfo.getxPos());
        }
        if (laserInfo.getyPos() != null) {
            control_y_view.setText(laserInfo.getyPos());
        }
        if (laserInfo.getPower() != null) {
            control_s_view.setText(laserInfo.getPower());
        }

        // A reply containing "ok" raises a success toast only when isShowToast is set; jog clicks
        // set it, while framing and onResume clear it.
        if (str.contains("ok")) {
            if (isShowToast) {
                Toast.makeText(PreGraveControlActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
            }
        }

        // For an error reply whose text does not contain error:9, shows the text, closes the
        // loading dialog and restarts the status polling that a bounds request paused.
        if (str.toLowerCase().contains("error:")) {
            if (!str.toLowerCase().contains("error:9")) {
                Toast.makeText(this, getString(R.string.machineError) + str, Toast.LENGTH_SHORT).show();
                closeLoadingDialog();
                // setGetStatus(true) comes before getStatusThead, the same order used wherever
                // polling is resumed.
                NettyClient.getInstance(mMainHandler).setGetStatus(true);
                NettyClient.getInstance(mMainHandler).getStatusThead();
            }
        }

        // While the machine reports PRINTING or PAUSE, a dialog offers to open PrintingActivity; a
        // new one is built only if none is showing, so repeated replies do not stack dialogs.
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;
            if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                if (normalDialog == null || !normalDialog.isShowing()) {
                    normalDialog = ToolUtil.openDialog(this);
                    normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                    normalDialog.setCancelText(getResources().getString(R.string.cancel));
                    normalDialog.setOtherText(getResources().getString(R.string.confirm));
                    Point point = new Point();
                    getWindowManager().getDefaultDisplay().getSize(point);
                    int width = (int) (point.x * 0.9f);
                    int height = (int) (point.y * 0.4f);
                    normalDialog.setSize(width, height);
                    normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                        @Override
                        public void Cancel() {
                            normalDialog.dismiss();
                        }

                        @Override
                        public void Other() {
                            normalDialog.dismiss();
                            // Status is read again at confirm time, so the printing screen opens
                            // only if the job is still printing or paused.
                            if (isConnect) {
                                laserInfo = Constants.currentLaserInfo;
                                if (laserInfo != null && laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
                                    if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                                        Intent intent = new Intent(PreGraveControlActivity.this, PrintingActivity.class);
                                        intent.putExtra("path", img_path);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    });
                    normalDialog.show();
                }
            }
        }

        // Bounds reply: the first seven characters are dropped, parentheses removed, and the rest
        // split on commas into minX, minY, maxX, maxY. For a string such as "bounds:(10,5,70,45)"
        // the fields become 10, 5, 70 and 45.
        if (str.toLowerCase().contains("bounds")) {
            String body = str.substring(7).replace("(", "").replace(")", "");
            String[] bounds = body.split(",");
            // With fewer than four fields the bounds stay as they were and no pending action runs,
            // but the loading dialog still closes and polling resumes below.
            if (bounds.length > 3) {
                // An empty field counts as 0, so "bounds:(,5,70,45)" gives minX 0.
                String min_x = bounds[0].isEmpty() ? "0" : bounds[0];
                String min_y = bounds[1].isEmpty() ? "0" : bounds[1];
                String max_x = bounds[2].isEmpty() ? "0" : bounds[2];
                String max_y = bounds[3].isEmpty() ? "0" : bounds[3];

                minX = Float.parseFloat(min_x);
                minY = Float.parseFloat(min_y);
                maxX = Float.parseFloat(max_x);
                maxY = Float.parseFloat(max_y);

                // Cleared before the pending action runs, because each framing method returns
                // early while the flag is true.
                PrefUtil.getInstance().put("isclosingLight", false);
                // Runs the action onClick deferred: centre point, print from the bounds centre,
                // frame, or print from the minimum corner of the bounds.
                switch (optTag) {
                    case TAG_center:
                        toFrameCenterPointFile();
                        break;
                    case TAG_curPrint:
                        toPrint(2);
                        break;
                    case TAG_frame:
                        toFrameFile();
                        break;
                    case TAG_leftPrint:
                        toPrint(3);
                        break;
                }
            }

            Log.i("msg--", "bounds------------" + body);
            closeLoadingDialog();
            // Restarts the status polling that onClick switched off before sending the bounds
            // request.
            NettyClient.getInstance(mMainHandler).setGetStatus(true);
            NettyClient.getInstance(mMainHandler).getStatusThead();
        }

    }


    /**
     * Every view here routes to onClick, which checks framing and job state before acting.
     */
    private void initWidgetListener() {
        re_back_btn.setOnClickListener(this);
        x_add_btn.setOnClickListener(this);
        y_add_btn.setOnClickListener(this);
        x_sub_btn.setOnClickListener(this);
        y_sub_btn.setOnClickListener(this);

        irib_home_btn.setOnClickListener(this);
        control_home_btn.setOnClickListener(this);
        control_local_btn.setOnClickListener(this);
        control_lighton_btn.setOnClickListener(this);
        control_lightoff_btn.setOnClickListener(this);
        connect_status_view.setOnClickListener(this);
        control_start_view.setOnClickListener(this);
    }


    /**
     * Must run after ButterKnife.bind because it reads bound views; it also finds the unbound
     * views and prepares the download progress dialog.
     */
    private void initWidget() {
        re_back_btn = findViewById(R.id.re_back_btn);
        // Checks the boxes matching the default tags, so the UI starts in step with controlTag and
        // disTag.
        CheckBoxUtil.checkOne(speedRadios, controlTag);
        CheckBoxUtil.checkOne(disRadios, disTag);
        connect_status_view = findViewById(R.id.connect_status_layout);
        connect_status_textview = findViewById(R.id.connect_status_textview);
        control_filename_text_view.setText(mFileName);
        //进度弹框初始化
        statusTag = TAG_INIT;
        // The download dialog is built once here and reused by each getFile call.
        progressDialog = ToolUtil.openProgressDialog(this);
        progressDialog.setCancelText(getResources().getString(R.string.cancel));
        progressDialog.setOtherText(getResources().getString(R.string.confirm));
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = (int) (point.x * 0.9f);
        int height = (int) (point.y * 0.4f);
        progressDialog.setSize(width, height);
        progressDialog.setTwoClickListener(new evbenor.com.mkslaser.views.ProgressDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                // Either button resumes status polling, pairing with getFile switching it off.
                NettyClient.getInstance(mMainHandler).setGetStatus(true);
                NettyClient.getInstance(mMainHandler).getStatusThead();
                // Cancel during a download hides both buttons and cancels every request tagged
                // with this activity; isCancel keeps onError from showing the failure title.
                if (statusTag == TAG_DOWNLOADING) {
                    Log.i("Cancel---", statusTag + "");
                    isCancel = true;
                    progressDialog.setCancelBtnVisible(View.GONE);
                    progressDialog.setOtherBtnVisible(View.GONE);
                    OkHttpUtils.getInstance().cancelTag(PreGraveControlActivity.this);
                }
                progressDialog.dismiss();

            }

            @Override
            public void Other() {
                NettyClient.getInstance(mMainHandler).setGetStatus(true);
                NettyClient.getInstance(mMainHandler).getStatusThead();
                Log.i("Other---", statusTag + "---" + TAG_SUCCESS);
                // Success and failure only log here; both end by closing the dialog.
                if (statusTag == TAG_SUCCESS) {
                    Log.i("TAG_SUCCESS---", "-----");
                } else if (statusTag == TAG_FAIL) {
                    Log.i("TAG_FAIL---", "-----");
                }
                progressDialog.dismiss();

            }
        });
    }

    /**
     * Whether an "ok" reply raises a toast; set per action in onClick and cleared by actions that
     * send several lines.
     */
    private boolean isShowToast = true;

    /**
     * 发送指令 单步移动
     */
    private void sendCommand(String str) {
        // Jog commands need a link; without one nothing is built or sent.
        if (!isConnect) {
            Toast.makeText(PreGraveControlActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
            return;
        }
        CommandSetInfo commandSetInfo = new CommandSetInfo();
        commandSetInfo.setOption(str);
        // controlTag picks the feed: "0" gives 500, "1" 1000, "2" 2000, and any other value keeps
        // 1000.
        String speed = "1000";
        switch (controlTag) {
            case "0":
                speed = "500";
                break;
            case "1":
                speed = "1000";
                break;
            case "2":
                speed = "2000";
                break;
        }
        // disTag becomes an index and then a step: "0" gives 1, "1" gives 10, "2" gives 50, and
        // any other tag falls to -1 and a step of 10. For example, disTag "2" with controlTag "0"
        // sends a step of 50 at a feed of 500.
        int ints = 0;
        switch (disTag) {
            case "0":
                ints = 0;
                break;
            case "1":
                ints = 1;
                break;
            case "2":
                ints = 2;
                break;
            default:
                ints = -1;
                break;
        }
        String distance = "1";
        switch (ints) {
            case 0:
                distance = "1";
                break;
            case 1:
                distance = "10";
                break;
            case 2:
                distance = "50";
                break;
            default:
                distance = "10";
                break;
        }

        commandSetInfo.setSpeed(speed);
        commandSetInfo.setDistance(distance);

        // An empty command from engraveUtils means nothing is sent.
        String commamd = engraveUtils.string2Command(commandSetInfo);
        if (!commamd.equals("")) {
            if (Constants.IS_WIFI) {
                NettyClient.getInstance(mMainHandler).sendMsgToServer(commamd.getBytes(), null);
            } else {
                BLEService.getInstance(mMainHandler).writeData(commamd);
            }

        }
    }


    /**
     * 发送指令 字符串
     */
    private void sendStringCommand(String str) {
        // Sends the text unchanged over the active link; callers add the trailing newline.
        if (Constants.IS_WIFI) {
            NettyClient.getInstance(mMainHandler).sendMsgToServer(str.getBytes(), null);
        } else {
            BLEService.getInstance(mMainHandler).writeData(str);
        }
    }


    /**
     * Status polls counted for framing, on the link in use.
     */
    private void statusTheadIsclosingLight(int n) {
        if (Constants.IS_WIFI) {
            NettyClient.getInstance(mMainHandler).getStatusTheadIsclosingLight(n);
        } else {
            BLEService.getInstance(mMainHandler).getStatusTheadIsclosingLight(n);
        }
    }

    /**
     * 画框
     */
    public void toFrame() {

        // Traces the image rectangle from the origin at low power: laser off, laser on at S20,
        // then absolute jogs at F3000 through (0,0), (mWidth,0), (mWidth,mHeight), (0,mHeight) and
        // back to (0,0).
        if (isConnect) {
            // While a framing run holds the flag, a new one is refused with a framing toast.
            if (PrefUtil.getInstance().get("isclosingLight", false)) {
                Toast.makeText(PreGraveControlActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
                return;
            }
            isShowToast = false;
            Toast.makeText(PreGraveControlActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
            // Set before the first line is sent, so clicks stay blocked for the whole run.
            PrefUtil.getInstance().put("isclosingLight", true);
            sendStringCommand("M5\n");
            sendStringCommand("M3 S20\n");
            sendStringCommand("$J=G90 X0 Y0 F3000\n");
            sendStringCommand("$J=G90 X" + mWidth + " F3000\n");
            sendStringCommand("$J=G90 Y" + mHeight + " F3000\n");
            sendStringCommand("$J=G90 X0 F3000\n");
            sendStringCommand("$J=G90 X0 Y0 F3000\n");
            // Time estimate in seconds is the perimeter divided by 50. With mWidth 120 and mHeight
            // 80, times = 400 / 50 = 8; status is polled (8 + 2) * 2 = 20 times, and M5 is sent
            // after 9000 ms.
            int times = (mWidth + mHeight) * 2 / 50;
            Log.i("times--", "toFrame: " + times);
            statusTheadIsclosingLight((times + 2) * 2);
            // The delayed M5 turns the laser off once the estimated time has passed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStringCommand("M5\n");
                }
            }, (times + 1) * 1000);
        } else {
            Toast.makeText(PreGraveControlActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 画中心点
     */
    public void toFrameCenterPoint() {

        // Turns the laser on at S20, jogs to the origin and then to the image centre, leaving the
        // beam on the centre until the delayed M5.
        if (isConnect) {
            if (PrefUtil.getInstance().get("isclosingLight", false)) {
                Toast.makeText(PreGraveControlActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
                return;
            }
            isShowToast = false;
            Toast.makeText(PreGraveControlActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
            PrefUtil.getInstance().put("isclosingLight", true);
            sendStringCommand("M3 S20\n");
            sendStringCommand("$J=G90 X0 Y0 F3000\n");
            sendStringCommand("$J=G90 X" + (mWidth / 2) + " Y" + (mHeight / 2) + " F3000\n");
            // Integer maths runs left to right, so mWidth / 2 * mWidth / 2 is (mWidth / 2 *
            // mWidth) / 2. For 120 by 80 that gives 3600 + 1600, len = 72, times = 144 / 50 = 2, 8
            // polls and M5 after 3000 ms.
            int len = (int) Math.sqrt((mWidth / 2 * mWidth / 2) + (mHeight / 2 * mHeight / 2));
            int times = len * 2 / 50;
            Log.i("len--", "toFrameCenterPoint: " + len);
            Log.i("times--", "toFrameCenterPoint: " + times);
            statusTheadIsclosingLight((times + 2) * 2);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStringCommand("M5\n");
                }
            }, (times + 1) * 1000);
        } else {
            Toast.makeText(PreGraveControlActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 画当前点的框
     */
    public void toFrameFile() {

        // Same rectangle as toFrame, but over the file bounds, so it starts at minX, minY instead
        // of the origin; floats are printed with a decimal part, e.g. X70.0.
        if (isConnect) {
            if (PrefUtil.getInstance().get("isclosingLight", false)) {
                Toast.makeText(PreGraveControlActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
                return;
            }
            isShowToast = false;
            Toast.makeText(PreGraveControlActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
            PrefUtil.getInstance().put("isclosingLight", true);
            sendStringCommand("M03 S20\n");
            sendStringCommand("$J=G90 X" + minX + "Y" + minY + " F3000\n");
            sendStringCommand("$J=G90 X" + maxX + " F3000\n");
            sendStringCommand("$J=G90 Y" + maxY + " F3000\n");
            sendStringCommand("$J=G90 X" + minX + " F3000\n");
            sendStringCommand("$J=G90 X" + minX + "Y" + minY + " F3000\n");
            // Bounds 10..70 by 5..45 give (60 + 40) * 2 / 50 = 4, so 12 polls and M5 after 5000
            // ms; the cast truncates the float result.
            int times = (int) ((maxX - minX + (maxY - minY)) * 2 / 50);
            Log.i("times--", "toFrameFile: " + times);
            statusTheadIsclosingLight((times + 2) * 2);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStringCommand("M5\n");
                }
            }, (times + 1) * 1000);
        } else {
            Toast.makeText(PreGraveControlActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 画中心点的框
     */
    public void toFrameCenterPointFile() {

        if (isConnect) {
            if (PrefUtil.getInstance().get("isclosingLight", false)) {
                Toast.makeText(PreGraveControlActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
                return;
            }
            // The width and height are the extent of the bounds. The centre move below goes to
            // minX and minY plus half of that extent.
            float width = maxX - minX;
            float height = maxY - minY;
            isShowToast = false;
            Toast.makeText(PreGraveControlActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
            PrefUtil.getInstance().put("isclosingLight", true);
            sendStringCommand("M03 S20\n");
            sendStringCommand("$J=G90 X" + minX + "Y" + minY + " F3000\n");
            sendStringCommand("$J=G90 X" + (minX + width / 2) + " Y" + (minY + height / 2) + " F3000\n");
            // For a 60 by 40 extent, len = sqrt(900 + 400) = 36, times = 72 / 50 = 1, giving 6
            // polls and M5 after 2000 ms.
            int len = (int) Math.sqrt(width / 2 * width / 2 + height / 2 * height / 2);
            int times = len * 2 / 50;
            Log.i("len--", "toFrameCenterPoint: " + len);
            Log.i("times--", "toFrameCenterPoint: " + times);
            statusTheadIsclosingLight((times + 2) * 2);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStringCommand("M5\n");
                }
            }, (times + 1) * 1000);
        } else {
            Toast.makeText(PreGraveControlActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @desc 开始打印
     */

    public void toPrint(int type) {
        // Refused with deviceBusy while a framing run holds the flag or the status is anything but
        // IDLE; expects laserInfo to hold a non-null status.
        if (isConnect) {
            if (!PrefUtil.getInstance().get("isclosingLight", false)) {

                if (laserInfo.getStatus().equals("IDLE")) {
                    CommandSetInfo commandSetInfo = new CommandSetInfo();
                    commandSetInfo.setOption("checkAndEngraving");
                    commandSetInfo.setPrintFileName(mFileName);
                    String commamd = engraveUtils.string2Command(commandSetInfo);
                    if (!commamd.equals("")) {
                        // On either link the G92 line of the type sets the origin, then the
                        // engraving command starts the file.
                        if (type == 0) {//中心点打印
                            // G92 declares the current head position to be the image centre, so
                            // the job is placed centred on where the head stands; for 120 by 80
                            // this sends "G92 X60 Y40".
                            sendStringCommand("G92 X" + mWidth / 2 + " Y" + mHeight / 2 + "\n");
                        } else if (type == 1) {//当前点打印
                            // Makes the current head position the origin, so the job starts from
                            // where the head stands.
                            sendStringCommand("G92 X0 Y0\n");
                        } else if (type == 2) {//获取当前点打印
                            // Floats are concatenated, so the result reads like "G92 X15.0
                            // Y20.0": the centre of the file's bounds.
                            sendStringCommand("G92 X" + (minX + (maxX - minX) / 2) + " Y" + (minY + (maxY - minY) / 2) + "\n");
                        } else if (type == 3) {//获取左下角点打印
                            // Makes the current head position the minimum corner of the file
                            // bounds.
                            sendStringCommand("G92 X" + minX + " Y" + minY + "\n");
                        }
                        sendStringCommand(commamd);
                    }
                } else {
                    Toast.makeText(PreGraveControlActivity.this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(PreGraveControlActivity.this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(PreGraveControlActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * @desc 从SD中下载文件内容
     */

    private boolean isReadFile = false;

    /**
     * Shows the progress dialog in its downloading state with only Cancel, pauses status polling,
     * and fetches the file text over HTTP from the device's SD path.
     */
    public void getFile() {
        progressDialog.show();
        progressDialog.setTitle(getResources().getString(R.string.downloading));
        progressDialog.setProgressBarVisible(View.GONE);
        progressDialog.setCancelBtnVisible(View.VISIBLE);
        progressDialog.setOtherBtnVisible(View.GONE);
        progressDialog.setProgressBar(0);
        statusTag = TAG_DOWNLOADING;

        NettyClient.getInstance(mMainHandler).setGetStatus(false);
        // The host is taken from NettyClient whichever link is selected.
        String url = "http://" + NettyClient.getInstance(mMainHandler).getHost() + "/SD//" + mFileName;
        OkHttpUtils.getInstance();
        // Tagging the request with this activity lets the Cancel button abort it through
        // cancelTag.
        OkHttpUtils
                .get()
                .url(url)
                .tag(PreGraveControlActivity.this)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                        Log.e("inProgress---", progress + "---" + total);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A cancelled request still ends here and is marked TAG_FAIL, but the
                        // dialog keeps its hidden buttons and downloading title.
                        if (!isCancel) {
                            progressDialog.setTitle(getResources().getString(R.string.downloadError));
                            progressDialog.setCancelBtnVisible(View.GONE);
                            progressDialog.setOtherBtnVisible(View.VISIBLE);
                        }
                        statusTag = TAG_FAIL;
                        Log.e("getFile--onError---", e.toString() + "");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        // Marks success, switches the dialog to a single confirm button, then
                        // parses the text for bounds.
                        statusTag = TAG_SUCCESS;
                        progressDialog.setTitle(getResources().getString(R.string.downloadSuccess));
                        progressDialog.setCancelBtnVisible(View.GONE);
                        progressDialog.setOtherBtnVisible(View.VISIBLE);
                        dealFileResponse(response);
                        Log.e("getFile--onResponse---", "----------0k");
                    }
                });
    }

    /***
     * 处理获取的文件内容
     */

    public void dealFileResponse(String responseStr) {
        // Marks the file as read and derives bounds from the text in one of two ways, chosen by
        // whether the text names a bounds header.
        isReadFile = true;
        String[] files = responseStr.split("\n");
        // A lower-cased line with both "bounds" and "to" is cut at its first and last x and y. For
        // "; bounds: x10 y5 to x70 y45" this yields 10, 5, 70 and 45, since parseFloat ignores the
        // spaces around each number; a later match overwrites an earlier one.
        if (responseStr.contains("LightBurn") || responseStr.contains("Bounds")) {
            for (int i = 0; i < files.length; i++) {
                String str = files[i].toLowerCase();
                if (str.contains("bounds") && str.contains("to")) {
                    int x_start = str.indexOf("x");
                    int x_end = str.lastIndexOf("x");
                    int y_start = str.indexOf("y");
                    int y_end = str.lastIndexOf("y");
                    String min_x = str.substring(x_start + 1, y_start);
                    String max_x = str.substring(x_end + 1, y_end);
                    String min_y = str.substring(y_start + 1, str.indexOf("to"));
                    String max_y = str.substring(y_end + 1, str.length());
                    minX = Float.parseFloat(min_x);
                    maxX = Float.parseFloat(max_x);
                    minY = Float.parseFloat(min_y);
                    maxY = Float.parseFloat(max_y);
                }
            }
        } else {
            // Otherwise, every line without a semicolon that has an x or y widens the bounds with
            // the number after its first x or y. The number is cut at a space, an f or s, or the
            // other axis letter. The bounds grow from their current values, so starting from zero
            // they always include 0.
            for (int i = 0; i < files.length; i++) {
                String str = files[i].toLowerCase();
                if (str.indexOf(";") == -1) {
                    if (str.indexOf("x") != -1) {
                        // For "g1 x12.5 y-3 s500" this gives 12.5, and the y branch below gives
                        // -3, so maxX becomes 12.5 and minY -3.
                        String max_x = str.split("x")[1].split(" ")[0];
                        max_x = max_x.split("f")[0];
                        max_x = max_x.split("s")[0];
                        max_x = max_x.split("y")[0];
                        float max_x_flaot = Float.parseFloat(max_x);
                        if (max_x_flaot < minX) {
                            minX = max_x_flaot;

                        }
                        if (max_x_flaot > maxX) {
                            maxX = max_x_flaot;
                        }
                    }
                    if (str.indexOf("y") != -1) {
                        String max_y = str.split("y")[1].split(" ")[0];
                        max_y = max_y.split("f")[0];
                        max_y = max_y.split("s")[0];
                        max_y = max_y.split("x")[0];
                        float max_y_flaot = Float.parseFloat(max_y);
                        if (max_y_flaot < minY) {
                            minY = max_y_flaot;

                        }
                        if (max_y_flaot > maxY) {
                            maxY = max_y_flaot;
                        }
                    }

                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Status is re-read on each click; while connected and framing, every click, back
        // included, is refused.
        laserInfo = Constants.currentLaserInfo;
        if (isConnect && PrefUtil.getInstance().get("isclosingLight", false)) {
            Toast.makeText(PreGraveControlActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
            return;
        }
        // Except for back and the status badge, a job that is printing or paused diverts the click
        // to the stop dialog.
        if (view.getId() != R.id.re_back_btn && view.getId() != R.id.connect_status_layout) {
            if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
                isConnect = true;
                if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                    showPrintingStopDialog();
                    return;
                }
            }
        }

        // Replies toast on "ok" by default; the centre and frame cases clear this below.
        isShowToast = true;
        switch (view.getId()) {
            case R.id.x_add:
                sendCommand("x_add");
                break;
            case R.id.x_sub:
                sendCommand("x_sub");
                break;
            case R.id.y_add:
                sendCommand("y_add");
                break;
            case R.id.y_sub:
                sendCommand("y_sub");
                break;
            // $H homes the machine, sent only when connected and the status is IDLE; otherwise the
            // click does nothing.
            case R.id.irib_home:
                if (isConnect) {
                    if (laserInfo != null && laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
                        if (laserInfo.getStatus().equals("IDLE")) {
                            sendStringCommand("$H\n");
                        }
                    }
                }
                break;
            case R.id.control_home:
                isShowToast = false;
                if (isConnect) {
                    // A read file whose bounds are all zero first asks the device for them:
                    // polling is paused, a loading dialog is shown, and optTag records the centre
                    // action for dealMassage to run when the bounds reply arrives.
                    if (isReadFile && maxX == 0 && maxY == 0 && minX == 0 && minY == 0) {
                        optTag = TAG_center;
                        NettyClient.getInstance(mMainHandler).setGetStatus(false);
                        showLoadingDialog(getResources().getString(R.string.dlg_title), getResources().getString(R.string.loading));
                        sendStringCommand("[ESP801]/" + mFileName + "\n");
                    } else {
                        if (isReadFile) {
                            toFrameCenterPointFile();
                        } else {
                            toFrameCenterPoint();
                        }
                    }
                } else {
                    Toast.makeText(PreGraveControlActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.control_local:
                if (isConnect) {
                    // Print from here: the bounds centre (type 2) for a read file, or the image
                    // centre (type 0) otherwise, deferred in the same way while the bounds are
                    // unknown.
                    if (isReadFile && maxX == 0 && maxY == 0 && minX == 0 && minY == 0) {
                        optTag = TAG_curPrint;
                        showLoadingDialog(getResources().getString(R.string.dlg_title), getResources().getString(R.string.loading));
                        NettyClient.getInstance(mMainHandler).setGetStatus(false);
                        sendStringCommand("[ESP801]/" + mFileName + "\n");
                    } else {
                        if (isReadFile) {
                            toPrint(2);
                        } else {
                            toPrint(0);
                        }
                    }
                } else {
                    Toast.makeText(PreGraveControlActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.control_lighton:
                isShowToast = false;
                if (isConnect) {
                    // Frame: over the file bounds for a read file, over the image size from the
                    // origin otherwise.
                    if (isReadFile && maxX == 0 && maxY == 0 && minX == 0 && minY == 0) {
                        optTag = TAG_frame;
                        showLoadingDialog(getResources().getString(R.string.dlg_title), getResources().getString(R.string.loading));
                        NettyClient.getInstance(mMainHandler).setGetStatus(false);
                        sendStringCommand("[ESP801]/" + mFileName + "\n");
                    } else {
                        if (isReadFile) {
                            toFrameFile();
                        } else {
                            toFrame();
                        }
                    }
                } else {
                    Toast.makeText(PreGraveControlActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.control_lightoff:
                if (isConnect) {
                    // Print with the current position as the bounds' minimum corner (type 3) for a
                    // read file, or as the origin (type 1) otherwise.
                    if (isReadFile && maxX == 0 && maxY == 0 && minX == 0 && minY == 0) {
                        optTag = TAG_leftPrint;
                        showLoadingDialog(getResources().getString(R.string.dlg_title), getResources().getString(R.string.loading));
                        NettyClient.getInstance(mMainHandler).setGetStatus(false);
                        sendStringCommand("[ESP801]/" + mFileName + "\n");
                    } else {
                        if (isReadFile) {
                            toPrint(3);
                        } else {
                            toPrint(1);
                        }
                    }
                } else {
                    Toast.makeText(PreGraveControlActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.connect_status_layout:
                // When connected and a job is printing or paused, offers to open PrintingActivity;
                // when not connected, opens ConnectActivity. Connected with any other status does
                // nothing.
                if (isConnect) {
                    if (laserInfo != null && laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
                        if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                            if (normalDialog == null || !normalDialog.isShowing()) {
                                normalDialog = ToolUtil.openDialog(this);
                                normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                                normalDialog.setCancelText(getResources().getString(R.string.cancel));
                                normalDialog.setOtherText(getResources().getString(R.string.confirm));
                                Point point = new Point();
                                getWindowManager().getDefaultDisplay().getSize(point);
                                int width = (int) (point.x * 0.9f);
                                int height = (int) (point.y * 0.4f);
                                normalDialog.setSize(width, height);
                                normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                                    @Override
                                    public void Cancel() {
                                        normalDialog.dismiss();
                                    }

                                    @Override
                                    public void Other() {
                                        normalDialog.dismiss();
                                        Intent intent = new Intent(PreGraveControlActivity.this, PrintingActivity.class);
                                        intent.putExtra("path", img_path);
                                        startActivity(intent);
                                    }
                                });
                                normalDialog.show();
                            }
                        }
                    }
                } else {
                    startActivity(new Intent(this, ConnectActivity.class));
                }
                break;
            case R.id.control_start:
                // Starts the file as it is, with no G92 origin line, when the status is IDLE; any
                // other status goes to the stop dialog, which appears only for PRINTING or PAUSE.
                if (isConnect) {
                    if (!PrefUtil.getInstance().get("isclosingLight", false)) {
                        if (laserInfo.getStatus().equals("IDLE")) {
                            CommandSetInfo commandSetInfo = new CommandSetInfo();
                            commandSetInfo.setOption("checkAndEngraving");
                            commandSetInfo.setPrintFileName(mFileName);
                            String commamd = engraveUtils.string2Command(commandSetInfo);
                            if (!commamd.equals("")) {
                                if (Constants.IS_WIFI) {
                                    NettyClient.getInstance(mMainHandler).sendMsgToServer(commamd.getBytes(), null);
                                } else {
                                    BLEService.getInstance(mMainHandler).writeData(commamd);
                                }
                            }
                        } else {
                            showPrintingStopDialog();
                        }
                    } else {
                        Toast.makeText(PreGraveControlActivity.this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PreGraveControlActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Offers to stop a job that is printing or paused; it builds the dialog only if none is
     * showing, and confirm writes a single control byte over the active link.
     */
    private void showPrintingStopDialog() {
        laserInfo = Constants.currentLaserInfo;
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;
            if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                if (normalDialog == null || !normalDialog.isShowing()) {
                    normalDialog = ToolUtil.openDialog(this);
                    normalDialog.setTitle(getResources().getString(R.string.stop_dialog_tips));
                    normalDialog.setCancelText(getResources().getString(R.string.cancel));
                    normalDialog.setOtherText(getResources().getString(R.string.confirm));
                    Point point = new Point();
                    getWindowManager().getDefaultDisplay().getSize(point);
                    int width = (int) (point.x * 0.9f);
                    int height = (int) (point.y * 0.4f);
                    normalDialog.setSize(width, height);
                    normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                        @Override
                        public void Cancel() {
                            normalDialog.dismiss();
                        }

                        @Override
                        public void Other() {
                            normalDialog.dismiss();
                            // Ctrl-X soft reset stops the running job
                            if (Constants.IS_WIFI) {
                                NettyClient.getInstance(mMainHandler).sendMsgToServer("\u0018".getBytes(), null);
                            } else {
                                BLEService.getInstance(mMainHandler).writeData("\u0018");
                            }
                        }
                    });
                    normalDialog.show();
                }
            }
        }
    }

    /**
     * Creates an indeterminate, non-cancelable dialog once and reuses it; a dialog that is already
     * showing gets the new title and message.
     */
    private void showLoadingDialog(String title, String msg) {
        Log.i("---", "showloadingDialog: ");
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.show(this, title, msg, true, false);
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.setTitle(title);
                loadingDialog.setMessage(msg);
            }
        }
        loadingDialog.show();
    }

    /**
     * Does nothing when no dialog exists or it is already hidden, so it can follow any reply.
     */
    private void closeLoadingDialog() {
        Log.i("---", "closeloadingDialog: ");
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}

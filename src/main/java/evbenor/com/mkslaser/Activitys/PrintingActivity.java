/*
 * Shows a running laser engraving job and lets the user pause, resume, stop, change power and
 * speed, and set how many passes to run. Status messages arrive on the static handler, which is
 * passed to the Wi-Fi (NettyClient) or Bluetooth (BLEService) singleton chosen by
 * Constants.IS_WIFI. dealMassage reads the shared Constants.currentLaserInfo, refreshes the views,
 * and decides when to start another pass or offer to finish. User actions go through sendCommand,
 * which checks isConnect and writes to the same transport. Status messages are handled only after
 * onResume has called setSocketHandel, and onPause stops that handling again.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.IOException;
import java.io.InputStream;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.CommandSetInfo;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BLEService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.Utils.engraveUtils;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.CircularProgressView;
import evbenor.com.mkslaser.views.MyProgressBar;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.NumberPickerPopupWindow;
import evbenor.com.mkslaser.views.SeekbarItem;

/**
 * Implements the list-click interface only for the String picker callback; the FileInfo and
 * PrinterFiles overloads do nothing.
 */
public class PrintingActivity extends BaseActivity implements View.OnClickListener,OnRecyclerViewOnClickListener {

    @BindView(R.id.print_setting)
    ImageButton print_setting_btn;
    @BindView(R.id.carving_set_power)
    ImageButton carving_set_power_btn;
    @BindView(R.id.carving_set_speed)
    ImageButton carving_set_speed_btn;
    @BindView(R.id.carving_set_times)
    ImageButton carving_set_times_btn;
    @BindView(R.id.print_resume)
    ImageButton print_resume_btn;
    @BindView(R.id.print_pause)
    ImageButton print_pause_btn;
    @BindView(R.id.print_stop)
    ImageButton print_stop_btn;
    @BindView(R.id.print_progress)
    CircularProgressView print_progress_view;
    @BindView(R.id.print_progress_value)
    TextView print_progress_value_view;
    @BindView(R.id.printing_progress)
    MyProgressBar printing_progress_Bar;
    @BindView(R.id.print_f)
    TextView print_f_view;
    @BindView(R.id.print_s)
    TextView print_s_view;
    @BindView(R.id.print_times)
    TextView print_times_view;
    @BindView(R.id.seekBar_power)
    SeekbarItem seekBar_power_bar;
    @BindView(R.id.seekBar_speed)
    SeekbarItem seekBar_speed_bar;
    @BindView(R.id.print_scrollView)
    ScrollView mScrollview;
    @BindView(R.id.print_name)
    TextView print_name_view;
    @BindView(R.id.print_x)
    TextView print_x_view;
    @BindView(R.id.print_y)
    TextView print_y_view;
    @BindView(R.id.printingActivity_layout)
    LinearLayout printingActivity;

    /**
     * Looked up with findViewById in initUI rather than bound by ButterKnife.
     */
    private View re_back_btn;
    private ImageView print_image;

    /**
     * Values staged for the next power and speed commands; sendCommand reads these fields, so
     * callers must set them before calling it.
     */
    private int powerBar_value;
    private int speedBar_value;
    /**
     * Passes still to run, counting the current one; printAgain decrements it on each finish, the
     * stop dialog zeroes it, and the picker can set it.
     */
    private int times_value=1;
    /**
     * Latest power and speed known from device reports, starting at 100; they fill in reports that
     * lack a value and seed the pickers.
     */
    private int last_powerBar_value=100;
    private int last_speedBar_value=100;
    /**
     * True while the user holds a seek bar, so incoming reports don't move the bar under the
     * finger.
     */
    private boolean dragging_powerBar = false;
    private boolean dragging_speedBar = false;

    /**
     * Public and static; each onCreate replaces it, and it is passed to the transport singletons
     * on every getInstance call in this class.
     */
    public static Handler mMainHandler;
    /**
     * isActive is true only between setSocketHandel (run from onResume) and onPause, and it gates
     * handling of status messages.
     */
    private boolean isConnect,isActive=false;
    private LaserInfo laserInfo;

    private NumberPickerPopupWindow numberPickerPopupWindow;
    /**
     * Which value the picker edits: 0 speed, 1 power, 2 passes; onItemClick reads it.
     */
    private int style_Index=0;
    /**
     * One reference shared by the connect, finish and stop dialogs; the connect and finish dialogs
     * open only when none is already showing.
     */
    private NormalDialog normalDialog;
    private String currentFileName="";
    /**
     * Power and speed captured when a "print finish" arrives; the Wi-Fi repeat path sends them
     * again for the next pass.
     */
    private int last_power_value=100;
    private int last_speed_value=100;
    /**
     * Set when "print finish" text arrives; consumed by the next IDLE report, which calls
     * printAgain, or cleared by showFinish.
     */
    private boolean is_printFinish=false;
    /**
     * Counts consecutive IDLE reports with nothing else to do; any PAUSE, PRINTING or finish
     * report resets it.
     */
    private int IDLECount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printing);
        ButterKnife.bind(this);
        // Must follow ButterKnife.bind, because initUI attaches listeners to the bound seek bars.
        initUI();

        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 5:
                        //多个界面接收数据时，本界面不处理数据
                        if(isActive)
                            dealMassage(msg.obj.toString());
                        break;
                    case Constants.SOCKET_CONNECT_SUCCESS:
                        isConnect = true;
                        break;
                    // Unlike dealMassage, this path only records the finish and the power/speed
                    // snapshot and leaves IDLECount alone; it also runs while the screen is
                    // inactive.
                    case Constants.SOCKET_RECEIVE:
                        if (msg.obj.toString().toLowerCase().contains("print finish")) {
                            is_printFinish = true;
                            last_power_value = last_powerBar_value;
                            last_speed_value = last_speedBar_value;
                        }
                        break;
                    // Both losing and failing the connection mark it down and prompt the user to
                    // reconnect.
                    case Constants.SOCKET_CONNECT:
                        isConnect = false;
                        showConnectDlg();
                        break;
                    case Constants.SOCKET_CONNECT_FAIL:
                        isConnect = false;
                        showConnectDlg();
                        break;
                }
            }
        };

        // The caller may pass a content Uri string as "path"; a missing or empty value shows the
        // placeholder image.
        String path = getIntent().getStringExtra("path");
        if(path==null || path.isEmpty()){
            print_image.setImageResource(R.drawable.home_material);
        }else{
            Log.e("onCreate---path---",path);
            Uri uri=Uri.parse(path);
            Log.e("onCreate---url---",String.valueOf(uri));
            Bitmap bitmap = null;
            // try-with-resources closes the stream; an IOException or a stream that doesn't decode
            // leaves bitmap null and falls back to the placeholder.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(bitmap!=null){
                print_image.setImageBitmap(bitmap);
            }else{
                print_image.setImageResource(R.drawable.home_material);
            }
        }
    }

    @Override
    protected void onResume() {
        Log.i("ControlActivity", "onResume");
        super.onResume();
        // Re-registers the handler and activates status handling on every resume; IDLECount
        // restarts so idle reports from before the pause don't count.
        setSocketHandel();
        IDLECount=0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive=false;
    }

    public void setSocketHandel() {
        isActive=true;
        // The transport singleton reports whether it is connected; if not, the user is prompted at
        // once.
        if (Constants.IS_WIFI)
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        else
            isConnect = BLEService.getInstance(mMainHandler).getConnectStatus();
        if (!isConnect) {
            showConnectDlg();
        }
    }

    public void printAgain(){
        // Decrement first, so times_value counts the pass that just ended: with 3, the first
        // finish leaves 2 and reprints; when the value drops to 0, showFinish runs instead.
        times_value=times_value-1;
        if(times_value>0){
            if(isConnect){
                // A set "isclosingLight" preference blocks the repeat and shows the device-busy
                // toast; the pass is given back, so the next idle report tries again.
                if(!PrefUtil.getInstance().get("isclosingLight", false)){
                    CommandSetInfo commandSetInfo=new CommandSetInfo();
                    commandSetInfo.setOption("checkAndEngraving");
                    commandSetInfo.setPrintFileName(currentFileName);
                    String c=engraveUtils.string2Command(commandSetInfo);
                    // An empty command sends nothing and leaves is_printFinish set, so the next
                    // IDLE report calls printAgain again and decrements once more.
                    if(!c.equals("")){
                        print_times_view.setText(String.valueOf(times_value));
                        is_printFinish=false;
                        if(Constants.IS_WIFI){
                            NettyClient.getInstance(mMainHandler).sendMsgToServer(c.getBytes(), null);
                            // Wi-Fi only: one second after the restart, speed and then power are
                            // sent again from the snapshot taken at finish; the Bluetooth path
                            // skips this.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    speedBar_value=last_speed_value;
                                    sendCommand("workSpeed");
                                    powerBar_value=last_power_value;
                                    sendCommand("power");
                                }
                            }, 1000);
                        }else {
                            BLEService.getInstance(mMainHandler).writeData(c);
                        }
                    }
                }
                else {
                    times_value=times_value+1;
                    Toast.makeText(this, R.string.deviceBusy, Toast.LENGTH_SHORT).show();
                }
            }
            else Toast.makeText(this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }else{
            showFinish();
        }
    }
    public void showFinish(){
        // Clearing the flag first stops later IDLE reports from starting another pass while the
        // dialog is up.
        is_printFinish=false;
        if (normalDialog==null||!normalDialog.isShowing()) {
            normalDialog = ToolUtil.openDialog(this);

            normalDialog.setTitle(getResources().getString(R.string.confirm_finish));
            normalDialog.setCancelText(getResources().getString(R.string.cancel));
            normalDialog.setOtherText(getResources().getString(R.string.confirm));
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            // The dialog takes 90% of the width and 40% of the height; a 1080x1920 display gives
            // 972x768.
            int width =(int)(size.x*0.9f);
            int height=(int)(size.y*0.4f);
            normalDialog.setSize(width, height);
            normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                @Override
                public void Cancel() {
                    normalDialog.dismiss();
                }
                @Override
                public void Other() {
                    normalDialog.dismiss();
                    finish();
                    Intent intent = new Intent(PrintingActivity.this, MainActivity.class);
                    // CLEAR_TOP returns to an existing MainActivity and drops the screens above
                    // it, rather than stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            normalDialog.show();
        }
    }

    private void dealMassage(String message) {

        // A finish report only records state; the pass count and next print are handled when the
        // following IDLE status arrives.
        if (message.toLowerCase().contains("print finish")) {
            is_printFinish = true;
            last_power_value = last_powerBar_value;
            last_speed_value = last_speedBar_value;
            IDLECount=0;
        }else {
            // The message text itself is used only for the "print finish" and "ok" checks; every
            // field comes from the shared LaserInfo, which the fill-ins below modify in place.
            laserInfo = Constants.currentLaserInfo;

            //没有返回速度和功率时，使用上次的值
            if(laserInfo.getPrintingSpeed()==null){
                laserInfo.setPrintingSpeed(String.valueOf(last_speedBar_value));
            }
            if(laserInfo.getPrintingPower()==null){
                laserInfo.setPrintingPower(String.valueOf(last_powerBar_value));
            }

            Log.e("getPrintingSpeed","---"+laserInfo.getPrintingSpeed());
            Log.e("getPrintingPower","---"+laserInfo.getPrintingPower());

            // Order matters: PAUSE and PRINTING reset the idle count, an IDLE after a finish
            // starts the next pass, and only then do the pass count and plain IDLE come into play.
            if (laserInfo.getStatus()!=null && !laserInfo.getStatus().isEmpty()) {
                isConnect=true;

                if (laserInfo.getStatus().equals("PAUSE")) {
                    print_pause_btn.setVisibility(View.GONE);
                    print_resume_btn.setVisibility(View.VISIBLE);
                    IDLECount=0;
                } else if (laserInfo.getStatus().equals("PRINTING")) {
                    print_pause_btn.setVisibility(View.VISIBLE);
                    print_resume_btn.setVisibility(View.GONE);
                    IDLECount=0;
                }
                //当设备处于闲置且刚打印完成
                else if(laserInfo.getStatus().equals("IDLE") && is_printFinish){

                    printAgain();
                    IDLECount=0;
                }
                else if(times_value<1){
                   showFinish();
                    IDLECount=0;
                }
                else if (laserInfo.getStatus().equals("IDLE"))
                {

                    // The dialog appears on the sixth consecutive IDLE report, and on each one
                    // after that unless a dialog is already showing.
                    IDLECount++;
                    //连续多次处于闲置时结束
                    if(IDLECount>5){
                        showFinish();
                    }
                }
            }

            // A substring check, so "ok" anywhere in the message shows the success toast.
            if (message.contains("ok")) Toast.makeText(this, R.string.optSuccess, Toast.LENGTH_SHORT).show();

            if (laserInfo.getxPos() != null && !laserInfo.getxPos().isEmpty()) {
                print_x_view.setText(laserInfo.getxPos());
            }
            if (laserInfo.getyPos() != null && !laserInfo.getyPos().isEmpty()) {
                print_y_view.setText(laserInfo.getyPos());
            }
            if (laserInfo.getPrintingSpeed() != null && !laserInfo.getPrintingSpeed().isEmpty()) {
                print_f_view.setText(laserInfo.getPrintingSpeed() + "%");
                // parseInt expects whole-number text; the parsed value becomes the fallback for
                // reports that lack a speed.
                last_speedBar_value = Integer.parseInt(laserInfo.getPrintingSpeed());
            }

            if (laserInfo.getPrintingPower() != null && !laserInfo.getPrintingPower().isEmpty()) {
                print_s_view.setText(laserInfo.getPrintingPower() + "%");
                last_powerBar_value = Integer.parseInt(laserInfo.getPrintingPower());
            }
            if (laserInfo.getPrintName() != null && !laserInfo.getPrintName().isEmpty()) {
                print_name_view.setText(laserInfo.getPrintName());
                currentFileName=laserInfo.getPrintName();
            }
            if (laserInfo.getProgress() != null && !laserInfo.getProgress().isEmpty()) {
                // Progress may be fractional: "42.5" shows as "42.5%" and moves the bar to 42.
                print_progress_value_view.setText(Float.parseFloat(laserInfo.getProgress()) + "%");
                printing_progress_Bar.setProgress((int) Float.parseFloat(laserInfo.getProgress()));
                //打印完成时直接显示100%
                if(is_printFinish){
                    print_progress_value_view.setText("100%");
                    printing_progress_Bar.setProgress(100);
                }
            }

            //拖动seekBar时不更新其进度
            if(laserInfo.getPrintingPower()!=null && !laserInfo.getPrintingPower().isEmpty()){
                if(!dragging_powerBar){
                    seekBar_power_bar.setSeekBarProgress(Integer.parseInt(laserInfo.getPrintingPower()));
                    last_powerBar_value=Integer.parseInt(laserInfo.getPrintingPower());
                }

            }
            if(laserInfo.getPrintingSpeed()!=null && !laserInfo.getPrintingSpeed().isEmpty()){
                if(!dragging_speedBar) {
                    seekBar_speed_bar.setSeekBarProgress(Integer.parseInt(laserInfo.getPrintingSpeed()));
                    last_speedBar_value=Integer.parseInt(laserInfo.getPrintingSpeed());
                }
            }
        }
    }


    private void initUI() {
        // The back button on the screen goes through onClick, which only exits when the device is
        // IDLE.
        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);

        print_image=findViewById(R.id.print_image);

        seekBar_power_bar.setOnSeekBarViewChangeListener(new SeekbarItem.OnSeekBarViewChangeListener() {
            @Override
            public void ChangeItem(int state,int progress) {
                Log.i("--seekBar_power_bar---", "ChangeItem: ----" + progress);
                // State 0 ends a drag and sends the chosen value; state 1 marks a drag in progress
                // so reports leave the bar alone.
                if(state==0){

                    dragging_powerBar = false;
                    powerBar_value=progress;
                    sendCommand("power");
                }else if(state==1){
                    dragging_powerBar = true;
                }

            }
        });

        seekBar_speed_bar.setOnSeekBarViewChangeListener(new SeekbarItem.OnSeekBarViewChangeListener() {
            @Override
            public void ChangeItem(int state,int progress) {
                Log.i("--seekBar_speed_bar---", "ChangeItem: ----" + progress);
                if(state==0){
                    dragging_speedBar = false;
                    speedBar_value=progress;
                    sendCommand("workSpeed");
                }else if(state==1){
                    dragging_speedBar = true;
                }

            }
        });
        // One picker is reused for speed, power and passes; its selection comes back through
        // onItemClick.
        numberPickerPopupWindow=new NumberPickerPopupWindow(PrintingActivity.this);
        numberPickerPopupWindow.setOnItemClickListener(PrintingActivity.this);
    }

    @OnClick(R.id.carving_set_speed)
    void click_carving_set_speed() {
        Log.i("---", "click_carving_set_speed: ---");
        if(numberPickerPopupWindow!=null){
            // style_Index must be set before the picker is shown, because onItemClick uses it to
            // decide what the chosen number means.
            style_Index=0;

            numberPickerPopupWindow.showPopupWindow(printingActivity);
            numberPickerPopupWindow.setData(getResources().getString(R.string.param_speed),200,0,last_speedBar_value);
        }
    }
    @OnClick(R.id.carving_set_power)
    void click_carving_set_power() {
        Log.i("---", "click_carving_set_power: ---");
        if(numberPickerPopupWindow!=null){
            style_Index=1;

            numberPickerPopupWindow.showPopupWindow(printingActivity);
            numberPickerPopupWindow.setData(getResources().getString(R.string.param_power),200,0,last_powerBar_value);
        }
    }
    @OnClick(R.id.carving_set_times)
    void click_carving_set_times() {
        Log.i("---", "click_carving_set_times: ---");
        if(numberPickerPopupWindow!=null){
            style_Index=2;

            numberPickerPopupWindow.showPopupWindow(printingActivity);

            // The picker starts at the current pass count rather than at a device value.
            numberPickerPopupWindow.setData(getResources().getString(R.string.param_times),200,0,times_value);
        }
    }

    @OnClick(R.id.print_pause)
    void clickPause() {
        Log.i("---", "clickPause: ---");
        // Pause and resume ask for no confirmation; sendCommand still checks the connection.
        sendCommand("pause");
    }

    @OnClick(R.id.print_resume)
    void clickResume() {
        Log.i("---", "clickResume: ---");

        sendCommand("resume");
    }

    @OnClick(R.id.print_stop)
    void clickStop() {
        Log.i("---", "clickStop: ---");

        if (!isConnect) {
            showConnectDlg();
            return;
        }
            // Unlike the connect and finish dialogs, this one always replaces normalDialog without
            // checking whether another is showing.
            normalDialog = ToolUtil.openDialog(this);

            normalDialog.setTitle(getResources().getString(R.string.confirm_stop));
            normalDialog.setCancelText(getResources().getString(R.string.cancel));
            normalDialog.setOtherText(getResources().getString(R.string.confirm));
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            int width =(int)(size.x*0.9f);
            int height=(int)(size.y*0.4f);
            normalDialog.setSize(width, height);
            normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                @Override
                public void Cancel() {
                    normalDialog.dismiss();
                }
                @Override
                public void Other() {
                    normalDialog.dismiss();
                    //停止后不再重复打印
                    times_value = 0;
                    sendCommand("stop");
                }
            });
            normalDialog.show();
    }
    @OnClick(R.id.print_setting)
    void clickSetting() {
        Log.i("---", "clickSetting: ---");
        if (!isConnect) {
            showConnectDlg();
            return;
        }
        // Toggles both seek bars together and switches the button icon to match.
        if(seekBar_power_bar.getVisibility()==View.VISIBLE){
            seekBar_power_bar.setVisibility(View.GONE);
            seekBar_speed_bar.setVisibility(View.GONE);
            print_setting_btn.setImageDrawable(getResources().getDrawable(R.drawable.carving_setting));
        }else{
            seekBar_power_bar.setVisibility(View.VISIBLE);
            seekBar_speed_bar.setVisibility(View.VISIBLE);
            print_setting_btn.setImageDrawable(getResources().getDrawable(R.drawable.carving_setting_press));
            // Posted so the scroll runs after the newly visible bars are laid out; scrolling at
            // once would not yet reach them.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mScrollview.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Confirm opens ConnectActivity; cancel only closes the dialog and leaves isConnect false, so
     * later commands prompt again.
     */
    private void showConnectDlg() {
        if (normalDialog==null||!normalDialog.isShowing()) {
            normalDialog = ToolUtil.openDialog(this);

            normalDialog.setTitle(getResources().getString(R.string.connectFirst));
            normalDialog.setCancelText(getResources().getString(R.string.cancel));
            normalDialog.setOtherText(getResources().getString(R.string.confirm));
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            int width =(int)(size.x*0.9f);
            int height=(int)(size.y*0.4f);
            normalDialog.setSize(width, height);
            normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                @Override
                public void Cancel() {
                    normalDialog.dismiss();
                }
                @Override
                public void Other() {
                    normalDialog.dismiss();
                    startActivity(new Intent(PrintingActivity.this, ConnectActivity.class));
                }
            });
            normalDialog.show();
        }
    }

    /**
     * Every command first needs isConnect; an unrecognised command name sends nothing.
     */
    private void sendCommand(String command) {
        if (!isConnect) {
            showConnectDlg();
            return;
        }
        // Pause writes two messages in order, "!" and then "M5" with a newline, on whichever
        // transport is active.
        if (command.equals("pause")) {
            if (Constants.IS_WIFI){
                NettyClient.getInstance(mMainHandler).sendMsgToServer("!".getBytes(),null);
                NettyClient.getInstance(mMainHandler).sendMsgToServer("M5\n".getBytes(),null);
            }else {
                BLEService.getInstance(mMainHandler).writeData("!");
                BLEService.getInstance(mMainHandler).writeData("M5\n");
            }
        } else if (command.equals("stop")){

            if (Constants.IS_WIFI){
                NettyClient.getInstance(mMainHandler).sendMsgToServer("\u0018".getBytes(),null);
            }else {
                BLEService.getInstance(mMainHandler).writeData("\u0018");
            }

        } else if (command.equals("resume")) {

            if (Constants.IS_WIFI){
                NettyClient.getInstance(mMainHandler).sendMsgToServer("~".getBytes(),null);
            }else {
                BLEService.getInstance(mMainHandler).writeData("~");
            }

        } else if (command.equals("power") ) {
            CommandSetInfo commandSetInfo=new CommandSetInfo();
            commandSetInfo.setOption(command);
            commandSetInfo.setPower(String.valueOf(powerBar_value));
            // As in dealMassage and onItemClick, the current values come from the last device
            // status, so a bar drag before any message on this screen still has them.
            laserInfo = Constants.currentLaserInfo;
            commandSetInfo.setCurrentPower(laserInfo.getPrintingPower());
            String c=engraveUtils.string2Command(commandSetInfo);
            if(!c.equals("")){
                if(Constants.IS_WIFI){
                    NettyClient.getInstance(mMainHandler).sendMsgToServer(
                            c.getBytes(), null);
                }else {
                    BLEService.getInstance(mMainHandler).writeData(c);
                }
            }
        }
        else if (command.equals("workSpeed")) {
            CommandSetInfo commandSetInfo=new CommandSetInfo();
            commandSetInfo.setOption(command);
            commandSetInfo.setSpeed(String.valueOf(speedBar_value));
            laserInfo = Constants.currentLaserInfo;
            commandSetInfo.setCurrentSpeed(laserInfo.getPrintingSpeed());
            String c=engraveUtils.string2Command(commandSetInfo);
            if(!c.equals("")){
                if(Constants.IS_WIFI){
                    NettyClient.getInstance(mMainHandler).sendMsgToServer(
                            c.getBytes(), null);
                }else {
                    BLEService.getInstance(mMainHandler).writeData(c);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {

        // The on-screen back button exits only for an IDLE status; with no report yet (laserInfo
        // null) it shows the toast instead.
        switch (v.getId()) {
            case R.id.re_back_btn:
                //判断此时设备状态是否为空闲
                if(laserInfo!=null && "IDLE".equals(laserInfo.getStatus()))
                {
                    finish();
                }else
                    Toast.makeText(this, R.string.gravingNoExit, Toast.LENGTH_SHORT).show();

                break;
            default:
                break;
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("--------", "onKeyDown: --" + keyCode);//--4,back
        // Hardware back is blocked only when a status exists, it isn't IDLE and the link is up;
        // before any report, or once disconnected, the default back handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && laserInfo != null && laserInfo.getStatus() != null)
        {
            //判断此时设备状态是否为空闲
            if(laserInfo!=null && !laserInfo.getStatus().equals("IDLE")){
                if(isConnect){
                    Toast.makeText(this,getResources().getString(R.string.gravingNoExit), Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Required by the listener interface; this screen has no file lists.
     */
    @Override
    public void onItemClick(View view, FileInfo data, int position) {

    }

    @Override
    public void onItemClick(View view, PrinterFiles data, int position) {

    }

    @Override
    public void onItemClick(View view, String data, int position) {
        laserInfo = Constants.currentLaserInfo;
        // Picker values apply only while the device is PAUSE or PRINTING; otherwise the choice,
        // including a new pass count, is dropped.
        if (laserInfo.getStatus()!=null && !laserInfo.getStatus().isEmpty() && (laserInfo.getStatus().equals("PAUSE")||laserInfo.getStatus().equals("PRINTING"))) {
            if(style_Index==0){
                speedBar_value = Integer.parseInt(data);
                sendCommand("workSpeed");
            }else  if(style_Index==1){
                powerBar_value = Integer.parseInt(data);
                sendCommand("power");
            }else  if(style_Index==2){
                times_value=Integer.parseInt(data);
                print_times_view.setText(data);
            }
        }
        // The picker closes whether or not the value was applied.
        numberPickerPopupWindow.dismiss();
    }
}

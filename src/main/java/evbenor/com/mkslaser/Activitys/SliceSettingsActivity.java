/*
 * Lets the user set a file name, speed, power and size for a picture, turns the picture into
 * G-code through a bound slicing service, and shows slicing and upload progress in one dialog. The
 * picture arrives as a content URI extra and is decoded once in onCreate. That bitmap is then
 * reused for slicing and for resetting the default size. Connection state comes from either the
 * socket client or the Bluetooth service, as Constants.IS_WIFI selects, and is kept current
 * through the static mMainHandler they post to. The service reports back through onRecieve, whose
 * integer codes drive handleResultHanler and the statusTag field that the dialog buttons check.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.KeyBoardHelper;
import evbenor.com.mkslaser.Common.OnMessageRecieveListener;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BLEService;
import evbenor.com.mkslaser.Service.SliceService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.ProgressDialog;
import evbenor.com.mkslaser.views.SliceParamItem;
import evbenor.com.mkslaser.views.SliceParamSizeItem;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SliceSettingsActivity extends BaseActivity implements View.OnClickListener, OnMessageRecieveListener {
    private View re_back_btn;
    private View grave_btn;
    private View control_btn;
    private View frame_btn;
    private ImageView filter_image;
    private View reset_btn;
    private View next_btn;

    private View connect_status_view;
    private TextView connect_status_textview;


    private SliceParamItem fileNameView;
    private SliceParamItem speedView;
    private SliceParamItem powerView;
    private SliceParamSizeItem sizeView;

    private Bitmap mBitmap;
    private String img_path;

    /**
     * Set when the user cancels an upload, so the HTTP error callback that follows a cancel does
     * not reopen the dialog as a failure; cleared at the start of each slice.
     */
    private boolean isCancel = false;

    /**
     * Values captured by toSlice once validation passes; mFileName already carries the .nc suffix,
     * and mWidth and mHeight are the entered size times 10, the pixel size used for slicing.
     */
    private String mFileName = "";
    private String mSpeed = "";
    private String mPower = "";
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Read from the launching intent and passed unchanged to the service's slicing call.
     */
    private boolean isDither = false;

    private File mFile;

    /**
     * True only from setSocketHandel (run in onCreate and onResume) until onPause; mMainHandler
     * processes device text only while it is true.
     */
    private boolean isActive = false;
    /**
     * Drives the status chip and is checked before slicing and before opening the engraving
     * screen; set from the transport, from socket messages, and whenever the device reports a
     * non-empty status.
     */
    private boolean isConnect;

    private Intent startIntent;

    /**
     * Set when the service binding completes; while it is null, toSlice starts no slicing.
     */
    private SliceService.SliceBinder mBinder;

    private NormalDialog normalDialog;
    private ProgressDialog progressDialog;
    /**
     * Phase of the progress dialog: its Cancel and confirm buttons act differently by phase, and
     * handleResultHanler and the upload callbacks move it forward.
     */
    private static final int TAG_INIT = 0;
    private static final int TAG_SLICING = 1;
    private static final int TAG_UPLOADING = 2;
    private static final int TAG_FAIL = 3;
    private static final int TAG_SUCCESS = 4;
    private int statusTag;
    private LaserInfo laserInfo;

    /**
     * Static so the socket and Bluetooth singletons, obtained with getInstance(mMainHandler), post
     * to this screen's handler; message 5 carries device text and the two SOCKET constants carry
     * connection changes.
     */
    public static Handler mMainHandler;
    /**
     * Last device line containing MSG: seen during an upload; appended to the upload error title
     * and reset before each slice.
     */
    private String uploadMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slice_settings);
        initUI();
        setSocketHandel();
        Intent intent = getIntent();
        // The path extra is a URI string opened through the content resolver, not a plain file
        // path.
        img_path = intent.getStringExtra("path");
        isDither = intent.getBooleanExtra("isDither", false);
        Log.e("onCreate---path---", img_path);
        Uri url = Uri.parse(img_path);
        Log.e("onCreate---url---", String.valueOf(url));
        // try-with-resources closes the stream after decoding; decodeStream returns null for data
        // it cannot decode, which the check below also catches.
        try (InputStream in = getContentResolver().openInputStream(url)) {
            mBitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            mBitmap = null;
            e.printStackTrace();
        }
        // A picture that cannot be opened or decoded leaves nothing to slice, so the screen closes.
        if (mBitmap == null) {
            Toast.makeText(this, R.string.downloadError, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        filter_image.setImageBitmap(mBitmap);
        // The default size is the bitmap size divided by 10 with integer division, for example
        // 1234x800 px gives 123x80.
        Log.i("set-", "onCreate: " + mBitmap.getWidth() / 10 + "-----" + mBitmap.getHeight() / 10);
        sizeView.setWidthValue(String.valueOf(mBitmap.getWidth() / 10));
        sizeView.setHeightValue(String.valueOf(mBitmap.getHeight() / 10));

        // Each message ends with a repaint of the status chip, so connection changes and device
        // replies both refresh it; device replies are ignored while the screen is paused.
        mMainHandler = new Handler(){
            @Override
            public void handleMessage( Message msg) {
                switch (msg.what){
                    // SOCKET_CONNECT is treated as disconnected; only SOCKET_CONNECT_SUCCESS marks
                    // the link as up.
                    case Constants.SOCKET_CONNECT:
                        isConnect = false;
                        break;
                    case Constants.SOCKET_CONNECT_SUCCESS:
                        isConnect = true;
                        break;
                    case 5:
                        if(isActive){
                            dealMassage(msg.obj.toString());
                        }
                        break;
                }
                updateConnectStatusUI();
            }
        };
        updateConnectStatusUI();
    }

    /**
     * Connected with a PRINTING or PAUSE status paints the chip red as running, connected with any
     * other non-empty status paints it green as idle, and not connected paints it gray. Connected
     * with a null or empty status leaves the chip unchanged. laserInfo is refreshed here from the
     * shared Constants.currentLaserInfo, and toSlice and the control button read it later.
     */
    private void updateConnectStatusUI() {
        laserInfo = Constants.currentLaserInfo;
        if (isConnect && laserInfo != null && laserInfo.getStatus()!=null && !laserInfo.getStatus().isEmpty()) {
            if (laserInfo.getStatus().equals("PRINTING")|| laserInfo.getStatus().equals("PAUSE")) {
                connect_status_textview.setText(R.string.status_connect_run);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_red));
                return;
            }
            connect_status_textview.setText(R.string.status_connect_ide);
            connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_green));
        } else if (isConnect == false) {
            connect_status_textview.setText(R.string.status_disconnect);
            connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_gray));
        }
    }

    /**
     * Reads the live connection state from whichever transport Constants.IS_WIFI selects; called
     * on create and on every resume so the flag is current after returning from another screen.
     */
    public void setSocketHandel() {
        ///记录页面状态
        isActive = true;
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BLEService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * A non-empty device status counts as proof of a connection. During an upload, the first line
     * containing "MSG:" is saved for the error dialog and the service is asked to cancel on the
     * machine side.
     */
    private void dealMassage(String msg) {
        laserInfo = Constants.currentLaserInfo;
        if(laserInfo.getStatus()!=null && !laserInfo.getStatus().isEmpty()){
            isConnect = true;
        }
        // Only the upload phase reacts to MSG: lines; the saved line is shown when
        // handleResultHanler receives code 5.
        if(statusTag == TAG_UPLOADING){
            if(msg.contains("MSG:")){
                uploadMsg = msg;
                if(mBinder != null){
                    mBinder.machineCancelUpload();
                }
            }
        }
    }

    private KeyBoardHelper boardHelper;
    private View layout_bottom;
    private View layout_content;
    private int bottomHeight;
    private int screenHeight;

    /**
     * Wires the buttons and fills the default name, speed and power. Builds the progress dialog at
     * 90% by 40% of the screen, hooks the keyboard helper, then starts and binds SliceService.
     */
    private void initUI() {

        re_back_btn = findViewById(R.id.re_back_btn);
        re_back_btn.setOnClickListener(this);

        grave_btn = findViewById(R.id.setting_grave);
        grave_btn.setOnClickListener(this);

        control_btn = findViewById(R.id.setting_control);
        control_btn.setOnClickListener(this);

        frame_btn = findViewById(R.id.setting_frame);
        frame_btn.setOnClickListener(this);

        filter_image = findViewById(R.id.filter_image);

        reset_btn = findViewById(R.id.setting_reset);
        reset_btn.setOnClickListener(this);

        next_btn = findViewById(R.id.setting_next_step);
        next_btn.setOnClickListener(this);

        fileNameView = findViewById(R.id.param_setting_file_name);
        speedView = findViewById(R.id.param_setting_speed);
        powerView = findViewById(R.id.param_setting_power);
        sizeView = findViewById(R.id.param_setting_size);

        // Same defaults that the reset button restores; the size fields are filled later in
        // onCreate, once the bitmap is decoded.
        fileNameView.setValue("DLC32001");
        speedView.setValue("1000");
        powerView.setValue("500");

        connect_status_view = findViewById(R.id.connect_status_layout);
        connect_status_textview = findViewById(R.id.connect_status_textview);
        connect_status_view.setOnClickListener(this);

        statusTag = TAG_INIT;
        progressDialog = ToolUtil.openProgressDialog(SliceSettingsActivity.this);
        progressDialog.setCancelText( getResources().getString(R.string.cancel));
        progressDialog.setOtherText( getResources().getString(R.string.confirm));
        Point outSize = new Point();
        //适配不同分辨率
        getWindowManager().getDefaultDisplay().getSize(outSize);

        Float width = outSize.x * 0.9f;
        Float height = outSize.y * 0.4f;
        progressDialog.setSize(width.intValue(), height.intValue());
        // Cancel aborts only during an upload and otherwise just closes the dialog. Confirm opens
        // the engraving control screen only after a successful upload while connected; otherwise
        // it at most warns to connect first.
        progressDialog.setTwoClickListener(new ProgressDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                // isCancel is set before cancelUpload so the failure callback the cancel may
                // trigger stays silent; both buttons are hidden so the user cannot cancel twice.
                if (statusTag == TAG_UPLOADING) {
                    Log.i("Cancel---", statusTag + "");
                    isCancel = true;
                    progressDialog.setCancelBtnVisible(View.GONE);
                    progressDialog.setOtherBtnVisible(View.GONE);
                    mBinder.cancelUpload();
                }
                progressDialog.dismiss();
            }

            @Override
            public void Other() {
                Log.i("Other---", statusTag + "---4");
                // The width and height passed on are pixel values, the entered size times 10.
                if (statusTag == TAG_SUCCESS && isConnect) {
                    Log.i("TAG_SUCCESS---", "-----");
                    Intent intent = new Intent(SliceSettingsActivity.this, PreGraveControlActivity.class);
                    intent.putExtra("mFileName",mFileName);
                    intent.putExtra("path", img_path);
                    intent.putExtra("width", mWidth);
                    intent.putExtra("height", mHeight);
                    startActivity(intent);
                } else if (isConnect == false) {
                    Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }
        });

        layout_content = findViewById(R.id.sliceSettings_content);
        // The helper reports keyboard show and hide events so the content area can be shifted
        // upward to stay visible.
        boardHelper = new KeyBoardHelper(this);
        boardHelper.onCreate();
        boardHelper.setOnKeyBoardStatusChangeListener(onKeyBoardStatusChangeListener);

        Log.i("startIntent---","startIntent");
        //启动服务
        startIntent = new Intent(this, SliceService.class);
        startService(startIntent);//启动后台服务
        bindService(startIntent, mConnection, BIND_AUTO_CREATE);//通过绑定的方式进行连接
        Log.i("bindService---","bindService");
    }

    @Override
    protected  void onResume(){
        super.onResume();
        Log.i("","onStart");

        // Refreshes the connection flag and the chip, then binds again so mBinder and the message
        // listener are set after returning to this screen.
        setSocketHandel();
        updateConnectStatusUI();
        //重新绑定服务
        bindService(startIntent, mConnection, BIND_AUTO_CREATE);


    }

    @Override
    protected void onPause(){
        super.onPause();
        // With isActive false, mMainHandler ignores device text while another screen is in front.
        isActive = false;
    }

    @Override
    protected  void onDestroy(){
        super.onDestroy();
        // Releases the binding only; the started service keeps running.
        unbindService(mConnection);
    }

    //判断软键盘状态，控制输入区域
    private KeyBoardHelper.OnKeyBoardStatusChangeListener onKeyBoardStatusChangeListener = new KeyBoardHelper.OnKeyBoardStatusChangeListener() {

        // If bottomHeight exceeds the keyboard height, the content keeps its place. Otherwise it
        // is pulled up by a negative top margin equal to the keyboard height: a 700 px keyboard
        // gives topMargin -700.
        public void OnKeyBoardPop(int keyboardheight) {
            Log.i("OnKeyBoardPop-------",keyboardheight+"");
            if(bottomHeight > keyboardheight){
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout_content.getLayoutParams();
                layoutParams.topMargin = 0;
                layout_content.setLayoutParams(layoutParams);
            }else {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout_content.getLayoutParams();
                layoutParams.topMargin = -keyboardheight;
                layout_content.setLayoutParams(layoutParams);
            }

        }

        // Restores a zero top margin, touching the layout params only if they were changed.
        public void OnKeyBoardClose(int oldKeyboardheight) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout_content.getLayoutParams();
            if(layoutParams.topMargin != 0){
                layoutParams.topMargin = 0;
                layout_content.setLayoutParams(layoutParams);
            }
        }
    };

    /**
     * Acts only when the device has reported a non-empty status, and sets isConnect from it; with
     * no status, nothing happens. An idle machine goes straight to toSlice. A printing or paused
     * one gets a confirmation dialog, reused if already showing so repeated taps do not stack
     * dialogs.
     */
    private void showPrintingStopDialog() {
        laserInfo = Constants.currentLaserInfo;
        if(laserInfo.getStatus()!=null && !laserInfo.getStatus().isEmpty()){
            isConnect = true;
            if(!laserInfo.getStatus().equals("PRINTING") && !laserInfo.getStatus().equals("PAUSE")){
                //当前非雕刻状态
                toSlice();
            }else{
                //当前雕刻中状态
                if(normalDialog != null && normalDialog.isShowing()){
                }else{
                    normalDialog = ToolUtil.openDialog(this);
                    normalDialog.setTitle( getResources().getString(R.string.stop_dialog_tips));
                    normalDialog.setCancelText( getResources().getString(R.string.cancel));
                    normalDialog.setOtherText( getResources().getString(R.string.confirm));
                    Point outSize = new Point();
                    //适配不同分辨率
                    getWindowManager().getDefaultDisplay().getSize(outSize);

                    Float width = outSize.x*0.9f;
                    Float height = outSize.y*0.4f;
                    normalDialog.setSize(width.intValue(),height.intValue());
                    normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                        @Override
                        public void Cancel() {
                            normalDialog.dismiss();
                        }

                        @Override
                        public void Other() {
                            // Confirm sends the same one-character command over the active
                            // transport; slicing is not started from this dialog.
                            normalDialog.dismiss();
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
     * Validates name, width, height, speed and power in that order and stops at the first bad one
     * with a toast, so earlier fields may already be stored. It then shows the dialog without
     * buttons, marks the phase as slicing and hands the bitmap and values to the service.
     */
    private void toSlice() {
        String fileName = fileNameView.getValue();
        String speed = speedView.getValue();
        String power = powerView.getValue();
        String widthStr = sizeView.getWidthValue();
        String heightStr = sizeView.getHeightValue();

        // Editing is refused unless the last known status is IDLE; with no status object yet, the
        // check is skipped.
        if (laserInfo!=null&& !laserInfo.getStatus().equals("IDLE")) {
            //雕刻进行时，不许修改
            Toast.makeText(this, R.string.gravingChange, Toast.LENGTH_SHORT).show();
            return;
        }
        if (fileName.isEmpty()) {
            Toast.makeText(this, R.string.input_fileName, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // A name entered as DLC32001 is sliced and uploaded as DLC32001.nc.
            mFileName = fileName+".nc";
        }
        if (widthStr.isEmpty()) {
            Toast.makeText(this, R.string.input_width, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The field holds one tenth of the pixel count: 123 becomes 1230 pixels. A zero after
            // scaling is rejected like an empty field.
            int width = Integer.parseInt(widthStr) * 10;
            if(width == 0){
                Toast.makeText(this, R.string.input_width, Toast.LENGTH_SHORT).show();
                return;
            }
            mWidth = width;
        }
        if (heightStr.isEmpty()) {
            Toast.makeText(this, R.string.input_height, Toast.LENGTH_SHORT).show();
            return;
        } else {
            int height = Integer.parseInt(heightStr) * 10;
            if(height == 0){
                Toast.makeText(this, R.string.input_height, Toast.LENGTH_SHORT).show();
                return;
            }
            mHeight = height;
        }
        if (speed.isEmpty()) {
            Toast.makeText(this, R.string.input_speed, Toast.LENGTH_SHORT).show();
            return;
        } else {
            mSpeed = speed;
        }
        if (power.isEmpty()) {
            Toast.makeText(this, R.string.input_power, Toast.LENGTH_SHORT).show();
            return;
        } else {
            mPower = power;
        }

        progressDialog.show();
        progressDialog.setTitle("正在切片");
        progressDialog.setProgressBarVisible(View.VISIBLE);
        // Both buttons are hidden while slicing, so only a service result code moves the dialog
        // out of this phase.
        progressDialog.setCancelBtnVisible(View.GONE);
        progressDialog.setOtherBtnVisible(View.GONE);
        progressDialog.setProgressBar(0);

        isCancel = false;
        statusTag = TAG_SLICING;

        if (mBinder != null) {
            // Cleared so a device message from a previous run is not shown with this run's error.
            uploadMsg = "";
            mBinder.horizonSlice(mBitmap,mFileName,mSpeed,mPower,mWidth,mHeight,isDither);
        }
    }

    /**
     * Switches the dialog to the upload phase and posts the file as multipart form data. It sends
     * a path field of / and a field named / plus file name plus S holding the length in bytes, for
     * example /DLC32001.ncS = 20480. A null file means the slice produced nothing, so the dialog
     * closes with a toast.
     */
    public void upLoadFile(File file) {
        String fileName = mFileName;
        String sizeStr = "/" +fileName + "S";
        String path = "/";
        progressDialog.setTitle("正在上传");
        statusTag = TAG_UPLOADING;
        progressDialog.setProgressBarVisible(View.VISIBLE);
        progressDialog.setCancelBtnVisible(View.VISIBLE);
        progressDialog.setOtherBtnVisible(View.GONE);
        progressDialog.setProgressBar(0);
        if (file != null) {
            OkHttpUtils.getInstance();
            OkHttpUtils.post()
                    .addFile("myfile[]", fileName, file)
                    .url("http://192.168.2.5/upload")
                    .addParams("path", path)
                    .addParams(sizeStr, String.valueOf(file.length()))
                    .tag(this)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void inProgress(float progress, long total, int id) {
                            super.inProgress(progress, total, id);
                            Log.e("onResponse---", progress+"---"+total);
                            progressDialog.setProgressBar((int)(progress*100));
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            e.printStackTrace();
                            if(!isCancel){
                                if(!progressDialog.isShowing()){
                                    progressDialog.show();
                                }
                                progressDialog.setTitle("上传失败，请检查并重试");
                                statusTag = TAG_FAIL;
                                progressDialog.setCancelBtnVisible(View.GONE);
                                progressDialog.setOtherBtnVisible(View.VISIBLE);
                            }

                        }

                        @Override
                        public void onResponse(String response, int id) {
                            Log.e("onResponse---", response+"");
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                Log.e("status---", jsonObj.getString("status")+"");
                                String code = jsonObj.getString("status").toLowerCase();
                                if(code.equals("ok")){
                                    if(!progressDialog.isShowing()){
                                        progressDialog.show();
                                    }
                                    progressDialog.setTitle("上传成功,确认是否需要雕刻");
                                    statusTag = TAG_SUCCESS;
                                    progressDialog.setCancelBtnVisible(View.VISIBLE);
                                    progressDialog.setOtherBtnVisible(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    });
        } else {
            progressDialog.dismiss();
            Toast.makeText(this, "切片失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes G-code for the bitmap to a file in the app cache and returns it, or null if any step
     * throws. Each pixel is 0.1 units, so a 1230-pixel-wide image spans X 0.1 to 123.0. Rows are
     * scanned top to bottom into runs of equal gray. Even rows are written left to right, odd rows
     * right to left, and all-white rows are skipped. A run's power is (255 - gray) * power / 255.
     */
    public File horizonSlice(String fileName, String speed, String power, int mWidth, int mHeight) {
        // 水平切片
        String cachePath = AppContext.getInstance().getCacheDir().getAbsolutePath();
        File  dest  = new File(cachePath, fileName);
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(dest));
            // Header: absolute coordinates, rapid move to the origin, laser on at power 0, then
            // the feed rate from speed.
            String start_msg = "G90 \nG0 X0 Y0 \nM3 S0 \nF" + speed + " \n";
            writer.write(start_msg);
            double scale = 1.0/10;
            Bitmap new_bitmap = ToolUtil.scaleBitmap(mBitmap,mWidth,mHeight);
            // Maps gray 0 to the full power value and white to 0; with power 500, gray 128 gives
            // round(127 * 1.96) = 249.
            double power_scale = Double.parseDouble(power)/255;
            // Equals 0.1: round(0.1 * 10 * 100) is 100, divided by 1000.
            double scale_num = Math.round(scale*10*100)/1000.0;
            double y_num = 0;

            // Rows are read at offset i * mWidth, so the scaled bitmap must be exactly mWidth by
            // mHeight pixels for each row to line up with its pixels.
            int[] pixels = new int[new_bitmap.getWidth() * new_bitmap.getHeight()];
            new_bitmap.getPixels(pixels, 0, new_bitmap.getWidth(), 0, 0, new_bitmap.getWidth(), new_bitmap.getHeight());

            for (int i = 0; i < mHeight; i++) {
                // Updates the dialog every 100 rows with an integer percent: row 300 of 1200 gives
                // 25.
                if((i%100) == 0){
                    progressDialog.setProgressBar(i*100/mHeight);
                }
                StringBuffer buffer = new StringBuffer();
                double num = -1;
                double x_num = 0;
                // Each entry is [gray, end X] of a run of equal gray; a run starts where the
                // previous entry ends, or at X 0 for the first.
                List<List<Object>> x_list = new ArrayList<>();
                // Y advances by 0.1 before the row is used, so row 0 sits at Y 0.1 and row 9 at Y
                // 1.0. Each sum is rounded to three decimals to keep float error out of the text.
                y_num = Math.round((y_num+scale_num)*1000)/1000.0;
                for (int i1 = 0; i1 < mWidth; i1++) {
                    int pixel = pixels[i * mWidth + i1];
                    //判断透明
                    int alpha = Color.alpha(pixel);
                    int r = Color.red(pixel);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    // Luminance weights 0.3, 0.59 and 0.11, laid over white by alpha, so a
                    // transparent pixel is white and is not burned.
                    double gray = r*0.3+g*0.59+b*0.11;
                    gray = gray*(alpha/255.0)+(255-alpha);
                    // num is -1 only at the first pixel, which opens the first run. A gray change
                    // closes the current run at the current x_num and opens a new one, and the
                    // last pixel always closes the open run. Grays 255, 255, 0, 0 give [255, 0.2]
                    // and [0, 0.4].
                    if(num == -1){
                        num = gray;
                        x_num = Math.round((x_num+scale_num)*1000)/1000.0;
                        if(i1 == (mWidth-1)){
                            x_list.add(addItem(num,x_num));
                        }
                        continue;
                    }else{
                        if(num != gray){
                            x_list.add(addItem(num,x_num));
                            num = gray;
                            x_num = Math.round((x_num+scale_num)*1000)/1000.0;
                            if(i1 == (mWidth-1)){
                                x_list.add(addItem(num,x_num));
                            }
                        }else{
                            x_num = Math.round((x_num+scale_num)*1000)/1000.0;
                            if(i1 == (mWidth-1)){
                                x_list.add(addItem(num,x_num));
                            }
                            continue;
                        }
                    }
                }

                // A row is skipped only when it is a single run with gray exactly 255; a row that
                // is white except for one pixel is still written.
                if (x_list.size() == 1 && num == 255) {
                    //一整行均为白色的话，不做处理;
                } else {
                    //正向
                    boolean is_positive = false;
                    //偶数行正向，奇数行反向
                    if(i == 0 || i%2 == 0){
                        is_positive = true;
                    }else{
                        Collections.reverse(x_list);
                    }
                    // Gray tracked through the reverse branch; it starts as white, so the first
                    // entry decides the opening rapid move.
                    double old_gray = 255;
                    //正向to负向
                    for (int i2 = 0; i2 < x_list.size(); i2++) {
                        List<Object> object = x_list.get(i2);
                        if(is_positive){
                            // Forward rows: a leading white run is a rapid move to its end. A
                            // leading dark run is a rapid move to X0 and then a burn to its end.
                            // Later dark runs burn to their end at their own power, and later
                            // white runs are rapid moves unless last. For [255, 0.2], [0, 0.4] on
                            // row 0 with power 500, this writes G0 X0.2 Y0.1 S0, then a G1 to X0.4
                            // at S500.0.
                            if(i2 == 0 && (double)object.get(0)==255){
                                //第一段为白色(灰度值为255)，空移到该段终点
                                String line3 = "G0 X" + object.get(1) + " Y" + y_num + " S0 \n";
                                buffer.append(line3);
                            }else if(i2 == 0 && (double)object.get(0)!=255){
                                //第一段非白色(灰度值不为255)，从X0开始雕刻
                                String line3 = "G0 X0" + " Y" + y_num + " S0 \n";
                                buffer.append(line3);
                                // The first burn of a forward row rounds power to a whole number;
                                // later burns keep three decimals.
                                long gray = Math.round((255-(double)object.get(0))*power_scale);
                                String line1 = "G1 X" + object.get(1) + " Y" + y_num +  " S" + gray+ "\n";
                                buffer.append(line1);
                            }else if((double)object.get(0)!=255){
                                //后续非白色段(灰度值不为255)，按灰度设置功率
                                double gray = Math.round((255-(double)object.get(0))*power_scale*1000)/1000.0;

                                String line1 = "G1  X" + object.get(1) + " S" + gray + "\n";
                                buffer.append(line1);
                            }else if((double)object.get(0)==255 && i2 != (x_list.size()-1)){
                                //灰度值为255  并且不是最后一个
                                String line3 = "G0 X" + object.get(1) + " Y" + y_num + " S0 \n";
                                buffer.append(line3);
                            }
                        }else{
                            // Reverse rows: each burn's power comes from old_gray, the gray of the
                            // previous entry in reversed order, and old_gray then takes the
                            // current entry's gray. A leading white entry causes a rapid move to
                            // the end X of the first non-white entry.
                            if(i2 == 0 && (double)object.get(0)==255){
                                //第一段为白色(灰度值为255)，空移到第一个非白色段
                                for (int i3 = 0; i3 < x_list.size(); i3++){
                                    List<Object> i_object = x_list.get(i3);
                                    double i_gray = (double)i_object.get(0);
                                    if(i_gray != 255){
                                        String line3 = "G0 X" + x_list.get(i3).get(1) + " Y" + y_num + " S0 \n";
                                        buffer.append(line3);
                                        old_gray = i_gray;
                                        break;
                                    }
                                }
                            }else if(i2 == 0 && (double)object.get(0)!=255){
                                //第一段非白色(灰度值不为255)，空移到该段位置
                                String line3 = "G0 X" + object.get(1) + " Y" + y_num + " S0 \n";
                                buffer.append(line3);
                                old_gray = (double)object.get(0);
                            }else if(old_gray == 255){
                                String line3 = "G0 X" + object.get(1) + " Y" + y_num + " S0 \n";
                                buffer.append(line3);
                                old_gray = (double)object.get(0);
                            }else if(i2 != (x_list.size()-1)){
                                double gray = old_gray;
                                double gray1 = Math.round((255-gray)*power_scale*1000)/1000.0;
                                String line1 = "G1 X" + object.get(1) + " S" + gray1 + " \n";
                                buffer.append(line1);
                                old_gray = (double)object.get(0);
                            }
                            // On the last entry, when the tracked gray is not white, a burn to its
                            // X uses the entry's own gray. If that gray is also not white, a burn
                            // to X0 follows at the same power.
                            if(i2 == (x_list.size()-1) && old_gray != 255){
                                //最后一个的灰度值如果为255可以不判断
                                double gray = Math.round((255-(double)object.get(0))*power_scale*1000)/1000.0;
                                String line1 = "G1 X" + object.get(1) + " S" + gray+ "\n";
                                buffer.append(line1);
                                old_gray = (double)object.get(0);
                                if(old_gray != 255){
                                    String lineG = "G1 X0 S"+Math.round((255-old_gray)*power_scale) + " \n";
                                    buffer.append(lineG);
                                }
                            }
                        }
                    }
                    // A row's commands are built in the buffer and written in one call once the
                    // row is complete.
                    writer.write(buffer.toString());
                }
            }

            // Footer: laser off, absolute mode, rapid move back to the origin, with no trailing
            // newline.
            String end_msg = "M5 \nG90 \nG0 X0 Y0";
            writer.write(end_msg);
            writer.flush();
            writer.close();
            return dest;
        } catch (Exception e) {
            // Any failure, including a non-numeric power, is logged and returned as null, which
            // upLoadFile treats as a failed slice.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Traces the outline of the entered size over the socket. It fires the laser at S20, jogs to
     * the origin, then along X to the width, along Y to the height, back to X0 and to the origin,
     * all at F3000. The sizes are sent as typed, not times 10. A shared preference flag blocks
     * another frame until the delayed M5 clears it.
     */
    public void toFrame() {
        if(NettyClient.getInstance(mMainHandler).getConnectStatus()){
            boolean isclosing = PrefUtil.getInstance().get("isclosingLight", false);
            if(isclosing){
                Toast.makeText(SliceSettingsActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
                return;
            }
            PrefUtil.getInstance().put("isclosingLight", true);
            String mLineMsg = "M03 S20\n";
            NettyClient.getInstance(mMainHandler).sendMsgToServer(mLineMsg.getBytes(), null);
            mLineMsg = "$J=G90 X0 Y0 F3000\n";
            NettyClient.getInstance(mMainHandler).sendMsgToServer(mLineMsg.getBytes(), null);
            mLineMsg = "$J=G90 X" + sizeView.getWidthValue() + " F3000\n";
            NettyClient.getInstance(mMainHandler).sendMsgToServer(mLineMsg.getBytes(), null);
            mLineMsg = "$J=G90 Y" + sizeView.getHeightValue() + " F3000\n";
            NettyClient.getInstance(mMainHandler).sendMsgToServer(mLineMsg.getBytes(), null);
            mLineMsg = "$J=G90 X0 F3000\n"; //发送底部底点
            NettyClient.getInstance(mMainHandler).sendMsgToServer(mLineMsg.getBytes(), null);
            mLineMsg = "$J=G90 X0 Y0 F3000\n"; //发送0点
            NettyClient.getInstance(mMainHandler).sendMsgToServer(mLineMsg.getBytes(), null);
            // Estimated seconds for the outline: perimeter / 50 with integer division, so 123 by
            // 80 gives 406 / 50 = 8. The status poll gets (8 + 5) * 2 = 26, and the laser-off
            // command is sent after (8 + 1) * 1000 = 9000 ms.
            int times = (Integer.parseInt(sizeView.getWidthValue())+Integer.parseInt(sizeView.getHeightValue())) *2 /50;
            Log.i("times--", "toFrame: "+times);
            NettyClient.getInstance(mMainHandler).getStatusTheadIsclosingLight((times+5)*2);
            Toast.makeText(SliceSettingsActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    NettyClient.getInstance(mMainHandler).sendMsgToServer("M5\n".getBytes(), null);
                    PrefUtil.getInstance().put("isclosingLight", false);
                }
            }, (times+1)*1000);//执行时间

        }else{
            Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same framing sequence and timing as toFrame, sent through the Bluetooth service; it shares
     * the same preference flag, so a frame running on either link blocks the other.
     */
    public void bletoFrame() {
        if(BLEService.getInstance(mMainHandler).getConnectStatus()){
            boolean isclosing = PrefUtil.getInstance().get("isclosingLight", false);
            if(isclosing){
                Toast.makeText(SliceSettingsActivity.this, R.string.framing, Toast.LENGTH_SHORT).show();
                return;
            }
            PrefUtil.getInstance().put("isclosingLight", true);
            String mLineMsg = "M03 S20\n";
            BLEService.getInstance(mMainHandler).writeData(mLineMsg);
            mLineMsg = "$J=G90 X0 Y0 F3000\n";
            BLEService.getInstance(mMainHandler).writeData(mLineMsg);
            mLineMsg = "$J=G90 X" + sizeView.getWidthValue() + " F3000\n";
            BLEService.getInstance(mMainHandler).writeData(mLineMsg);
            mLineMsg = "$J=G90 Y" + sizeView.getHeightValue() + " F3000\n";
            BLEService.getInstance(mMainHandler).writeData(mLineMsg);
            mLineMsg = "$J=G90 X0 F3000\n"; //发送底部底点
            BLEService.getInstance(mMainHandler).writeData(mLineMsg);
            mLineMsg = "$J=G90 X0 Y0 F3000\n"; //发送0点
            BLEService.getInstance(mMainHandler).writeData(mLineMsg);
            int times = (Integer.parseInt(sizeView.getWidthValue())+Integer.parseInt(sizeView.getHeightValue())) *2 /50;
            Log.i("times--", "toFrame: "+times);
            BLEService.getInstance(mMainHandler).getStatusTheadIsclosingLight((times+5)*2);
            Toast.makeText(SliceSettingsActivity.this, R.string.optSuccess, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    BLEService.getInstance(mMainHandler).writeData("M5\n");
                    PrefUtil.getInstance().put("isclosingLight", false);
                }
            }, (times+1)*1000);//执行时间

        }else{
            Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.setting_grave:
            // Both engrave buttons check the connection first. When not connected, a dialog offers
            // to open the connection screen, reused if already showing.
            case R.id.setting_next_step:
                if (isConnect) {
                    showPrintingStopDialog();
                } else {
                    if(normalDialog != null && normalDialog.isShowing()){
                    }else{
                        normalDialog = ToolUtil.openDialog(this);
                        normalDialog.setTitle( getResources().getString(R.string.connectFirst));
                        normalDialog.setCancelText( getResources().getString(R.string.cancel));
                        normalDialog.setOtherText( getResources().getString(R.string.confirm));
                        Point outSize = new Point();
                        //适配不同分辨率
                        getWindowManager().getDefaultDisplay().getSize(outSize);

                        Float width = outSize.x*0.9f;
                        Float height = outSize.y*0.4f;
                        normalDialog.setSize(width.intValue(),height.intValue());
                        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                            @Override
                            public void Cancel() {
                                normalDialog.dismiss();
                            }

                            @Override
                            public void Other() {
                                normalDialog.dismiss();
                                Intent intent = new Intent(SliceSettingsActivity.this, ConnectActivity.class);
                                startActivity(intent);
                            }
                        });
                        normalDialog.show();
                    }
                }
                break;
            case R.id.setting_control:
                // The control screen opens only when no status object exists yet or the status is
                // IDLE.
                if (laserInfo!=null&& !laserInfo.getStatus().equals("IDLE")) {
                    Toast.makeText(SliceSettingsActivity.this, R.string.gravingnow, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(this, PreGraveControlActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_frame:
                // Framing picks its transport with Constants.IS_WIFI, the same switch used for
                // connection state.
                if (Constants.IS_WIFI) {
                    toFrame();
                }else{
                    bletoFrame();
                }
                break;
            case R.id.connect_status_layout:
                // Tapping the chip opens the printing screen during PRINTING or PAUSE and the
                // connection screen when disconnected; in any other case it does nothing.
                if (isConnect) {
                    if(laserInfo!=null && laserInfo.getStatus()!=null && !laserInfo.getStatus().isEmpty()){
                        if (laserInfo.getStatus().equals("PRINTING")|| laserInfo.getStatus().equals("PAUSE")) {
                            Intent intent2 = new Intent(this, PrintingActivity.class);
                            startActivity(intent2);
                        }
                    }
                } else {
                    Intent intent2 = new Intent(this, ConnectActivity.class);
                    startActivity(intent2);
                }
                break;
            case R.id.setting_reset:
                // Restores the startup defaults, including the size taken from the bitmap by
                // integer division by 10.
                fileNameView.setValue("DLC32001");
                speedView.setValue("1000");
                powerView.setValue("500");
                sizeView.setWidthValue(String.valueOf(mBitmap.getWidth()/10));
                sizeView.setHeightValue(String.valueOf(mBitmap.getHeight()/10));
                break;
        }
    }
    /**
     * Registers this activity as the service's listener so slicing and upload results arrive
     * through onRecieve; a disconnect only logs and leaves mBinder as it was.
     */
    private ServiceConnection mConnection =new ServiceConnection() {
    public void onServiceConnected(ComponentName name, IBinder service) {
    //传回服务绑定的对象
        Log.d( "slicesetting" ,name.toString());
        mBinder = (SliceService.SliceBinder) service;
        mBinder.setMsgListener(SliceSettingsActivity.this);
    }

    public void onServiceDisconnected(ComponentName name) {
        Log.d("slicesetting" ,name.toString());
    }
    };

    /**
     * Turns service result codes into dialog states: 1 enters the upload phase with Cancel shown,
     * and 2 and 3 show the slicing and upload percent. 4 closes the dialog as failed, 5 shows the
     * upload error with uploadMsg, and 6 shows success with both buttons. 7 and 8 close it with a
     * slice-error or connect-first toast. Codes 4, 5 and 6 also restart status polling on the
     * socket client.
     */
    private Handler handleResultHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    statusTag = TAG_UPLOADING;
                    progressDialog.setProgressBarVisible(View.VISIBLE);
                    progressDialog.setCancelBtnVisible(View.VISIBLE);
                    progressDialog.setOtherBtnVisible(View.GONE);
                    break;
                case 2:
                    progressDialog.setTitle(getResources().getString(R.string.slicing)+msg.obj+"%");
                    // obj is the Integer boxed by onRecieve, so it is parsed back through its
                    // string form.
                    progressDialog.setProgressBar(Integer.parseInt(String.valueOf(msg.obj)));
                    break;
                case 3:
                    progressDialog.setTitle(getResources().getString(R.string.uploading)+msg.obj+"%");
                    progressDialog.setProgressBar(Integer.parseInt(String.valueOf(msg.obj)));
                    break;
                case 4:
                    progressDialog.dismiss();
                    statusTag = TAG_FAIL;
                    NettyClient.getInstance(mMainHandler).setGetStatus(true);
                    NettyClient.getInstance(mMainHandler).getStatusThead();
                    break;
                case 5:
                    if(!progressDialog.isShowing()){
                        progressDialog.show();
                    }
                    progressDialog.setTitle(getResources().getString(R.string.uploadError)+"\n"+uploadMsg);
                    statusTag = TAG_FAIL;
                    progressDialog.setCancelBtnVisible(View.GONE);
                    progressDialog.setOtherBtnVisible(View.VISIBLE);
                    NettyClient.getInstance(mMainHandler).setGetStatus(true);
                    NettyClient.getInstance(mMainHandler).getStatusThead();
                    break;
                case 6:
                    if(!progressDialog.isShowing()){
                        progressDialog.show();
                    }
                    Log.i("handleMessage", "handleMessage: "+R.string.uploadSuccess);
                    progressDialog.setTitle(getResources().getString(R.string.uploadSuccess));
                    statusTag = TAG_SUCCESS;
                    progressDialog.setCancelBtnVisible(View.VISIBLE);
                    progressDialog.setOtherBtnVisible(View.VISIBLE);
                    NettyClient.getInstance(mMainHandler).setGetStatus(true);
                    NettyClient.getInstance(mMainHandler).getStatusThead();
                    break;
                case 7:
                    progressDialog.dismiss();
                    Toast.makeText(SliceSettingsActivity.this, R.string.sliceError, Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    progressDialog.dismiss();
                    Toast.makeText(SliceSettingsActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Packs its arguments into a raw list. horizonSlice passes a double gray and a double X, which
     * are boxed as Double, so its later (double) casts succeed.
     */
    private static List addItem(Object... msg) {
        List list = new ArrayList();
        for (Object s : msg) {
            list.add(s);
        }
        return list;
    }

    @Override
    public void onRecieve(int code ,int msg){
        Message message = new Message();
        message.what = code;
        message.obj = msg;
        handleResultHanler.sendMessage(message);
    }
}

/*
 * Home screen of a laser engraver app: it shows the machine's X, Y and power readings and a
 * connection badge, and routes taps to the drawing, material, camera, connect, about and engraving
 * screens. Connection state lives in isConnect, which setSocketHandel reads from the WiFi or
 * Bluetooth client on create and resume, and which the static mMainHandler updates as messages
 * arrive; after each message the badge is redrawn from Constants.currentLaserInfo. Engraving needs
 * a connection, and when the machine reports PRINTING or PAUSE a confirm dialog sends a
 * one-character command instead of opening the file list. onResume shows a disclaimer until
 * acceptance is stored, and onActivityResult forwards captured or picked images to FilterActivity.
 */
package evbenor.com.mkslaser.Activitys;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BLEService;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private View control_btn;
    private View draw_btn;
    private View grave_btn;
    private View material_btn;
    private View connect_btn;
    private View connect_btn_up;

    private View about_btn;

    /**
     * Static and replaced on every onCreate; it is the handler passed to the NettyClient and
     * BLEService singletons in setSocketHandel and in the stop dialog.
     */
    public static Handler mMainHandler;
    /**
     * Usually points at the shared Constants.currentLaserInfo, since dealMassage,
     * updateConnectStatusUI and showPrintingStopDialog all reassign it from there before reading
     * it.
     */
    private LaserInfo laserInfo;


    /**
     * Set true by a connect-success message, by a status update that carries a non-empty status,
     * or by the client's own status; set false by the connect and connect-fail messages. It gates
     * the engrave button and picks the badge colour.
     */
    private boolean isConnect;
    private TextView home_x_view;
    private TextView home_y_view;
    private TextView home_s_view;
    private NormalDialog normalDialog;

    private View connect_status_view;
    private TextView connect_status_textview;

    /**
     * True while the disclaimer dialog is up, so a later onResume does not stack a second one;
     * every dialog button resets it.
     */
    private boolean hasshowdialog=false;
    /**
     * True from onCreate or onResume until onPause; only the reading updates check it, so a paused
     * screen still tracks connect and disconnect messages.
     */
    private boolean isActive = false;

    private AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated with strings for the chosen locale.
        setLanguage();
        setContentView(R.layout.activity_main);
        isActive = true;
        laserInfo = new LaserInfo();
        isConnect = false;

        // initWidget must run first, because initWidgetListener attaches listeners to the views it
        // looks up.
        initWidget();
        initWidgetListener();
        AppContext.Activitylist.add(this);
        // A no-argument Handler binds to the looper of the thread calling onCreate, the main
        // thread, so handleMessage may touch views directly.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Constants.SOCKET_CONNECT:
                        isConnect = false;
                        break;
                    case Constants.SOCKET_CONNECT_SUCCESS:
                        isConnect = true;
                        break;
                    case Constants.SOCKET_CONNECT_FAIL:
                        isConnect = false;
                        break;
                    // Reading update: msg.obj must be non-null because toString is called on it,
                    // and the views are only refreshed while the screen is active.
                    case 5:
                        if (isActive) {
                            dealMassage(msg.obj.toString());
                        }
                        break;

                }
                // Runs for every message, unknown what values included, so the badge always
                // matches the latest isConnect.
                updateConnectStatusUI();
            }
        };

//        采用哪个主板: esp
        PrefUtil.getInstance().put("mainboard", "esp");

        // Overwrites isConnect with the client's current status, so the badge drawn next reflects
        // a link that was already up before this screen opened.
        setSocketHandel();

        updateConnectStatusUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    /**
     * Copies each non-null X, Y and power string from the shared LaserInfo into its TextView,
     * leaving the old text when a field is null; any non-empty status also marks the link
     * connected.
     */
    private void dealMassage(String msg) {
        laserInfo = Constants.currentLaserInfo;
        if (laserInfo.getxPos() != null) {
            home_x_view.setText(laserInfo.getxPos());
        }
        if (laserInfo.getyPos() != null) {
            home_y_view.setText(laserInfo.getyPos());
        }
        if (laserInfo.getPower() != null) {
            home_s_view.setText(laserInfo.getPower());
        }
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
            isConnect = true;
        }
    }


    private void initWidgetListener() {
        control_btn.setOnClickListener(this);
        draw_btn.setOnClickListener(this);
        material_btn.setOnClickListener(this);
        grave_btn.setOnClickListener(this);
        connect_btn.setOnClickListener(this);
        connect_btn_up.setOnClickListener(this);
        about_btn.setOnClickListener(this);

        connect_status_view.setOnClickListener(this);
    }

    private void initWidget() {
        control_btn = findViewById(R.id.control_btn);
        draw_btn = findViewById(R.id.draw_btn);
        material_btn = findViewById(R.id.material_btn);
        grave_btn = findViewById(R.id.grave_btn);

        connect_btn = findViewById(R.id.connect_option);
        connect_btn_up = findViewById(R.id.connect_option_btn);
        about_btn = findViewById(R.id.about_option);

        home_x_view = findViewById(R.id.home_x);
        home_y_view = findViewById(R.id.home_y);
        home_s_view = findViewById(R.id.home_s);

        connect_status_view = findViewById(R.id.connect_status_layout);
        connect_status_textview = findViewById(R.id.connect_status_textview);
    }

    /**
     * Three badge states: disconnected gives gray; connected with status PRINTING or PAUSE gives
     * red "running"; connected with any other non-empty status, e.g. "IDLE", gives green "idle".
     * Connected with no status yet returns early and leaves the previous badge as it was.
     */
    private void updateConnectStatusUI() {
        laserInfo = Constants.currentLaserInfo;
        if (isConnect) {
            if (laserInfo == null || laserInfo.getStatus() == null || laserInfo.getStatus().isEmpty()) {
                return;
            }
            if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                connect_status_textview.setText(R.string.status_connect_run);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_red));
            } else {
                connect_status_textview.setText(R.string.status_connect_ide);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_green));
            }
        } else {
            connect_status_textview.setText(R.string.status_disconnect);
            connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_gray));
        }
    }

    /**
     * Reached only from the engrave button while connected. With an empty or null status it does
     * nothing; a busy machine gets a confirm dialog, any other status opens LaserFileActivity to
     * choose a file.
     */
    private void showPrintingStopDialog() {
        laserInfo = Constants.currentLaserInfo;

        if (laserInfo.getStatus() == null || laserInfo.getStatus().isEmpty()) {
            return;
        }
        isConnect = true;
        if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
            // Skips building a new dialog when one is already showing, so repeated taps open only
            // one.
            if (normalDialog == null || !normalDialog.isShowing()) {
                normalDialog = ToolUtil.openDialog(this);
                normalDialog.setTitle(getResources().getString(R.string.stop_dialog_tips));
                normalDialog.setCancelText(getResources().getString(R.string.cancel));
                normalDialog.setOtherText(getResources().getString(R.string.confirm));
                Point mPoint = new Point();
                getWindowManager().getDefaultDisplay().getSize(mPoint);
                // The dialog takes 90% of the screen width and 40% of its height; on a 1080x2340
                // display that is 972x936 pixels.
                int width = (int) (mPoint.x * 0.9f);
                int height = (int) (mPoint.y * 0.4f);
                normalDialog.setSize(width, height);
                normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                    @Override
                    public void Cancel() {
                        normalDialog.dismiss();
                    }

                    @Override
                    public void Other() {
                        normalDialog.dismiss();
                        // Uses the same IS_WIFI flag as setSocketHandel to choose the transport:
                        // Netty gets the string's bytes, BLE gets the string itself.
                        if (Constants.IS_WIFI) {
                            NettyClient.getInstance(mMainHandler).sendMsgToServer("\u0018".getBytes(), null);
                        } else {
                            BLEService.getInstance(mMainHandler).writeData("\u0018");
                        }
                    }
                });
                normalDialog.show();
            }

        } else {
            Intent intentFile = new Intent(MainActivity.this, LaserFileActivity.class);
            startActivity(intentFile);

        }
    }

    @Override
    public void onClick(View v) {
        // Logs every tapped view id at error level, then dispatches on it below.
        Log.e("onclick----------", "------" + v.getId());
        switch (v.getId()) {
            case R.id.about_option://关于
                Intent intentAbout = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intentAbout);
                break;
            case R.id.control_btn://拍照
                // The camera screen opens only when requestCameraPermiss returns true; its request
                // code 2005 is matched in the last branch of onActivityResult.
                if (requestCameraPermiss()) {
                    CameraActivity.startMe(this, 2005, CameraActivity.MongolianLayerType.IDCARD_POSITIVE);
                }
                break;
            case R.id.draw_btn://绘图
                Intent intentDraw = new Intent(MainActivity.this, DrawActivity.class);
                startActivity(intentDraw);
                break;
            case R.id.material_btn://素材库
                Intent intentMaterial = new Intent(MainActivity.this, MaterialActivity.class);
                startActivity(intentMaterial);
                break;
            case R.id.grave_btn://雕刻
                // Engraving is refused with a toast until a connection is known;
                // showPrintingStopDialog then decides between stopping a running job and choosing
                // a file.
                if (isConnect) {
                    showPrintingStopDialog();

                } else {
                    Toast.makeText(MainActivity.this, R.string.connectFirst, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.connect_option://连接管理
            case R.id.connect_option_btn://连接管理
                Intent intentConnect = new Intent(MainActivity.this, ConnectActivity.class);
                startActivity(intentConnect);
                break;
            case R.id.connect_status_layout://连接状态区域
                // Disconnected taps go to ConnectActivity. Connected taps open PrintingActivity
                // after confirmation only when the machine is PRINTING or PAUSE; an idle or empty
                // status does nothing.
                if (isConnect) {
                    if (laserInfo != null && laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
                        if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                            if (normalDialog == null || !normalDialog.isShowing()) {
                                normalDialog = ToolUtil.openDialog(this);
                                normalDialog.setTitle(getResources().getString(R.string.gravingChange));
                                normalDialog.setCancelText(getResources().getString(R.string.cancel));
                                normalDialog.setOtherText(getResources().getString(R.string.confirm));
                                Point mPoint = new Point();
                                getWindowManager().getDefaultDisplay().getSize(mPoint);
                                int width = (int) (mPoint.x * 0.9f);
                                int height = (int) (mPoint.y * 0.4f);
                                normalDialog.setSize(width, height);
                                normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
                                    @Override
                                    public void Cancel() {
                                        normalDialog.dismiss();
                                    }

                                    @Override
                                    public void Other() {
                                        normalDialog.dismiss();
                                        Intent intentPrinting = new Intent(MainActivity.this, PrintingActivity.class);
                                        startActivity(intentPrinting);
                                    }
                                });
                                normalDialog.show();
                            }
                        }
                    }
                } else {
                    Intent intent = new Intent(MainActivity.this, ConnectActivity.class);
                    startActivity(intent);
                }
                break;

        }

    }

    /**
     * Written by takePhoto before the camera launches and read back in the REQUEST_TAKE_PHOTO_CODE
     * branch of onActivityResult.
     */
    private Uri imageUri;

    /**
     * Does nothing when no camera app can handle the intent or ToolUtil.createImageFile returns
     * null.
     */
    private void takePhoto() {
        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePhoto.resolveActivity(getPackageManager()) != null) {
            File imageFile = ToolUtil.createImageFile(this);
            if (imageFile != null) {
                if (Build.VERSION.SDK_INT >= 24) {
                    imageUri = FileProvider.getUriForFile(this, Constants.FILE_PROVIDER_AUTHORITY, imageFile);
                } else {
                    imageUri = Uri.fromFile(imageFile);
                }
                takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // The request code is matched in onActivityResult; imageUri must still hold this
                // file's URI when the result comes back.
                startActivityForResult(takePhoto, Constants.REQUEST_TAKE_PHOTO_CODE);
            }

        }

    }

    /**
     * Opens the system gallery; the result comes back in the REQUEST_ALBUM_CODE branch of
     * onActivityResult as a content URI.
     */
    private void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, Constants.REQUEST_ALBUM_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo URI is saved in preferences under PHOTO_PATH_KEY, used as both file name and
        // key, then handed to FilterActivity with source tag "0".
        if (requestCode == Constants.REQUEST_TAKE_PHOTO_CODE && resultCode == RESULT_OK) {

            SharedPreferences preferences = getSharedPreferences(Constants.PHOTO_PATH_KEY,
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(Constants.PHOTO_PATH_KEY, imageUri.toString());
            editor.commit();
            Intent intent = new Intent(MainActivity.this, FilterActivity.class);
            intent.putExtra("from", "0");
            intent.putExtra("path", imageUri.toString());
            startActivity(intent);
        } else if (requestCode == Constants.REQUEST_ALBUM_CODE && resultCode == RESULT_OK) {
            // Turns the gallery's content URI into a file path by reading the DATA column of the
            // first row; when the query returns null nothing is opened.
            Uri photoUri = data.getData();
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(photoUri, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(projection[0]);
                String picturePath = cursor.getString(columnIndex);
                Intent intent = new Intent(MainActivity.this, FilterActivity.class);
                intent.putExtra("from", "2");
                intent.putExtra("path", picturePath);
                startActivity(intent);
                cursor.close();
            }

        }else if (requestCode ==2005&&data!=null){
            Intent intent = new Intent(MainActivity.this, FilterActivity.class);
            intent.putExtra("from", "2");
            intent.putExtra("path", data.getStringExtra("imagePath"));
            startActivity(intent);
        }
    }


    @Override
    protected void onResume() {
        Log.i("WelcomingActivity", "onResume");
        super.onResume();
        isActive = true;

        // Same "MKSLASER" preferences file that setLanguage reads the LANGUAGE key from.
        SharedPreferences preferences = getSharedPreferences("MKSLASER",
                Context.MODE_MULTI_PROCESS);
        // The disclaimer is stored as the string "true" or "false", not a boolean, and is shown on
        // every resume until accepted, unless it is still up from an earlier resume.
        String flag=preferences.getString("ACCEPT","false");
        if (!flag.contains("true") && !hasshowdialog) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.disclaimertitle));
            builder.setMessage(getString(R.string.disclaimermsg));
            builder.setCancelable(false);
            // "Read" opens DisclaimerActivity without storing anything and clears the flag, so the
            // dialog appears again on the resume that follows.
            builder.setNeutralButton(getString(R.string.disclaimerread),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hasshowdialog=false;
                            Intent intent = new Intent(MainActivity.this,
                                    DisclaimerActivity.class);
                            startActivity(intent);
                        }
                    });
            // Disagreeing stores "false", drops this activity from AppContext.Activitylist and
            // finishes it.
            builder.setNegativeButton(getString(R.string.disclaimerdisagree), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences preferences = getSharedPreferences("MKSLASER",
                            Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("ACCEPT", "false");
                    editor.commit();
                    hasshowdialog=false;
                    AppContext.Activitylist.remove(MainActivity.this);
                    MainActivity.this.finish();
                }
            });
            // Agreeing stores "true", so the contains check above skips the dialog on every later
            // resume.
            builder.setPositiveButton(getString(R.string.disclaimeragree), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hasshowdialog=false;
                    SharedPreferences preferences = getSharedPreferences("MKSLASER",
                            Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("ACCEPT", "true");
                    editor.commit();
                }
            });

            builder.show();
            // Set after show; the dialog is not cancelable, so only its three buttons close it,
            // and each of them clears this flag.
            hasshowdialog=true;
        }
        // Re-reads the link status on every resume, since it may have changed while
        // ConnectActivity or another screen was in front.
        setSocketHandel();
        updateConnectStatusUI();
    }

    /**
     * Public; asks the client singleton chosen by IS_WIFI for its status, passing mMainHandler,
     * and stores the answer in isConnect without redrawing the badge.
     */
    public void setSocketHandel() {
        if (Constants.IS_WIFI) {
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {
            isConnect = BLEService.getInstance(mMainHandler).getConnectStatus();
        }
    }


    /**
     * 设置语言
     */
    private void setLanguage() {
        // An empty LANGUAGE value is passed on as "" when nothing has been stored yet.
        SharedPreferences info = getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS);
        String lan = info.getString("LANGUAGE", "");
        Log.i("setLanguage-----", "----------" + lan);
        SharedPreferences.Editor editor = getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS).edit();

        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // ToolUtil.getLan turns the stored value into a Locale and receives the editor, so
        // anything it puts there is committed at the end of this method.
        configuration.locale = ToolUtil.getLan(lan, editor);

        // Changes the shared Resources in place, so string lookups and layouts inflated after this
        // call use the new locale.
        resources.updateConfiguration(configuration, metrics);
        editor.commit();
    }

    /**
     * 设置语言
     */
    private void oldsetLanguage() {
        SharedPreferences info = getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS);
        String lan = info.getString("LANGUAGE", "");
        Log.i("setLanguage-----", "----------" + lan);
        SharedPreferences.Editor editor = getSharedPreferences("MKSLASER", Context.MODE_MULTI_PROCESS).edit();

        // Checked before "zh" and "en" because matching uses contains; "auto" contains neither,
        // and a value like "zh_TW" still maps to Simplified Chinese.
        if (lan.contains("auto")) {
            editor.putString("LANGUAGE", "auto");
            if (getResources().getConfiguration().locale.getLanguage().contains("zh")) {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                resources.updateConfiguration(configuration, metrics);

            } else {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                configuration.locale = Locale.ENGLISH;
                resources.updateConfiguration(configuration, metrics);
            }
        } else if (lan.contains("zh")) {
            editor.putString("LANGUAGE", "zh");
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
            resources.updateConfiguration(configuration, metrics);
        } else if (lan.contains("en")) {
            Log.i("setLanguage-----", "-----lan.contains(\"en\")-----" + lan);
            editor.putString("LANGUAGE", "en");
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            configuration.locale = Locale.ENGLISH;
            resources.updateConfiguration(configuration, metrics);
        } else {
            // The fallback asks the JVM default locale rather than the resource configuration,
            // e.g. "zh_CN" gives Chinese and "en_US" gives English.
            if(Locale.getDefault().toString().contains("zh")){
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                resources.updateConfiguration(configuration, metrics);
                editor.putString("LANGUAGE", "auto");
            }else {
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                configuration.locale = Locale.ENGLISH;
                resources.updateConfiguration(configuration, metrics);
                editor.putString("LANGUAGE", "auto");
            }
        }
        // One commit covers whichever LANGUAGE value the branch above put into the editor.
        editor.commit();
    }


}

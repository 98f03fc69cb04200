/*
 * Loads one picture, lets the user pick one of four styles and tune brightness, contrast and
 * threshold, shows the filtered preview, and saves the result for the slice settings screen.
 * onCreate decodes the source into baseBitmap and mBitmap, then resetBitmap sets the slider
 * defaults and calls filterImage. filterImage shows a progress dialog and queues work on a single
 * background thread that adjusts baseBitmap, applies the chosen style and stores the result in
 * lastBitmap. It then messages filterHandler, which updates the style boxes, threshold slider and
 * preview on the UI thread. Slider releases, step buttons, popup picks and style boxes all end in
 * filterImage, so lastBitmap is what the next button saves, while mMainHandler takes connection
 * events from the Wi-Fi or BLE client and redraws the status badge.
 */
package evbenor.com.mkslaser.Activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.OnRecyclerViewOnClickListener;
import evbenor.com.mkslaser.Models.FileInfo;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BLEService;
import evbenor.com.mkslaser.Utils.BeautyUtil;
import evbenor.com.mkslaser.Utils.BitmapUtils;
import evbenor.com.mkslaser.Utils.CheckBoxUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.NumberPickerPopupWindow;
import evbenor.com.mkslaser.views.SeekbarItem;

public class FilterActivity extends BaseActivity implements View.OnClickListener, OnRecyclerViewOnClickListener {

    private static int MAX_PROGRESS = 255;  // 最大值
    private static int MIN_PROGRESS = 128;  // 最小值

    /**
     * Created in onCreate and handed to the Wi-Fi or BLE client in setSocketHandel;
     * SOCKET_CONNECT, code 5 and SOCKET_CONNECT_SUCCESS change isConnect, and every message then
     * redraws the status badge.
     */
    public static Handler mMainHandler;

    private View filterActivityView;

    /**
     * The brightness and contrast panels replace the tool and next rows while open; onClick swaps
     * their visibility both ways.
     */
    private View filter_brightness_layout, filter_contrast_layout, filter_next_layout, filter_tool_layout;

    private View re_back_btn, next_btn, connect_status_view;
    private TextView connect_status_textview;

    private View style_brightness_btn, style_contrast_btn;

    private ImageView filter_image;
    private Button seekBar_bar_brightness_confirm;
    private Button seekBar_bar_contrast_confirm;
    private SeekBar seekBar_bar_brightness;
    private SeekBar seekBar_bar_contrast;
    @BindView(R.id.style_reset)
    ImageButton style_reset;
    /**
     * CheckBoxUtil turns the checked box into the string code "0" to "3" that filterImage and
     * filterHandler switch on; changeRadios keeps at most one box checked.
     */
    @BindViews({R.id.filter_gray, R.id.filter_black, R.id.filter_sketch, R.id.filter_dither})
    List<CheckBox> radios;

    private SeekbarItem seekBar_brightness;
    private SeekbarItem seekBar_contrast;
    private SeekbarItem seekBar_threshold;
    private NumberPickerPopupWindow numberPickerPopupWindow;

    /**
     * May be replaced by a filtered copy in changeBC or set back to baseBitmap by reset;
     * filterImage only needs it to be non-null.
     */
    private Bitmap mBitmap;
    /**
     * The decoded source picture. Every filterImage run starts from it, so settings replace each
     * other instead of stacking on earlier output.
     */
    private Bitmap baseBitmap;
    /**
     * Latest filter result, written on the worker thread, shown by filterHandler and saved by the
     * next button.
     */
    private Bitmap lastBitmap;

    /**
     * Slider progress minus 100, so progress 0 to 200 gives -100 to 100, with 0 at the default
     * progress of 100.
     */
    private float mBrightness = 0f;  // 亮度
    /**
     * Slider progress divided by 50, so 0 to 160 gives 0 to 3.2; the default progress of 80 gives
     * 1.6.
     */
    private float mContrast = 0f;    // 对比度
    /**
     * Raw threshold slider progress, 128 by default, used only by the black-and-white style.
     */
    private float mThreshold = 0f;    // 阈值

    /**
     * Decides whether a number picked in the popup sets brightness (0) or contrast (1).
     */
    private int style_Index = 0; // 0=亮度，1=对比度

    private boolean isConnect;
    private LaserInfo laserInfo;

    @BindView(R.id.seekBar_bar_brightness_decrease)
    ImageButton seekBar_bar_brightness_decrease;
    @BindView(R.id.seekBar_bar_brightness_increase)
    ImageButton seekBar_bar_brightness_increase;
    @BindView(R.id.seekBar_bar_contrast_decrease)
    ImageButton seekBar_bar_contrast_decrease;
    @BindView(R.id.seekBar_bar_contrast_increase)
    ImageButton seekBar_bar_contrast_increase;

    @BindView(R.id.filter_brightness_value)
    TextView filter_brightness_value;
    @BindView(R.id.filter_contrast_value)
    TextView filter_contrast_value;
    private NormalDialog normalDialog;
    private ProgressDialog progressDialog;
    private boolean isFilting =false;
    /**
     * Static, so every instance of this screen shares one worker thread and one queue of filter
     * runs.
     */
    private static final ExecutorService FILTER_RUNS = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // Views are looked up before initWidgetListener attaches listeners to them.
        initWidget();
        initWidgetListener();
        // Binding must come before resetBitmap below, which reads the bound check boxes.
        ButterKnife.bind(this);
        Intent intent = getIntent();
        String val = intent.getStringExtra("from");
        Log.e("onCreate---val---", String.valueOf(val));
        // "from" picks the source: "0" a content URI, "1" a drawable resource id sent as a string,
        // and "2" a content URI that is also turned upright and saved as a copy.
        if (!val.isEmpty()) {
            if (val.equals("0")) {
                String imgUri = intent.getStringExtra("path");
                Uri uri = Uri.parse(imgUri);
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                Rect rect = new Rect(0, 0, 0, 0);
                // This first pass only fills options with the image's size, so a large image costs
                // no memory before sampling.
                options.inJustDecodeBounds = true;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, rect, options);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The result becomes inSampleSize, so the second decode shrinks each side by that
                // factor; a size of 2 turns a 4000 x 3000 picture into 2000 x 1500.
                int size = BitmapUtils.computeSampleSize(options, -1, 4000000);
                Log.e("filter--", "onCreate: size=====" + String.valueOf(size));
                options.inSampleSize = size;
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inInputShareable = true;
                // Four bytes per pixel, so the BeautyUtil filters get full colour with alpha.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // A fresh stream is opened because the bounds pass already read the first one.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in, rect, options);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                mBitmap = bitmap;
                baseBitmap = bitmap;

                filter_image.setImageBitmap(bitmap);


            } else if (val.equals("1")) {
                String imgUri = intent.getStringExtra("path");
                mBitmap = BitmapFactory.decodeResource(getResources(), Integer.parseInt(imgUri));
                filter_image.setImageBitmap(mBitmap);
                baseBitmap = mBitmap;
            } else if (val.equals("2")) {
                String imgUri = intent.getStringExtra("path");
                // The orientation is read from the URI before decoding, and rotateImage applies it
                // once the pixels are loaded.
                int orientation = BitmapUtils.getOrientation(this, Uri.parse(imgUri));
                Uri uri = Uri.parse(imgUri);
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                Rect rect = new Rect(0, 0, 0, 0);
                options.inJustDecodeBounds = true;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, rect, options);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int size = BitmapUtils.computeSampleSize(options, -1, 4000000);
                Log.e("filter--", "onCreate: size=====" + String.valueOf(size));
                options.inSampleSize = size;
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inInputShareable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in, rect, options);
                    bitmap = BitmapUtils.rotateImage(bitmap, orientation);
                } catch (IOException e) {
                    e.printStackTrace();
                }


                mBitmap = bitmap;
                baseBitmap = bitmap;

                filter_image.setImageBitmap(bitmap);
                // Stores a copy of the upright picture; the returned path is only logged.
                String t = ToolUtil.saveImage(FilterActivity.this, bitmap, 100);
                Log.e("filter-save--create----", "===" + t);

            }
        }


        // If decoding failed or "from" matched no case, the launcher icon becomes the picture, so
        // later steps always get a non-null bitmap.
        if (mBitmap == null) {
            mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            baseBitmap = mBitmap;
        }
        // Gives the next button something to save before the first filter run finishes.
        lastBitmap = mBitmap;
        // Sets the default values and style and starts the first filter run.
        resetBitmap();

        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Constants.SOCKET_CONNECT:
                        isConnect = false;
                        break;
                    case 5:
                        dealMassage(msg.obj.toString());
                        break;
                    case Constants.SOCKET_CONNECT_SUCCESS:
                        isConnect = true;
                        break;
                }
                // Runs after every message, including codes the switch ignores.
                updateConnectStatusUI();
            }
        };

        // Runs after mMainHandler is created, so the handler passed to the client's getInstance is
        // not null.
        setSocketHandel();
        updateConnectStatusUI();
    }

    private void updateConnectStatusUI() { // 更新连接状态

        // Reads the shared laser info that the connection clients keep in Constants.
        laserInfo = Constants.currentLaserInfo;
        // A connected device with no status yet leaves the badge unchanged; only a disconnect
        // turns it gray.
        if (!isConnect || laserInfo == null || laserInfo.getStatus() == null || laserInfo.getStatus().isEmpty()) {
            if (!isConnect) {
                connect_status_textview.setText(R.string.status_disconnect);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_gray));
            }
        } else {
            // PRINTING or PAUSE shows the red running badge; any other non-empty status shows the
            // green idle badge.
            if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                connect_status_textview.setText(R.string.status_connect_run);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_red));
            } else {
                connect_status_textview.setText(R.string.status_connect_ide);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_green));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("FilterActivity--", "onResume");
        // The connection may have changed while another screen was in front, so the client is
        // asked again before the badge is redrawn.
        setSocketHandel();
        // 更新UI
        updateConnectStatusUI();
        isFilting = false;
    }

    public void setSocketHandel() {
        // Constants.IS_WIFI picks which client holds the connection; both report it through
        // getConnectStatus.
        if (Constants.IS_WIFI) {
            // wifi
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        } else {// ble
            isConnect = BLEService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * Marks the device connected once the shared laser info has a non-empty status; it never sets
     * isConnect back to false.
     */
    private void dealMassage(String message) {
        // 进行消息处理
        laserInfo = Constants.currentLaserInfo;
        if (laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {

            //连接成功
            isConnect = true;
        }
    }

    private void initWidgetListener() {
        re_back_btn.setOnClickListener(this);
        next_btn.setOnClickListener(this);
        connect_status_view.setOnClickListener(this);

        style_brightness_btn.setOnClickListener(this);
        style_contrast_btn.setOnClickListener(this);

        seekBar_bar_brightness_confirm.setOnClickListener(this);
        seekBar_bar_contrast_confirm.setOnClickListener(this);


        seekBar_brightness.setOnSeekBarViewChangeListener(new SeekbarItem.OnSeekBarViewChangeListener() {
            @Override
            public void ChangeItem(int index, int seekbar_progress) {
                Log.i("-----", "ChangeItem: ----" + seekbar_progress);

                if (index == 0) {// 亮度
                    // For example, progress 150 gives brightness 50 and progress 40 gives -60.
                    mBrightness = (seekbar_progress - 100);  // 进度减去100 得到亮度值
                    Log.i("-----", "mBrightness: ----" + (-mBrightness));
                    filterImage();
                }

            }
        });

        seekBar_contrast.setOnSeekBarViewChangeListener(new SeekbarItem.OnSeekBarViewChangeListener() {
            @Override
            public void ChangeItem(int index, int seekbar_progress) {
                Log.i("-----", "ChangeItem: ----" + seekbar_progress);
                if (index == 0) {// 对比度
                    // For example, progress 100 gives contrast 2.0.
                    mContrast = seekbar_progress / 50.0f;
                    Log.i("-----", "mContrast: ----" + mContrast);
                    filterImage();
                }
            }
        });
        seekBar_threshold.setOnSeekBarViewChangeListener(new SeekbarItem.OnSeekBarViewChangeListener() {
            @Override
            public void ChangeItem(int index, int seekbar_progress) {
                Log.i("-----", "ChangeItem: -seekBar_threshold---" + seekbar_progress);
                if (index == 0) {// 阈值

                    mThreshold = seekbar_progress;
                    filterImage();
                }
            }
        });


        // While dragging, only the label follows the thumb; the filter runs once on release, so a
        // drag queues one run instead of one per step.
        seekBar_bar_contrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                filter_contrast_value.setText(String.valueOf(seekBar.getProgress()) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                filter_contrast_value.setText(String.valueOf(seekBar.getProgress()) + "%");
                mContrast = seekBar.getProgress() / 50.0f;
                filterImage();
            }
        });


        seekBar_bar_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                filter_brightness_value.setText(String.valueOf(seekBar.getProgress()) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                filter_brightness_value.setText(String.valueOf(seekBar.getProgress()) + "%");
                mBrightness = (seekBar.getProgress() - 100);  // 进度减去100 得到亮度值
                Log.i("-----", "mBrightness: ----" + (-mBrightness));
                filterImage();
            }
        });
    }

    /**
     * Filters at once on the UI thread, keyed by checkedValue. The codes "100", "101" and "102"
     * re-run the adjustments under the current style, while "0" to "3" switch style and replace
     * mBitmap. The dither and black-and-white branches start from baseBitmap, while the other
     * styles adjust mBitmap, which an earlier style code may already have filtered. Any exception
     * is printed and the preview stays as it was.
     */
    private void changeBC(String checkedValue) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String checkedValues = CheckBoxUtil.getOne(radios);
                    Log.i("changeBC", "run: checkedValues===" + checkedValues);
                    if (mBitmap != null) {
                        Bitmap newBitmap = null;
                        if (checkedValue.equals("101")) {
                            if (checkedValues.equals("3")) {// 抖动风格
                                newBitmap = BeautyUtil.convertGreyImgByFloyd(BeautyUtil.beautyImageTestb(baseBitmap, mContrast, mBrightness));
                            } else if (checkedValues.equals("1")) {// 黑白风格
                                newBitmap = BeautyUtil.bwImage(BeautyUtil.beautyImageTestb(baseBitmap, mContrast, mBrightness), mThreshold, mContrast, mBrightness);
                            } else {
                                newBitmap = BeautyUtil.beautyImageTestb(mBitmap, mContrast, mBrightness);
                            }
                            filter_image.setImageBitmap(newBitmap);
                            lastBitmap = newBitmap;

                        } else if (checkedValue.equals("100")) {
                            if (checkedValues.equals("3")) {// 抖动风格
                                newBitmap = BeautyUtil.convertGreyImgByFloyd(BeautyUtil.beautyImageTestb(baseBitmap, mContrast, mBrightness));
                            } else if (checkedValues.equals("1")) {// 黑白风格
                                newBitmap = BeautyUtil.bwImage(BeautyUtil.beautyImageTestb(baseBitmap, mContrast, mBrightness), mThreshold, mContrast, mBrightness);
                            } else {
                                newBitmap = BeautyUtil.beautyImageTestb(mBitmap, mContrast, mBrightness);
                            }
                            filter_image.setImageBitmap(newBitmap);
                            lastBitmap = newBitmap;

                        } else if (checkedValue.equals("102")) {// 阈值
                            newBitmap = BeautyUtil.bwImage(BeautyUtil.beautyImageTestb(baseBitmap, mContrast, mBrightness), mThreshold, mContrast, mBrightness);
                            filter_image.setImageBitmap(newBitmap);
                            lastBitmap = newBitmap;
                        } else if (checkedValue.equals("0")) {
                            seekBar_threshold.setVisibility(View.GONE);
                            newBitmap = BeautyUtil.beautyImage(baseBitmap, "black");
                            filter_image.setImageBitmap(newBitmap);
                            mBitmap = newBitmap;
                            lastBitmap = newBitmap;
                        } else if (checkedValue.equals("1")) {// 黑白风格
                            seekBar_threshold.setVisibility(View.VISIBLE);
                            newBitmap = BeautyUtil.bwImage(baseBitmap, mThreshold, mContrast, mBrightness);
                            filter_image.setImageBitmap(newBitmap);
                            mBitmap = newBitmap;
                            lastBitmap = newBitmap;
                        } else if (checkedValue.equals("2")) {
                            filterImage();
                        } else if (checkedValue.equals("3")) {// 抖动风格
                            seekBar_threshold.setVisibility(View.GONE);
                            newBitmap = BeautyUtil.convertGreyImgByFloyd(baseBitmap);
                            filter_image.setImageBitmap(newBitmap);
                            mBitmap = newBitmap;
                            lastBitmap = newBitmap;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initWidget() {
        filterActivityView = findViewById(R.id.FilterActivity_layout);
        re_back_btn = findViewById(R.id.re_back_btn);
        next_btn = findViewById(R.id.style_next);
        filter_image = findViewById(R.id.filter_image);
        seekBar_brightness = findViewById(R.id.seekBar_brightness);
        seekBar_contrast = findViewById(R.id.seekBar_contrast);
        seekBar_threshold = findViewById(R.id.seekBar_threshold);

        connect_status_view = findViewById(R.id.connect_status_layout);
        connect_status_textview = findViewById(R.id.connect_status_textview);

        numberPickerPopupWindow = new NumberPickerPopupWindow(this);
        // Picks from this popup arrive in onItemClick(View, String, int).
        numberPickerPopupWindow.setOnItemClickListener(this);

        style_brightness_btn = findViewById(R.id.style_brightness);
        style_contrast_btn = findViewById(R.id.style_contrast);
        filter_tool_layout = findViewById(R.id.filter_tool_layout);
        filter_brightness_layout = findViewById(R.id.filter_brightness_layout);
        filter_contrast_layout = findViewById(R.id.filter_contrast_layout);
        filter_next_layout = findViewById(R.id.filter_next_layout);

        seekBar_bar_brightness_confirm = findViewById(R.id.seekBar_bar_brightness_confirm);
        seekBar_bar_contrast_confirm = findViewById(R.id.seekBar_bar_contrast_confirm);
        seekBar_bar_contrast = findViewById(R.id.seekBar_bar_contrast);
        seekBar_bar_brightness = findViewById(R.id.seekBar_bar_brightness);
    }

    @OnClick({R.id.filter_gray, R.id.filter_black, R.id.filter_sketch, R.id.filter_dither})
    void changeRadios(CheckBox checkBox) {
        CheckBoxUtil.unCheck(radios);
        checkBox.setChecked(true);
        // The three SeekbarItem sliders and the values go back to the same defaults resetBitmap
        // uses.
        seekBar_brightness.setSeekBarProgress(100);
        seekBar_contrast.setSeekBarProgress(80);
        seekBar_threshold.setSeekBarProgress(128);
        mBrightness = 0f;
        mContrast = 1.6f;
        mThreshold = 128f;
        // The filter runs after the reset, so the new style starts from the defaults.
        filterImage();
    }

    private void filterImage() {
        // 图片滤镜处理
        final String checkedValues = CheckBoxUtil.getOne(radios);
        // Shown before queuing and closed by filterHandler; repeated calls reuse one dialog.
        showProgressDialog(getResources().getString(R.string.dlg_title), getResources().getString(R.string.loading));
        // The filter runs off the UI thread, one run at a time in the order asked, so after rapid
        // slider moves the last run asked for is what stays on screen.
        FILTER_RUNS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("changeBC", "run: checkedValues===" + checkedValues);
                    if (mBitmap != null) {
                        Bitmap bitmap = null;

                        // A new Message has what 0, so a style code matching none of the four
                        // sends 0 and leaves lastBitmap null.
                        Message msg = new Message();
                        // Adjustments come first and the style second; at the defaults this is
                        // contrast 1.6 and brightness 0 on the source picture.
                        Bitmap bmp=   BeautyUtil.beautyImageTestb(baseBitmap, mContrast, mBrightness);
                        if (checkedValues.equals("0")) {
                            msg.what = 0;
                            bitmap = BeautyUtil.beautyImage(bmp, "black");
                        }
                        else if (checkedValues.equals("1")) {// 黑白风格
                            msg.what =1;
                                bitmap = BeautyUtil.bwImage(bmp, mThreshold, mContrast, mBrightness);
                        } else if (checkedValues.equals("2")) {
                            msg.what =2;
                            bitmap = BeautyUtil.testGaussBlur(bmp,10,10);

                        } else if (checkedValues.equals("3")) {// 抖动风格
                            msg.what =3;
                            bitmap = BeautyUtil.convertGreyImgByFloyd(bmp);
                        }
                     // Stored before the message is sent, so filterHandler finds this run's bitmap
                     // or a newer one.
                     lastBitmap = bitmap;
                        filterHandler.sendMessage(msg);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * 滤镜处理完成后更新UI
     */
    private Handler filterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    seekBar_threshold.setVisibility(View.GONE);
                    CheckBoxUtil.checkOne(radios, "0");
                    break;
                case 1:// 黑白风格
                    seekBar_threshold.setVisibility(View.VISIBLE);
                    CheckBoxUtil.checkOne(radios, "1");
                    break;
                case 2:
                    seekBar_threshold.setVisibility(View.GONE);
                    CheckBoxUtil.checkOne(radios, "2");
                    break;
                case 3:// 抖动风格
                    seekBar_threshold.setVisibility(View.GONE);
                    CheckBoxUtil.checkOne(radios, "3");
                    break;
                default:
                    seekBar_threshold.setVisibility(View.GONE);
                    break;
            }
            filter_image.setImageBitmap(lastBitmap);
            closeProgressDialog();
           isFilting = false;
        }

    };


    @OnClick(R.id.style_reset)
    void clickReset() {
        // Drops any filtered copy kept in mBitmap, so filtering restarts from the source picture.
        mBitmap = baseBitmap;
        filter_image.setImageBitmap(mBitmap);
        resetBitmap();
    }

    public void resetBitmap() {
        // 包括滤镜和调整效果点击Reset 按钮,恢复
        seekBar_brightness.setSeekBarProgress(100);
        seekBar_contrast.setSeekBarProgress(80);
        seekBar_threshold.setSeekBarProgress(128);
        seekBar_bar_brightness.setProgress(100);
        seekBar_bar_contrast.setProgress(80);

        // These limits match the step-button clamps: 200 for brightness (value 100) and 160 for
        // contrast (value 3.2).
        seekBar_bar_brightness.setMax(200);
        seekBar_bar_contrast.setMax(160);

        mBrightness = 0f;   // 亮度默认值
        mContrast = 1.6f;    // 对比度默认值
        mThreshold = 128f;   // 阈值默认值

        // Selects the first style before filterImage reads the checked box.
        CheckBoxUtil.checkOne(radios, "0");
        filterImage();
    }


    @OnClick(R.id.seekBar_bar_brightness_decrease)
    void clickSeekBar_bar_brightness_decrease() {// 亮度减少
        // The progress is rebuilt from the stored value; brightness 0 gives 99, so the value
        // becomes -1. At progress 0 the clamp keeps it at 0.
        int progress_dec = (int) (100 + mBrightness - 1);
        if (progress_dec < 0) {
            progress_dec = 0;
        }

        mBrightness = progress_dec - 100;  // 进度减去100 得到亮度值
        seekBar_bar_brightness.setProgress(progress_dec);
        filter_brightness_value.setText(String.valueOf(progress_dec) + "%");
        filterImage();
    }

    @OnClick(R.id.seekBar_bar_brightness_increase)
    void clickSeekBar_bar_brightness_increase() {// 亮度增加
        // The same step upward, clamped at 200; brightness 100 stays at progress 200.
        int progress_inc = (int) (100 + mBrightness + 1);
        if (progress_inc > 200) {
            progress_inc = 200;
        }
        mBrightness = progress_inc - 100;  // 进度减去100 得到亮度值
        seekBar_bar_brightness.setProgress(progress_inc);
        filter_brightness_value.setText(String.valueOf(progress_inc) + "%");
        filterImage();
    }

    @OnClick(R.id.seekBar_bar_contrast_decrease)
    void clickSeekBar_bar_contrast_decrease() {// 对比度减少

        // For example, contrast 1.6 gives 80 - 1 = 79, which is 1.58. Rounded, as a float error
        // such as 104.99 would otherwise skip or stick a step.
        int progress_dec = Math.round(mContrast * 50) - 1;
        if (progress_dec < 0) {
            progress_dec = 0;
        }
        mContrast = progress_dec / 50.0f;
        seekBar_bar_contrast.setProgress(progress_dec);
        filter_contrast_value.setText(String.valueOf(progress_dec));
        filterImage();
    }

    @OnClick(R.id.seekBar_bar_contrast_increase)
    void clickSeekBar_bar_contrast_increase() {// 对比度增加

        // For example, 1.6 gives 81, which is 1.62; the clamp at 160 holds contrast at 3.2 or
        // below.
        int progress_inc = Math.round(mContrast * 50) + 1;
        if (progress_inc > 160) {
            progress_inc = 160;
        }
        mContrast = progress_inc / 50.0f;
        seekBar_bar_contrast.setProgress(progress_inc);
        filter_contrast_value.setText(String.valueOf(progress_inc));
        filterImage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.re_back_btn:
                finish();
                break;
            case R.id.style_next:
                // 保存图片和Bitmap,并传到下一个页面
                String checkedValues = CheckBoxUtil.getOne(radios);
                // Saves the filtered picture as shown; that path is only logged.
                String savedFile = ToolUtil.saveImage(FilterActivity.this, lastBitmap, 100);
                // The copy from getContentBitmap is the one passed on; if saving it returns null,
                // no new screen opens.
                String savedFile2 = ToolUtil.saveImage(FilterActivity.this, ToolUtil.getContentBitmap(lastBitmap), 100);
                Log.e("savedFile----------", String.valueOf(savedFile));
                Log.e("savedFile2----------", String.valueOf(savedFile2));
                if (savedFile2 != null) {
                    Intent intent = new Intent(FilterActivity.this, SliceSettingsActivity.class);
                    intent.putExtra("from", "0");
                    intent.putExtra("path", savedFile2);
                    // The slice settings screen is told whether the dither style (3) was used.
                    if (checkedValues.equals("3")) {
                        intent.putExtra("isDither", true);
                    } else {
                        intent.putExtra("isDither", false);
                    }
                    startActivity(intent);
                }

                break;
            case R.id.connect_status_layout:    // 切换连接页
                // A connected device that is printing or paused opens the printing screen; a
                // connected idle device does nothing; a disconnected device opens the connect
                // screen.
                if (isConnect) {
                    if (laserInfo != null && laserInfo.getStatus() != null && !laserInfo.getStatus().isEmpty()) {
                        if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {

                            Intent intent = new Intent(this, PrintingActivity.class);
                            startActivity(intent);
                        }
                    }
                } else {
                    Intent intent = new Intent(this, ConnectActivity.class);
                    startActivity(intent);
                }

                break;
            case R.id.style_brightness:// 亮度

                // Opening a panel hides the tool and next rows; its confirm button brings them
                // back.
                filter_tool_layout.setVisibility(View.GONE);
                filter_next_layout.setVisibility(View.GONE);
                filter_brightness_layout.setVisibility(View.VISIBLE);
                break;
            case R.id.seekBar_bar_brightness_confirm:// 确定亮度图层

                filter_tool_layout.setVisibility(View.VISIBLE);
                filter_next_layout.setVisibility(View.VISIBLE);
                filter_brightness_layout.setVisibility(View.GONE);
                break;
            case R.id.style_contrast:// 对比度
                filter_tool_layout.setVisibility(View.GONE);
                filter_next_layout.setVisibility(View.GONE);
                filter_contrast_layout.setVisibility(View.VISIBLE);
                break;
            case R.id.seekBar_bar_contrast_confirm:// 确定对比度图层

                filter_tool_layout.setVisibility(View.VISIBLE);
                filter_next_layout.setVisibility(View.VISIBLE);
                filter_contrast_layout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    private void showProgressDialog(String title, String msg) {
        Log.i("---", "showProgressDialog: ");
        // The first call creates an indeterminate dialog that the user cannot cancel; later calls
        // reuse it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(FilterActivity.this, title, msg, true, false);
        } else if (progressDialog.isShowing()) {
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
        }
        progressDialog.show();
    }

    private void closeProgressDialog() {
        Log.i("---", "closeProgressDialog: ");
        // Does nothing if no dialog was ever created or it is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Required by OnRecyclerViewOnClickListener; does nothing on this screen.
     */
    @Override
    public void onItemClick(View view, PrinterFiles fileInfo, int position) {

    }

    @Override
    public void onItemClick(View view, FileInfo fileInfo, int position) {

    }

    @Override
    public void onItemClick(View view, String sliceValues, int position) {
        // The popup sends its value as text; text that is not a whole number makes parseInt throw
        // NumberFormatException.
        Log.i("onItemClick--", "ok---------" + sliceValues);

        if (style_Index == 0) {// 亮度调整中
            // Same mapping as the slider: "120" gives brightness 20.
            mBrightness = (Integer.parseInt(sliceValues) - 100);
        } else if (style_Index == 1) {// 对比度调整中
            // Same mapping as the slider: "120" gives contrast 2.4.
            mContrast = Integer.parseInt(sliceValues) / 50.0f;
        }
        filterImage();
    }
}

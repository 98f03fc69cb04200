/*
 * Runs the drawing screen for the laser app. The user sketches on a DecalView with a brush or an
 * eraser, each with six size presets, and can undo, redo, clear after a confirmation, add text as
 * a decal, or set a background from the camera or the gallery. The next-step button renders the
 * canvas to a saved image and opens FilterActivity with its path. A status badge shows the device
 * link, over Wi-Fi through NettyClient or over BLE through BLEService. Both services get the
 * static mMainHandler, and onCreate finds the views before wiring their listeners.
 */
package evbenor.com.mkslaser.Activitys;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.Service.BLEService;
import evbenor.com.mkslaser.Utils.BitmapUtils;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;
import evbenor.com.mkslaser.views.DecalView;
import evbenor.com.mkslaser.views.InputDialog;
import evbenor.com.mkslaser.views.NormalDialog;

@SuppressLint("HandlerLeak")
public class DrawActivity extends BaseActivity implements View.OnClickListener, DecalView.Callback, Handler.Callback {

    /**
     * draw_next_step_btn_layout is shown by setToolDefault, and draw_tool_item_layout is the
     * size-preset row shown only while the brush or eraser is selected.
     */
    private View mNextStepView,mUndoView,mRedoView,mClearView,mAddtextView,takephotoView,albumView, draw_next_step_btn_layout;
    private View draw_tool_item_layout, layout0,layout1,layout2,layout3,layout4,layout5;
    private DecalView mPaletteView;
    private ImageButton draw_blush_btn, draw_eraser_btn;
    private ImageView imageView0,imageView1,imageView2,imageView3,imageView4,imageView5;
    private View re_back_btn;

    private View connect_status_view;
    private TextView connect_status_textview;
    /**
     * Set by setSocketHandel from the service's connect status and by the socket messages handled
     * in mMainHandler; it picks the badge colour and what a tap on the badge opens.
     */
    private boolean isConnect = false;
    private LaserInfo laserInfo;

    /**
     * True from setSocketHandel (onCreate and onResume) until onPause; device-data messages are
     * ignored while false.
     */
    private boolean isActive = false;
    /**
     * At most one of these is true: selecting one tool clears the other, and tapping the selected
     * tool again clears both.
     */
    private boolean isBlush = false, isEraser = false;
    /**
     * Each tool keeps its own preset index (0 to 5), so switching tools re-highlights the size
     * last picked for that tool.
     */
    private int draw_blush_index = 0, draw_eraser_index = 0;
    /**
     * Filled in preset order by initWidgetListener; a preset index is a position in this list, so
     * the order must match the sizes in setChoose.
     */
    private ArrayList<ImageView> imageViewList = new ArrayList<>();

    private Handler mHandler;
    private static final int MSG_SAVE_SUCCESS = 1;
    private static final int MSG_SAVE_FAILED = 2;
    private ProgressDialog mSaveProgressDlg;
    private NormalDialog normalDialog;
    private InputDialog inputDialog;
    private Uri mImageUri;

    /**
     * Public and static so other classes can post to it; it is handed to NettyClient or BLEService
     * in setSocketHandel.
     */
    public static Handler mMainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the camera output uri saved in onSaveInstanceState, so a result that
            // arrives after recreation can still be read.
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }
        setContentView(R.layout.activity_draw);
        initWidget();
        initWidgetListener();

        mHandler = new Handler(this);
        // Every message, whatever its what value, ends with a badge refresh; a what of 5 carries
        // device data and is only read while the screen is active.
        mMainHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 5:
                        if (isActive){
                            dealMassage(msg.obj.toString());
                        }
                        break;
                    case Constants.SOCKET_CONNECT_SUCCESS:
                        isConnect = true;
                        break;
                    case Constants.SOCKET_CONNECT:
                        isConnect = false;
                        break;
                }
                updateConnectStatusUI();
            }
        };
        setSocketHandel();
        updateConnectStatusUI();
        setToolDefault();
    }

    private void updateConnectStatusUI(){
        // A connected link with a non-empty status gives red for PRINTING or PAUSE and green
        // otherwise; a disconnected link gives gray. A connected link with no status yet leaves
        // the badge unchanged.
        laserInfo = Constants.currentLaserInfo;
        if (isConnect && laserInfo!=null && laserInfo.getStatus()!=null && !laserInfo.getStatus().isEmpty()) {
            if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")) {
                connect_status_textview.setText(R.string.status_connect_run);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_red));
            } else {
                connect_status_textview.setText(R.string.status_connect_ide);
                connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_green));
            }
        }else if (!isConnect){
            connect_status_textview.setText(R.string.status_disconnect);
            connect_status_view.setBackground(getDrawable(R.drawable.corner_bg_gray));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("DrawActivity--","onResume");
        setSocketHandel();
        updateConnectStatusUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    public void setSocketHandel(){
        // Marks the screen active, then reads the current link state from whichever transport
        // Constants.IS_WIFI selects, passing mMainHandler to its getInstance.
        isActive = true;
        if(Constants.IS_WIFI){
            isConnect = NettyClient.getInstance(mMainHandler).getConnectStatus();
        }else {
            isConnect = BLEService.getInstance(mMainHandler).getConnectStatus();
        }
    }

    /**
     * The text is unused; the status is read from Constants.currentLaserInfo, and a non-empty
     * status counts as proof of a connection.
     */
    private void dealMassage(String msg) {
        laserInfo = Constants.currentLaserInfo;
        if (laserInfo.getStatus()!=null && !laserInfo.getStatus().isEmpty()){
            isConnect = true;
        }
    }

    private void initWidgetListener() {

        re_back_btn.setOnClickListener(this);

        mUndoView.setOnClickListener(this);
        mRedoView.setOnClickListener(this);
        // Both start disabled and stay so until DecalView reports a change through
        // onUndoRedoStatusChanged.
        mUndoView.setEnabled(false);
        mRedoView.setEnabled(false);

        draw_eraser_btn.setOnClickListener(this);
        draw_blush_btn.setOnClickListener(this);
        mClearView.setOnClickListener(this);
        mNextStepView.setOnClickListener(this);
        takephotoView.setOnClickListener(this);
        albumView.setOnClickListener(this);

        connect_status_view.setOnClickListener(this);

        imageView0.setOnClickListener(this);
        imageView1.setOnClickListener(this);
        imageView2.setOnClickListener(this);
        imageView3.setOnClickListener(this);
        imageView4.setOnClickListener(this);
        imageView5.setOnClickListener(this);
        layout0.setOnClickListener(this);
        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);
        layout3.setOnClickListener(this);
        layout4.setOnClickListener(this);
        layout5.setOnClickListener(this);
        imageViewList.add(imageView0);
        imageViewList.add(imageView1);
        imageViewList.add(imageView2);
        imageViewList.add(imageView3);
        imageViewList.add(imageView4);
        imageViewList.add(imageView5);

        mAddtextView.setOnClickListener(this);
    }

    /**
     * Must run before initWidgetListener and setToolDefault, which use the views it finds.
     */
    private void initWidget(){
        re_back_btn = findViewById(R.id.re_back_btn);

        mPaletteView = findViewById(R.id.palette);
        mPaletteView.setCallback(this);
        mUndoView = findViewById(R.id.draw_undo);
        mRedoView = findViewById(R.id.draw_redo);
        draw_blush_btn =  findViewById(R.id.draw_blush);
        draw_eraser_btn = findViewById(R.id.draw_eraser);
        mClearView = findViewById(R.id.clear);
        mNextStepView = findViewById(R.id.draw_next_step_btn);
        takephotoView = findViewById(R.id.takephoto);
        albumView = findViewById(R.id.album);

        connect_status_view = findViewById(R.id.connect_status_layout);
        connect_status_textview = findViewById(R.id.connect_status_textview);

        draw_next_step_btn_layout = findViewById(R.id.draw_next_step_btn_layout);
        draw_tool_item_layout = findViewById(R.id.draw_tool_item_layout);
        imageView0 = findViewById(R.id.draw_tool_item_0);
        imageView1 = findViewById(R.id.draw_tool_item_1);
        imageView2 = findViewById(R.id.draw_tool_item_2);
        imageView3 = findViewById(R.id.draw_tool_item_3);
        imageView4 = findViewById(R.id.draw_tool_item_4);
        imageView5 = findViewById(R.id.draw_tool_item_5);
        layout0 = findViewById(R.id.draw_tool_item_layout0);
        layout1 = findViewById(R.id.draw_tool_item_layout1);
        layout2 = findViewById(R.id.draw_tool_item_layout2);
        layout3 = findViewById(R.id.draw_tool_item_layout3);
        layout4 = findViewById(R.id.draw_tool_item_layout4);
        layout5 = findViewById(R.id.draw_tool_item_layout5);
        mAddtextView = findViewById(R.id.add_text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending save results so handleMessage does not run after the screen is destroyed.
        mHandler.removeMessages(MSG_SAVE_FAILED);
        mHandler.removeMessages(MSG_SAVE_SUCCESS);
    }

    private void initSaveProgressDlg() {
        mSaveProgressDlg = new ProgressDialog(this);
        mSaveProgressDlg.setMessage("正在保存,请稍候...");
        mSaveProgressDlg.setCancelable(false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SAVE_SUCCESS:
                mSaveProgressDlg.dismiss();
                Toast.makeText(this, "画板已保存", Toast.LENGTH_SHORT).show();
                break;
            case MSG_SAVE_FAILED:
                mSaveProgressDlg.dismiss();
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                break;
        }
        // Returning true tells the Handler the message was consumed.
        return true;
    }

    private static void scanFile(Context context, String filePath) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        scanIntent.setData(uri);
        context.sendBroadcast(scanIntent);
    }

    @Override
    public void onUndoRedoStatusChanged() {
        // Called by DecalView whenever its history changes; the buttons mirror canUndo and
        // canRedo.
        mUndoView.setEnabled(mPaletteView.canUndo());
        mRedoView.setEnabled(mPaletteView.canRedo());
    }

    private void clearDraw(){
        normalDialog = ToolUtil.openDialog(DrawActivity.this);
        normalDialog.setTitle(getResources().getString(R.string.drawClearConfirm));
        normalDialog.setCancelText(getResources().getString(R.string.cancel));
        normalDialog.setOtherText(getResources().getString(R.string.confirm));

        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        // The dialog takes 90% of the screen width and 40% of its height; on a 1080 by 1920
        // display that is 972 by 768.
        int width = (int) (outSize.x * 0.9f);
        int height = (int) (outSize.y * 0.4f);
        normalDialog.setSize(width, height);

        normalDialog.setTwoClickListener(new NormalDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                normalDialog.dismiss();
            }

            @Override
            public void Other() {
                normalDialog.dismiss();
                // The canvas is cleared only on the confirm button; cancel just closes the dialog.
                mPaletteView.clear();
            }
        });
        normalDialog.show();
    }

    private void AddText(){
        inputDialog = ToolUtil.openInputDialog(DrawActivity.this);
        inputDialog.setTitle(getResources().getString(R.string.dlg_inputtitle));
        inputDialog.setCancelText(getResources().getString(R.string.cancel));
        inputDialog.setOtherText(getResources().getString(R.string.confirm));

        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        int width = (int) (outSize.x * 0.9f);
        int height = (int) (outSize.y * 0.4f);
        inputDialog.setSize(width, height);

        inputDialog.setTwoClickListener(new InputDialog.TwoClickListener() {
            @Override
            public void Cancel() {
                inputDialog.dismiss();
            }

            @Override
            public void Other() {
                String drawText = inputDialog.getEditText();
                // Blank or whitespace-only input adds nothing, but the dialog closes in both
                // cases.
                if (drawText.trim().length() > 0) {
                    Bitmap textBitmap = ToolUtil.generateBitmap(drawText, 180, Color.BLACK);
                    mPaletteView.addDecal(textBitmap);
                }
                inputDialog.dismiss();
            }
        });
        inputDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.re_back_btn:
                finish();
                break;
            case R.id.draw_undo:
                mPaletteView.undo();
                break;
            case R.id.draw_redo:
                mPaletteView.redo();
                break;
            case R.id.draw_eraser:
                // Choosing the eraser always turns the brush off. Tapping it while already
                // selected hides the size row and resets both icons without calling setMode, so
                // the canvas stays in ERASER mode.
                isBlush = false;
                if (isEraser) {
                    isEraser = false;
                    draw_tool_item_layout.setVisibility(View.GONE);
                    draw_eraser_btn.setImageDrawable(getDrawable(R.drawable.draw_eraser));
                    draw_blush_btn.setImageDrawable(getDrawable(R.drawable.draw_pen));
                }else {
                    isEraser = true;
                    mPaletteView.setMode(DecalView.Mode.ERASER);
                    draw_tool_item_layout.setVisibility(View.VISIBLE);
                    // Re-highlights the eraser's remembered preset and reapplies its size, since
                    // isEraser is already true here.
                    setChoose(draw_eraser_index);
                    draw_eraser_btn.setImageDrawable(getDrawable(R.drawable.draw_eraser_press));
                    draw_blush_btn.setImageDrawable(getDrawable(R.drawable.draw_pen));
                }
                break;
            case R.id.draw_blush:
                // Mirror of the eraser case: the brush clears isEraser, and a second tap hides the
                // size row without changing the canvas mode.
                isEraser = false;
                if (isBlush) {
                    isBlush = false;
                    draw_tool_item_layout.setVisibility(View.GONE);
                    draw_eraser_btn.setImageDrawable(getDrawable(R.drawable.draw_eraser));
                    draw_blush_btn.setImageDrawable(getDrawable(R.drawable.draw_pen));
                }else {
                    isBlush = true;
                    mPaletteView.setMode(DecalView.Mode.DRAW);
                    draw_tool_item_layout.setVisibility(View.VISIBLE);
                    setChoose(draw_blush_index);
                    draw_eraser_btn.setImageDrawable(getDrawable(R.drawable.draw_eraser));
                    draw_blush_btn.setImageDrawable(getDrawable(R.drawable.draw_pen_press));
                }
                break;

            // Each preset can be picked by its icon or by the layout around it; both lead to the
            // same index.
            case R.id.draw_tool_item_0:
            case R.id.draw_tool_item_layout0:
                setChoose(0);
                break;
            case R.id.draw_tool_item_1:
            case R.id.draw_tool_item_layout1:
                setChoose(1);
                break;
            case R.id.draw_tool_item_2:
            case R.id.draw_tool_item_layout2:
                setChoose(2);
                break;
            case R.id.draw_tool_item_3:
            case R.id.draw_tool_item_layout3:
                setChoose(3);
                break;
            case R.id.draw_tool_item_4:
            case R.id.draw_tool_item_layout4:
                setChoose(4);
                break;
            case R.id.draw_tool_item_5:
            case R.id.draw_tool_item_layout5:
                setChoose(5);
                break;

            case R.id.clear:
                clearDraw();
                break;
            case R.id.takephoto:
                // The camera or gallery opens only when the permission helper returns true;
                // otherwise the tap does nothing.
                if (requestCameraPermiss()) {
                    takePhoto();
                }
                break;
            case R.id.add_text:
                AddText();
                break;
            case R.id.album:
                if (requestAlbumPermiss()) {
                    selectPhoto();
                }
                break;

            case R.id.draw_next_step_btn:
                // Renders the canvas to a bitmap and saves it; FilterActivity opens only when
                // saveImage returns a path, with from set to "0" and the saved path in the extras.
                Bitmap imgBitmap = mPaletteView.buildBitmap();
                Log.e("Bitmap----------",String.valueOf(imgBitmap));
                String savedFile = ToolUtil.saveImage(DrawActivity.this, imgBitmap, 100);
                Log.e("savedFile----------",String.valueOf(savedFile));
                if (savedFile != null) {
                    Intent intent_filter = new Intent(DrawActivity.this , FilterActivity.class);
                    intent_filter.putExtra("from","0");
                    intent_filter.putExtra("path",savedFile);
                    startActivity(intent_filter);
                }
                break;

            case R.id.connect_status_layout:
                // Disconnected opens ConnectActivity; connected opens PrintingActivity only while
                // the status is PRINTING or PAUSE. Any other state does nothing.
                if (!isConnect) {
                    startActivity(new Intent(DrawActivity.this, ConnectActivity.class));
                }else {
                    if (laserInfo!=null && laserInfo.getStatus()!=null && !laserInfo.getStatus().isEmpty()) {
                        if (laserInfo.getStatus().equals("PRINTING") || laserInfo.getStatus().equals("PAUSE")){
                        startActivity(new Intent(DrawActivity.this, PrintingActivity.class));
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    public void setToolDefault(){
        // Both sizes start at 20, the size of preset 0, matching the default indices of 0.
        isEraser = false; isBlush = false;
        mPaletteView.setPenRawSize(20);
        mPaletteView.setEraserSize(20);
        draw_tool_item_layout.setVisibility(View.GONE);
        draw_next_step_btn_layout.setVisibility(View.VISIBLE);
        draw_eraser_btn.setImageDrawable(getDrawable(R.drawable.draw_eraser));
        draw_blush_btn.setImageDrawable(getDrawable(R.drawable.draw_pen));
    }

    /**
     * pos must be 0 to 5, or the list lookup throws. All six icons are reset and pos is
     * highlighted, then only the active tool's size and index change. Size is 20 minus 3 times
     * pos: preset 0 gives 20, preset 2 gives 14, preset 5 gives 5. With neither tool selected only
     * the highlight changes.
     */
    public void setChoose(int pos){

        for (int i=0;i<imageViewList.size();i++){
            imageViewList.get(i).setImageDrawable(getResources().getDrawable(R.drawable.circle));
        }
        imageViewList.get(pos).setImageDrawable(getResources().getDrawable(R.drawable.circle_m));

        if (isBlush) {
            draw_blush_index = pos;
            mPaletteView.setPenRawSize(20-3*pos);
        }
        if (isEraser) {
            draw_eraser_index = pos;
            mPaletteView.setEraserSize(20-3*pos);
        }
    }

    private void takePhoto() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens unless some app can handle the capture intent and
        // ToolUtil.createImageFile returns a file.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            File file = ToolUtil.createImageFile(this);
            if (file != null) {
                // From API 24, passing a file uri to another app throws FileUriExposedException,
                // so a FileProvider content uri is used there.
                if (Build.VERSION.SDK_INT >= 24) {
                    mImageUri = FileProvider.getUriForFile(this, Constants.FILE_PROVIDER_AUTHORITY, file);
                } else {
                    mImageUri = Uri.fromFile(file);
                }
                // mImageUri is set before launch so onActivityResult can read the photo the camera
                // writes to it.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(captureIntent, Constants.REQUEST_TAKE_PHOTO_CODE);
            }
        }
    }

    private void selectPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, Constants.REQUEST_ALBUM_CODE);
    }

    // The camera's output uri is kept, as the screen may be recreated while the camera is in front.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mImageUri", mImageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_TAKE_PHOTO_CODE && resultCode == RESULT_OK) {
            // Stores the photo uri as a string under PHOTO_PATH_KEY, which serves as both the
            // preferences file name and the key.
            SharedPreferences.Editor editor = getSharedPreferences(Constants.PHOTO_PATH_KEY, MODE_MULTI_PROCESS).edit();
            // mImageUri is set by takePhoto, or restored when the activity was recreated meanwhile.
            editor.putString(Constants.PHOTO_PATH_KEY, mImageUri.toString());
            editor.commit();
            Uri uri = Uri.parse(mImageUri.toString());
            Log.e("TAKE_PHOTO_------",String.valueOf(uri));
            Bitmap bitmap = null;
            try {
                ContentResolver contentResolver = getContentResolver();
                try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                    // The full photo is decoded without downsampling, unlike the gallery path
                    // below; a second stream is opened for EXIF because this one has been read.
                    bitmap= BitmapFactory.decodeStream(inputStream);
                }
                // EXIF is read through the content resolver: on API 24 and up the uri is a
                // FileProvider one, whose path is no filesystem path.
                ExifInterface exifInterface;
                try (InputStream exifStream = contentResolver.openInputStream(uri)) {
                    exifInterface = new ExifInterface(exifStream);
                }
                // Only the three rotate tags map to a turn; any other orientation value, including
                // the default 0, leaves degrees at 0.
                int orientation=exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,0);
                int degrees=0;
                switch (orientation){
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees=90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees=180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees=270;
                        break;
                }
                bitmap= BitmapUtils.rotateImage(bitmap,degrees);
                Log.e("TAKE_PHOT-orien----",String.valueOf(degrees));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // On an IOException the trace is printed and whatever bitmap was decoded so far,
            // possibly null, still goes to setBackground.
            mPaletteView.setBackground(bitmap);
        } else if (requestCode == Constants.REQUEST_ALBUM_CODE && resultCode == RESULT_OK) {
            // The gallery picker returns the chosen image's uri in the result intent's data.
            Uri uri2 = data.getData();
            Log.e("ALBUM_CODE_------",String.valueOf(uri2));
            try {
                int degrees = BitmapUtils.getOrientation(this, uri2);
                Bitmap bm=null;
                Rect r = new Rect(0,0,0,0);
                Log.e("-draw-ALBUM--degrees---",String.valueOf(degrees));
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // First pass: with inJustDecodeBounds only the width and height are read into opts
                // and no bitmap is returned, so bm stays null here.
                opts.inJustDecodeBounds = true;
                try (InputStream in = getContentResolver().openInputStream(uri2)) {
                    bm = BitmapFactory.decodeStream(in, r, opts);
                }
                // 计算缩放比例
                int size = BitmapUtils.computeSampleSize(opts, -1, 4000000);
                Log.e("filter--", "onCreate: size=====" + String.valueOf(size));
                // inSampleSize scales each dimension down by that factor; a value of 2 gives half
                // the width and half the height, a quarter of the pixels.
                opts.inSampleSize = size;//设置采样率
                opts.inJustDecodeBounds = false;//不是只解析图片的边距尺寸
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // A fresh stream is needed because the bounds pass has already read the first one.
                try (InputStream in = getContentResolver().openInputStream(uri2)) {
                    bm = BitmapFactory.decodeStream(in, r, opts);
                }
                // Rotation uses the degrees from BitmapUtils.getOrientation, read before decoding;
                // the rotated bitmap becomes the canvas background.
                bm = BitmapUtils.rotateImage(bm,degrees);
                    mPaletteView.setBackground(bm);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

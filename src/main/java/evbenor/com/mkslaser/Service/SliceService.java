/*
 * Turns a bitmap into a raster engraving G-code file and uploads it to the connected machine over
 * HTTP, reporting each stage through the listener a client sets on the binder. A bound client gets
 * the single SliceBinder, calls setMsgListener, then horizonSlice. That method runs on a new
 * thread: it scales the image, reads or dithers its pixels, writes one G-code pass per non-white
 * row with odd rows reversed, then posts the file to the host NettyClient holds. The cancel
 * methods set flags and cancel requests tagged with this service, and onError reads those flags to
 * choose its report.
 */
package evbenor.com.mkslaser.Service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import evbenor.com.mkslaser.Activitys.SliceSettingsActivity;
import evbenor.com.mkslaser.AppContext;
import evbenor.com.mkslaser.Common.OnMessageRecieveListener;
import evbenor.com.mkslaser.Utils.BeautyUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import evbenor.com.mkslaser.netty.NettyClient;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SliceService extends Service {
    public static final String TAG = "SliceService";

    /**
     * Receives every status report as (code, value). It is read from the slicing thread and from
     * the upload callbacks with no null check, so setMsgListener must run before horizonSlice.
     */
    private OnMessageRecieveListener sliceListener;
    /**
     * Set by cancelUpload and cleared at the start of each horizonSlice run; onError sends code 4
     * only while it is set.
     */
    private boolean isCancelUpload = false;
    /**
     * Set by machineCancelUpload and cleared together with the flag above at the start of each
     * run.
     */
    private boolean isMachineCancelUpload = false;
    /**
     * The one binder that onBind returns to every client, so all clients share the same listener
     * field and flags.
     */
    private SliceBinder sliceBinder = new SliceBinder();
    private SliceBinder mBinder;

    /**
     * Never assigned.
     */
    private static Handler handler;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("bindservice","bindservice");
        return sliceBinder;
    }

    /**
     * Client API of the service; its methods write the enclosing instance's fields, which the
     * slicing thread and the upload callbacks then read.
     */
    public class SliceBinder extends Binder {
        public void doTask() {
            Log.d(TAG, "doTask");
        }

        public void setMsgListener(OnMessageRecieveListener listener){
            sliceListener = listener;
        }

        /**
         * Both cancel methods cancel only requests built with .tag(SliceService.this), which is
         * the upload below; the slicing loop does not check the flags and runs on.
         */
        public void cancelUpload() {
            isCancelUpload = true;
            OkHttpUtils.getInstance().cancelTag(SliceService.this);
        }

        public void machineCancelUpload() {
            isMachineCancelUpload = true;
            OkHttpUtils.getInstance().cancelTag(SliceService.this);
        }

        /**
         * Starts a new thread on each call and returns at once. Results arrive through the
         * listener: code 2 with a percent during slicing, 1 with 100 when the file is written, 3
         * with the upload percent, then 6, 4 or 5. Code 8 is sent when there is no host, and 7 on
         * an exception. speed goes into the F word unchanged, and power must parse as a number.
         */
        public void horizonSlice(Bitmap mBitmap, String newfileName, String speed, String power, int newWidth, int newheight, boolean isDither) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isCancelUpload = false;
                    isMachineCancelUpload = false;
                    // The output goes in the app's first external files directory; FileWriter
                    // truncates any existing file of the same name.
                    String mPath = ContextCompat.getExternalFilesDirs(AppContext.getInstance(), null)[0].getAbsolutePath();
                     File file = new File(mPath, newfileName);
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {



                        //加载图片并生成bitpmap
                        // Every later size comes from the scaled bitmap, not from newWidth and
                        // newheight.
                        Bitmap bmp = ToolUtil.scaleBitmap(mBitmap, newWidth, newheight);
                        String savedFile = ToolUtil.saveImage(AppContext.getInstance(), bmp, 100);
                        Log.i(TAG, "run:savedFile== " + savedFile);
                        //定义一个数组来储存像素点
                        int[] allpx = new int[bmp.getWidth() * bmp.getHeight()];

                        //获取图片宽高
                        int width = bmp.getWidth();
                        // Pixel (row, column) is allpx[row * width + column]. At 0.1 units per
                        // pixel, the bounds header written next rounds the size down, e.g. 805 ×
                        // 402 px gives X80 Y40.
                        int height = bmp.getHeight();

                        //开始扫描图片画格式化曲线
                        bw.write("; MKS Bounds: X0 Y0 to X" + (width / 10) + " Y" + (height / 10) + "\n");
                        // G90 sets absolute coordinates, G0 X0 Y0 goes to the origin, M3 S0 turns
                        // the laser on at zero power, and F sets the feed used by every later G1.
                        bw.write("G90 \nG0 X0 Y0 \nM3 S0 \nF" + speed + " \n");

                        // With dithering, the pixel array is replaced by BeautyUtil's result. It
                        // must hold width × height ARGB values, because it is indexed like the
                        // scaled bitmap. The result is also saved as an image.
                        if (isDither) {
                            allpx = BeautyUtil.getDitherData(bmp);

                            Bitmap ditherBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            ditherBitmap.setPixels(allpx, 0, width, 0, 0, width, height);

                            String savedFile2 = ToolUtil.saveImage(AppContext.getInstance(), ditherBitmap, 100);

                            Log.i(TAG, "run:savedFile2-- " + savedFile2);
                            Log.i(TAG, "run:allPixels-- " + allpx);
                        } else {
                            //将改行图片点分别写入到数组
                            bmp.getPixels(allpx, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
                        }

                        //功率系数
                        double powerval = Double.parseDouble(power) / 255;

                        //初始化行距
                        double lineSpace = Math.round(1.0 / 10 * 1000.0) / 1000.0;

                        //初始化方向
                        boolean dir = true;

                        // Y of the current row. It grows by lineSpace (0.1) before each row,
                        // skipped white rows included, so row i is burned at Y = (i + 1) × 0.1,
                        // rounded to three decimals to keep float error out of the text. Power is
                        // S = (255 − gray) × power / 255, so with power "1000" black gives 1000
                        // and gray 127.5 gives 500.
                        double index = 0.0;

                        int progress = 0;


                        //循环所有行
                        for (int i = 0; i < height; i++) {

                            // Progress goes out as code 2 every 100 rows. For 450 rows that is at
                            // rows 0, 100, ..., 400, sent as 0, 22, 44, 66, 88; the 100 comes only
                            // as code 1 once the file is closed.
                            if (i % 100 == 0) {
                                progress = (i * 100) / height;
                                Log.i("", "progress---" + i + "---" + height + "---" + progress);

                                sliceListener.onRecieve(2,progress);
                            }

                            StringBuffer xcoords = new StringBuffer();

                            // Runs of equal gray along the row, each stored as [gray, x] where x
                            // is the run's right edge at 0.1 per pixel; e.g. grays 255, 0, 0 give
                            // [[255, 0.1], [0, 0.3]].
                            List densaty = new ArrayList();

                            index = Math.round((index + lineSpace) * 1000.0) / 1000.0;

                            //当前横坐标
                            double x = 0.0;
                            //上一列的灰度
                            double last = -1;


                            //循环该行的每列
                            for (int j = 0; j < width; j++) {
                                int color = allpx[i * width + j];
                                int alpha = Color.alpha(color);
                                int red = Color.red(color);
                                int green = Color.green(color);
                                int blue = Color.blue(color);

                                // The weighted luminance laid over white by alpha: opaque pixels
                                // keep it, and a transparent pixel is white and is not burned.
                                double gray = ((red * 0.3 + green * 0.59 + blue * 0.11) * (alpha / 255.0)) + (255 - alpha);


                                // The first pixel only opens the first run. A change of gray
                                // closes the open run with the previous gray and the x reached so
                                // far, and the last pixel closes whatever run is open. A one-pixel
                                // row therefore yields [[gray, 0.1]].
                                if (last == -1) {

                                    x = Math.round((x + lineSpace) * 1000.0) / 1000.0;

                                    //z最后一次
                                    if (j == (width - 1)) {
                                        densaty.add(addItem(gray, x));
                                    }
                                } else {
                                    //灰度发生变化
                                    if (last != gray) {

                                        densaty.add(addItem(last, x));

                                        x = Math.round((x + lineSpace) * 1000.0) / 1000.0;

                                        //z最后一次
                                        if (j == (width - 1)) {
                                            densaty.add(addItem(gray, x));
                                        }
                                    } else {
                                        x = Math.round((x + lineSpace) * 1000.0) / 1000.0;

                                        //z最后一次
                                        if (j == (width - 1)) {
                                            densaty.add(addItem(gray, x));
                                        }
                                    }
                                }

                                last = gray;

                            }


                            //跳过整行都是白色的情况
                            if (!(densaty.size() == 1 && last == 255)) {


                                // Rows not skipped as all-white are burned serpentine: even rows
                                // go left to right, and odd rows reverse the run list and go from
                                // the right end back to X0. Row 0 keeps dir's initial true.
                                if (i != 0) {
                                    if (i % 2 != 0) {
                                        Collections.reverse(densaty);


                                        dir = false;
                                    } else {
                                        dir = true;
                                    }
                                }

                                // Going in reverse, each entry's x is the left edge of the run
                                // carried in the_gray, so each G1 goes to the next entry's x at
                                // the gray of the run before it. the_gray starts white, so nothing
                                // is burned before a dark run is met.
                                List segment = null;
                                double the_gray = 255;

                                //循环densaty
                                for (int idx = 0; idx < densaty.size(); idx++) {


                                    segment = (List) densaty.get(idx);

                                    // Left to right, each run's own x is where it ends. A leading
                                    // white run becomes a G0 jump past it, and a leading dark run
                                    // is burned from X0. Later dark runs get a G1 at their own
                                    // gray, and a white run is crossed with G0 unless it is the
                                    // last, so trailing white is never travelled.
                                    if (dir) {
                                        if (idx == 0 && (double) segment.get(0) == 255) {

                                            xcoords.append("G0 X" + segment.get(1) + " Y" + index + " S0 \n");
                                        } else if (idx == 0 && (double) segment.get(0) != 255) {

                                            xcoords.append("G0 X0 Y" + index + " S0 \n");
                                            xcoords.append("G1 X" + segment.get(1) + " Y" + index + " S" + (Math.round(((255 - ((double) segment.get(0))) * powerval)) + "\n"));
                                        } else if ((double) segment.get(0) != 255) {

                                            xcoords.append("G1 X" + segment.get(1) + " S" + (Math.round((255 - ((double) segment.get(0))) * powerval * 1000.0) / 1000.0 + "\n"));

                                        } else if ((double) segment.get(0) == 255 && (idx != (densaty.size() - 1))) {

                                            xcoords.append("G0 X" + segment.get(1) + " Y" + index + " S0 \n");

                                        }


                                    } else {
                                        // A leading white run is passed by jumping straight to the
                                        // right edge of the first dark run in the list and
                                        // carrying its gray.
                                        if (idx == 0 && (double) segment.get(0) == 255) {
                                            for (int k = 0; k < densaty.size(); k++) {
                                                if ((double) ((List) densaty.get(k)).get(0) != 255) {
                                                    xcoords.append("G0 X" + (((List) densaty.get(k)).get(1)) + " Y" + index + " S0 \n");
                                                    the_gray = (double) ((List) densaty.get(k)).get(0);
                                                    break;
                                                }
                                            }

                                        } else if (idx == 0 && (double) segment.get(0) != 255) {

                                            xcoords.append("G0 X" + (segment.get(1)) + " Y" + index + " S0 \n");
                                            the_gray = (double) segment.get(0);

                                        } else if (the_gray == 255) {

                                            // After a white run the head jumps unpowered to this
                                            // entry's x, where the next run starts, and carries
                                            // that run's gray.
                                            xcoords.append("G0 X" + (segment.get(1)) + " Y" + index + " S0 \n");
                                            the_gray = (double) segment.get(0);

                                        } else {
                                            if (idx != (densaty.size() - 1)) {

                                                xcoords.append("G1 X" + segment.get(1) + " S" + (Math.round((255 - the_gray) * powerval * 1000.0) / 1000.0 + " \n"));


                                                the_gray = (double) segment.get(0);
                                            }

                                        }

                                        // At the last entry the carried run is burned down to this
                                        // x, then the leftmost run is burned to X0 unless it is
                                        // white. Trace: reversed [[0, 0.3], [100, 0.2], [50, 0.1]]
                                        // gives G0 X0.3, G1 X0.2 at 255 × powerval, G1 X0.1 at 155
                                        // × powerval, G1 X0 at 205 × powerval.
                                        if (idx == (densaty.size() - 1) && the_gray != 255) {

                                            if (the_gray != 255) {
                                                xcoords.append("G1 X" + segment.get(1) + " S" + Math.round((255 - the_gray) * powerval) + " \n");
                                            }

                                            the_gray = (double) segment.get(0);

                                            if (the_gray != 255) {
                                                xcoords.append("G1 X0 S" + Math.round((255 - the_gray) * powerval) + " \n");
                                            }
                                        }

                                    }
                                }


                                bw.write(xcoords.toString());
                            }
                        }


                        // M5 turns the laser off and the head returns to the origin; this closing
                        // line has no trailing newline.
                        bw.write("M5 \nG90 \nG0 X0 Y0");

                        bw.flush();
                        // The writer is closed before the upload so the file is complete and
                        // file.length() below is its final size; the later try-with-resources
                        // close of an already closed BufferedWriter does nothing more.
                        bw.close();

                        // Completion is reported before the upload starts; with no host, code 8
                        // (not connected) follows.
                        sliceListener.onRecieve(1,100);

                        // The host comes from the NettyClient singleton; an empty host stops here
                        // with code 8, and the written file stays on disk.
                        String address = NettyClient.getInstance(SliceSettingsActivity.mMainHandler).getHost();
                        if (address.isEmpty()) {
                            sliceListener.onRecieve(8,0);
                            return;
                        }
                        String uploadPic_url = "http://" + address + "/upload";

                        // A form field named "/" + file name + "S" carries the file's byte length,
                        // sent alongside "path" = "/".
                        String FilePathParams = "/" + newfileName + "S";

                        NettyClient.getInstance(SliceSettingsActivity.mMainHandler).setGetStatus(false);

                        // The multipart POST is tagged with this service so that cancelTag in
                        // either cancel method can abort it.
                        OkHttpUtils.getInstance().post()
                                .addFile("myfile[]", newfileName, file)
                                .url(uploadPic_url)
                                .addParams("path", "/")
                                .addParams(FilePathParams, String.valueOf(file.length()))
                                .tag(SliceService.this)
                                .build()
                                .execute(new StringCallback() {
                                    @Override
                                    public void inProgress(float progress, long total, int id) {
                                        super.inProgress(progress, total, id);
                                        // progress is a fraction from 0 to 1, sent with code 3 as
                                        // a whole percent cut down by the int cast, e.g. 0.457
                                        // becomes 45.
                                        sliceListener.onRecieve(3,(int) (progress*100));
                                    }

                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        e.printStackTrace();
                                        // Code 4 is sent only while the user cancel flag is set;
                                        // any other error, a machine cancel included, sends code
                                        // 5.
                                        if (isCancelUpload){
                                            sliceListener.onRecieve(4,0);
                                        } else if (isMachineCancelUpload){
                                            sliceListener.onRecieve(5,0);
                                        } else {
                                            sliceListener.onRecieve(5,0);
                                        }
                                    }

                                    @Override
                                    public void onResponse(String response, int id) {
                                        Log.e("onResponse---", response + "");
                                        JSONObject object = null;
                                        try {
                                            object = new JSONObject(response);
                                            Log.e("status---", object.getString("status") + "");
                                            // Success (code 6) needs a JSON "status" of "ok" in
                                            // any case. Any other reply, or one that is not JSON,
                                            // is an upload failure (code 5).
                                            if (object.getString("status").toLowerCase().equals("ok")) {
                                                sliceListener.onRecieve(6,0);
                                            } else {
                                                sliceListener.onRecieve(5,0);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            sliceListener.onRecieve(5,0);
                                        }
                                    }

                                });

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while slicing or writing (a bad power string, I/O, a null
                        // host) reports code 7. The writer is closed on this path too.
                        sliceListener.onRecieve(7,0);
                    }


                }
            }).start();
        }

        /**
         * Packs the values into a new list. Callers pass a gray and then an x, both autoboxed
         * doubles, which the loops read back with get(0) and get(1) and cast to double.
         */
        private List addItem(Object... values) {//灰度 坐标
            List list = new ArrayList();
            for (Object value : values) {
                list.add(value);
            }
            return list;
        }
    }

}

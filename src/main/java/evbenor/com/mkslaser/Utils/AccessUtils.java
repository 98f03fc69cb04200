/*
 * Runs Android runtime permission requests in two steps and reports the outcome through one static
 * OnAccessResult. handleAccessFirstStep checks only the first permission of the array, then either
 * asks the system for the whole array or reports granted at once. The Activity's permission-result
 * callback must then pass the result to handleAccessSecondStep with the same request code. Because
 * the listener is static, the last one set receives every result.
 */
package evbenor.com.mkslaser.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * <p>描述：6.0之后的权限申请处理工具类</p>
 */
public class AccessUtils {
    /**
     * Shared by both steps; while it is null, results are dropped.
     */
    private static OnAccessResult onAccessResult;
    public static String[] readPhoneStatePerssions={Manifest.permission.READ_PHONE_STATE};
    public static String[] writeExternalStoragePerssions={Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static String[] coarseLocationPerssions={Manifest.permission.ACCESS_COARSE_LOCATION};
    public static String[] cameraPerssions={Manifest.permission.CAMERA};

    public static String[] blePerssions={Manifest.permission.BLUETOOTH};
    /**
     * Request codes 100 to 108 are distinct so a result can be matched to its request; each is
     * handed back unchanged to onAccessed or onUnAccessed.
     */
    public static final int ACCESS_READ_PHONE_STATE =100;
    public static final int ACCESS_HAND_READ_PHONE_STATE =101;

    public static final int ACCESS_WRITE_EXTERNAL_STORAGE =102;
    public static final int ACCESS_HAND_WRITE_EXTERNAL_STORAGE =103;

    public static final int ACCESS_COARSE_LACATION=104;
    public static final int ACCESS_HAND_COARSE_LACATION=105;


    public static final int ACCESS_CAMERA_REQ=106;
    public static final int ACCESS_CAMERA_REQ_HAND=107;

    public static final int ACCESS_BLE_REQ_HAND =108;



    /**
     * 检查权限，未授权时发起申请
     * @param activity
     */
    public static void handleAccessFirstStep(Activity activity,String[] permission,int REQUEST_CODE){
        // Below API 23 permissions are granted at install time, so this path reports success
        // without asking.
        if (Build.VERSION.SDK_INT >= 23) {
            //判断权限是否开启
            //PERMISSION_GRANTED:授权，已开启     PERMISSION_DENIED:拒绝 ，未开启
            //执行未授权逻辑，申请权限
            if (ContextCompat.checkSelfPermission(activity, permission[0]) != PackageManager.PERMISSION_GRANTED) {
                Log.i("handleAccessFirstStep","handleAccessFirstStep: "+permission.length);
                // The answer comes later through the Activity's onRequestPermissionsResult, which
                // must call handleAccessSecondStep.
                ActivityCompat.requestPermissions(activity, permission, REQUEST_CODE);
            } else {
                if (null != onAccessResult) {
                    onAccessResult.onAccessed(REQUEST_CODE);
                }
            }
        } else {
            if (null != onAccessResult) {
                onAccessResult.onAccessed(REQUEST_CODE);
            }
        }

    }

    /**
     * 处理权限申请的结果
     * @param activity
     * @param grantResults
     * @param permission
     * @param REQUEST_CODE
     */
    public static void handleAccessSecondStep(Activity activity,int[] grantResults,String[] permission,int REQUEST_CODE) {
        // Below API 23 nothing is reported here, since the first step already reported success.
        if (Build.VERSION.SDK_INT >= 23) {
            //未授权回调 (an interrupted request gives no results, and counts as not granted)
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is only logged; onUnAccessed is sent either
                // way.
                Log.i("onUnAccessed", "onAccessed: "+(permission.length > 0 && activity.shouldShowRequestPermissionRationale(permission[0])));
                if (null != onAccessResult)
                    onAccessResult.onUnAccessed(REQUEST_CODE);
            } else {
                //这部分是请求成功响应的逻辑
                if (null != onAccessResult) {
                    onAccessResult.onAccessed(REQUEST_CODE);
                }
            }
        }
    }

    //设置回调结果
    public static void setOnAccessResult(OnAccessResult onAccessResult) {
        // Replaces any earlier listener for all later requests.
        AccessUtils.onAccessResult = onAccessResult;
    }

    //结果回调接口
    public interface OnAccessResult {
        /**
         * 用户点击同意之后的响应逻辑
         */
        void onAccessed(int code);

        /**
         * 用户禁止之后的响应逻辑
         */
        void onUnAccessed(int code);
    }




    private final String PACKAGE = "package";


}

package evbenor.com.mkslaser.Utils;

import android.content.Context;
import android.os.Build;

import com.yanzhenjie.permission.AndPermission;

public class PermissionUtils {
    public interface PermissionListener {
        void onSuccess(Context context);
        void onFailed(Context context);
    }

    public static void applicationPermissions(final Context context, final PermissionListener listener,String[]... permissions) {
        // Uses > M, so API 23 itself skips the runtime request and reports success. The varargs
        // overload below uses > LOLLIPOP_MR1 and does include API 23.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (!AndPermission.hasPermissions(context, permissions)) {
                AndPermission.with(context)
                        .runtime()
                        .permission(permissions)
                        .rationale((context1, data, executor) -> executor.execute())

                        .onGranted(data -> listener.onSuccess(context))
                        .onDenied(data -> listener.onFailed(context))
                        .start();
            } else {
                listener.onSuccess(context);
            }
        } else {
            listener.onSuccess(context);
        }
    }

    public static void applicationPermissions(final Context context, final PermissionListener listener, String... permissions) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!AndPermission.hasPermissions(context, permissions)) {
                AndPermission.with(context)
                        .runtime()
                        .permission(permissions)
                        .rationale((context1, data, executor) -> executor.execute())

                        .onGranted(data -> listener.onSuccess(context))
                        .onDenied(data -> listener.onFailed(context))
                        .start();
            } else {
                listener.onSuccess(context);
            }
        } else {
            listener.onSuccess(context);
        }
    }
}

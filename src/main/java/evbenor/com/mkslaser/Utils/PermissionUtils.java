/*
 * Asks for runtime permissions through AndPermission and reports the outcome to a
 * PermissionListener. The two overloads differ only in taking permission groups or single
 * permission names. Both report success at once when the permissions are already held or the
 * system is older than API 23. Otherwise they start a request whose rationale step continues at
 * once.
 */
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
        // From API 23 on, as in the overload below, permissions are asked for at run time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!AndPermission.hasPermissions(context, permissions)) {
                // The rationale callback runs the executor immediately, so no explanation is shown
                // before the system dialog; grant or denial arrives later through onGranted or
                // onDenied.
                AndPermission.with(context)
                        .runtime()
                        .permission(permissions)
                        .rationale((context1, data, executor) -> executor.execute())

                        .onGranted(data -> listener.onSuccess(context))
                        .onDenied(data -> listener.onFailed(context))
                        .start();
            } else {
                // Permissions already held report success synchronously, on the caller's thread,
                // before this method returns.
                listener.onSuccess(context);
            }
        } else {
            listener.onSuccess(context);
        }
    }

    public static void applicationPermissions(final Context context, final PermissionListener listener, String... permissions) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!AndPermission.hasPermissions(context, permissions)) {
                // Same flow as the overload above, taking plain permission names instead of
                // permission groups.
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

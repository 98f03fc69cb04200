package evbenor.com.mkslaser.Activitys;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import evbenor.com.mkslaser.Utils.AccessUtils;

/**
 * Base of every screen: the runtime permission checks the screens run before using the camera or
 * the picture album.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * True when the camera may be used now; otherwise asks for it and returns false, so the user
     * taps again once it is granted.
     */
    public boolean requestCameraPermiss() {
        // Same contract as requestCameraPermiss: true only when the permission is already granted.
        return requestPermiss(AccessUtils.cameraPerssions, AccessUtils.ACCESS_CAMERA_REQ);
    }

    /**
     * True when writing to external storage (the album) is granted now; otherwise asks for it and
     * returns false.
     */
    public boolean requestAlbumPermiss() {
        return requestPermiss(AccessUtils.writeExternalStoragePerssions, AccessUtils.ACCESS_WRITE_EXTERNAL_STORAGE);
    }

    private boolean requestPermiss(String[] permissions, int requestCode) {
        // Only the first permission of the array is checked, so every permission after it is asked
        // for but never tested here.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        AccessUtils.handleAccessFirstStep(this, permissions, requestCode);
        return false;
    }
}

package evbenor.com.mkslaser.Activitys;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Utils.ToolUtil;

/**
 * Takes a photo with the system camera into a file of the app and returns RESULT_OK with the
 * extra "imagePath" (a file:// Uri string), or RESULT_CANCELED.
 */
public class CameraActivity extends BaseActivity {

    private static final int REQUEST_CAPTURE = 1;

    /** Framing overlays of the in-app camera; the system camera shows none of them. */
    public enum MongolianLayerType {
        IDCARD_POSITIVE
    }

    private File imageFile;

    /**
     * The result comes back to the calling activity's onActivityResult under requestCode.
     */
    public static void startMe(Activity activity, int requestCode, MongolianLayerType type) {
        activity.startActivityForResult(new Intent(activity, CameraActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Recreated while the camera was open: its result still comes back here.
            imageFile = new File(savedInstanceState.getString("imageFile"));
            return;
        }
        // Without a file to write into there is nothing to capture, so the caller gets
        // RESULT_CANCELED at once.
        imageFile = ToolUtil.createImageFile(this);
        if (imageFile == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, Constants.FILE_PROVIDER_AUTHORITY, imageFile));
        // The camera app writes through the content Uri, so it needs write access to it.
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(capture, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The capture result only says OK, not where the photo is, so the path must survive
        // recreation.
        outState.putString("imageFile", imageFile.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            // With EXTRA_OUTPUT set, data may be null; the photo is already in imageFile.
            setResult(RESULT_OK, new Intent().putExtra("imagePath", Uri.fromFile(imageFile).toString()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

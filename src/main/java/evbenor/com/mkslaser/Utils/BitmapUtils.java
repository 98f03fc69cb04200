package evbenor.com.mkslaser.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

/**
 * Rotation, EXIF orientation and decode sample size for images.
 */
public class BitmapUtils {

    /** The bitmap turned clockwise by degrees; the same bitmap for 0. */
    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        // Returns the input itself, not a copy, so it must not be recycled as if it were separate.
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths the result; for 90 and 270 its width and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** EXIF orientation of the image at uri in degrees (0, 90, 180, 270); 0 when unreadable. */
    public static int getOrientation(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(in);
            // Flipped and transposed orientations are not matched and give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Power-of-two inSampleSize so that the decoded image has at most maxNumOfPixels pixels and,
     * when minSideLength is given, its shorter side stays about minSideLength. -1 means no limit.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // unknown sizes (-1 or 0) give 0 or NaN here, hence a sample size of 1
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        int initialSize;
        // With both limits, the larger sample size allowed by minSideLength is used when it still
        // meets the pixel limit; otherwise the pixel limit decides.
        if (upperBound < lowerBound || minSideLength == -1) {
            initialSize = lowerBound;
        } else {
            initialSize = upperBound;
        }
        int roundedSize = 1;
        // Rounds up to a power of two, e.g. 5 becomes 8; 1 or less stays 1.
        while (roundedSize < initialSize) {
            roundedSize <<= 1;
        }
        return roundedSize;
    }
}

/*
 * Static helpers with no shared state. The dialog factories pair each custom dialog with its
 * layout and a common style. getLan maps a language choice to a Locale and records it through the
 * caller's editor. getLaserInfoFromString turns a status report into a LaserInfo. The bitmap
 * helpers draw text, save PNGs to app storage, crop white margins and scale.
 */
package evbenor.com.mkslaser.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import evbenor.com.mkslaser.Models.LaserInfo;
import evbenor.com.mkslaser.R;
import evbenor.com.mkslaser.views.InputDialog;
import evbenor.com.mkslaser.views.NormalDialog;
import evbenor.com.mkslaser.views.ProgressDialog;

/**
 * Helpers shared by the screens: dialogs, language, status parsing and picture files.
 */
public class ToolUtil {

    public static NormalDialog openDialog(Activity activity) {
        return new NormalDialog(activity, R.layout.normal_dialog, R.style.NormalDialogStyle);
    }

    public static InputDialog openInputDialog(Activity activity) {
        return new InputDialog(activity, R.layout.input_dialog, R.style.NormalDialogStyle);
    }

    public static ProgressDialog openProgressDialog(Activity activity) {
        return new ProgressDialog(activity, R.layout.progress_dialog, R.style.NormalDialogStyle);
    }

    /**
     * "zh" gives Chinese and "en" English; anything else follows the system and is stored as
     * "auto".
     */
    public static Locale getLan(String lan, SharedPreferences.Editor editor) {
        // lan must not be null, since equals is called on it.
        if (lan.equals("zh")) {
            // Only puts the value on the editor; the caller must commit or apply it for the choice
            // to persist.
            editor.putString("LANGUAGE", "zh");
            return Locale.SIMPLIFIED_CHINESE;
        }
        if (lan.equals("en")) {
            editor.putString("LANGUAGE", "en");
            return Locale.ENGLISH;
        }
        editor.putString("LANGUAGE", "auto");
        // In auto mode any system language containing "zh" maps to simplified Chinese, and every
        // other language maps to English.
        return Locale.getDefault().getLanguage().contains("zh") ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
    }

    /**
     * Parses the first status report in the text,
     * e.g. "&lt;Run|MPos:1.000,2.000,0.000|FS:1000,500|Ov:100,100,80|SD:45.00,/a.nc&gt;".
     */
    public static LaserInfo getLaserInfoFromString(String message) {
        LaserInfo info = new LaserInfo();
        int start = message.indexOf('<');
        // Searching from start finds the first '>' after '<'. When '<' is missing, start is -1 and
        // the search runs from 0, which the check below then rejects.
        int end = message.indexOf('>', start);
        if (start < 0 || end < 0) {
            return info;
        }
        // Text outside the first bracket pair is ignored; fields[0] is the state word and the rest
        // are key:value groups.
        String[] fields = message.substring(start + 1, end).split("\\|");
        String state = fields[0].toLowerCase();
        // Jog counts as idle; alarm, door and other states leave status null.
        if (state.contains("idle") || state.contains("jog")) {
            info.setStatus("IDLE");
        } else if (state.contains("run")) {
            info.setStatus("PRINTING");
        } else if (state.contains("hold")) {
            info.setStatus("PAUSE");
        }
        for (int i = 1; i < fields.length; i++) {
            String field = fields[i];
            int colon = field.indexOf(':');
            if (colon < 0) {
                continue;
            }
            // For "FS:1000,500" the key is "FS" and the values are {"1000","500"}; a group with
            // too few values is skipped.
            String[] values = field.substring(colon + 1).split(",");
            String key = field.substring(0, colon);
            // Whichever of MPos or WPos comes last wins, stored as sent.
            if ((key.equals("MPos") || key.equals("WPos")) && values.length >= 2) {
                info.setxPos(values[0]);
                info.setyPos(values[1]);
            } else if (key.equals("FS") && values.length >= 2) {
                info.setPower(values[1]);
            } else if (key.equals("Ov") && values.length >= 3) {
                info.setPrintingSpeed(values[0]);
                info.setPrintingPower(values[2]);
            } else if (key.equals("SD") && values.length >= 2) {
                info.setProgress(values[0]);
                // "/a.nc" gives "a.nc"; a name without '/' stays whole because lastIndexOf returns
                // -1.
                info.setPrintName(values[1].substring(values[1].lastIndexOf('/') + 1));
            }
        }
        return info;
    }

    /**
     * The text drawn in the given colour on a transparent bitmap just large enough for it.
     */
    public static Bitmap generateBitmap(String text, int textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Both sizes are at least 1 because createBitmap rejects a zero width or height, as an
        // empty string would give.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing at y = -ascent puts the baseline low enough that the tallest glyph top touches
        // row 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /**
     * Saves the bitmap as a PNG in the app's picture files and returns its file:// uri, or null.
     */
    public static String saveImage(Context context, Bitmap bitmap, int quality) {
        File file = createImageFile(context);
        if (bitmap == null || file == null) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so compress ignores quality for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
            return Uri.fromFile(file).toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A new empty file for a picture, or null when it cannot be made.
     */
    public static File createImageFile(Context context) {
        // Uses external app storage when available, otherwise the internal files dir.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            // createTempFile puts a unique part between prefix and suffix, so two saves in the
            // same second get different names.
            return File.createTempFile("IMG_" + time + "_", ".png", dir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The part of the picture that is not white, or the picture itself when all of it is white.
     */
    public static Bitmap getContentBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Rect bounds = null;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // A pixel counts as content when it is not fully transparent and its RGB is not
                // pure white; alpha is forced to FF before the compare, so semi-transparent white
                // still counts as blank.
                if (Color.alpha(pixel) != 0 && (pixel | 0xFF000000) != Color.WHITE) {
                    if (bounds == null) {
                        bounds = new Rect(x, y, x + 1, y + 1);
                    } else {
                        // union grows the box over the pixel's 1x1 cell, so right and bottom are
                        // exclusive and width() is the exact content width.
                        bounds.union(x, y, x + 1, y + 1);
                    }
                }
            }
        }
        if (bounds == null) {
            return bitmap;
        }
        // Content from column 3 to 7 gives left 3 and width 5.
        return Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Scales with filtering to exactly width by height; the aspect ratio is kept only if the
        // caller's numbers keep it.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}

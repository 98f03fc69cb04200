/*
 * Robolectric tests that drive the drawing screen with real clicks and touch events on its board
 * view. Each test checks the result by rendering the board with buildBitmap and counting pixels
 * whose red channel is below 128. setUp builds a fresh activity and lets layout settle, so the
 * board has a usable size. The click and drag helpers flush the looper before returning, so posted
 * work has run before any assertion. Pixel probes sit at fractions of the board's width and
 * height, so they do not depend on one exact screen size.
 */
package evbenor.com.mkslaser;

import static evbenor.com.mkslaser.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import evbenor.com.mkslaser.Activitys.DrawActivity;
import evbenor.com.mkslaser.Activitys.FilterActivity;
import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.views.DecalView;

/** The draw screen: pen, eraser, sizes, undo/redo, clear, text, background picture, next. */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {
    /**
     * Kept so a test can recreate the activity midway; after a recreate, activity and board must
     * both be reassigned from it.
     */
    private ActivityController<DrawActivity> controller;
    private DrawActivity activity;
    private DecalView board;

    @Before
    public void setUp() {
        // Set before the activity is built, so the screen starts with this global flag already
        // true.
        Constants.IS_WIFI = true;
        controller = Robolectric.buildActivity(DrawActivity.class).setup();
        activity = controller.get();
        // Runs pending main-looper work so layout has happened; without it the board could still
        // measure zero and the size check below would fail.
        idle();
        board = activity.findViewById(R.id.palette);
        // The probes below use thirds, quarters and fixed offsets of 8 to 60 pixels, so a board
        // under about 100 pixels would make them meaningless.
        assertTrue(board.getWidth() > 100 && board.getHeight() > 100);
    }

    /**
     * Clicks the view with this id, then flushes the looper so handlers posted by the click have
     * run before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * One single-pointer event with down time and event time both set to now and no meta state,
     * dispatched straight to the board and then recycled.
     */
    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        board.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger drag from (x1,y1) to (x2,y2) in ten steps. */
    private void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Each move lands i/10 of the way; for example, from x 20 to 220 the moves land at 40, 60
        // and so on up to 220, so the last move coincides with the up point.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        idle();
    }

    /** Dark pixels in column x (rows y from..to) of what the board shows. */
    private static int darkInColumn(Bitmap b, int x, int from, int to) {
        int n = 0;
        for (int y = from; y < to; y++) {
            // The row range is half-open (from counted, to not); a dark pixel is any with red
            // below 128, which pure blue would also satisfy.
            if (Color.red(b.getPixel(x, y)) < 128) n++;
        }
        return n;
    }

    /**
     * Sums darkInColumn over every column and all rows; zero means the board shows nothing drawn.
     */
    private static int dark(Bitmap b) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) n += darkInColumn(b, x, 0, b.getHeight());
        return n;
    }

    private static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }

    /**
     * Read afresh on every call because board is replaced after a recreate.
     */
    private int w() {
        return board.getWidth();
    }

    private int h() {
        return board.getHeight();
    }

    @Test
    public void strokesUndoRedoChangeTheDrawingAndTheButtons() {
        View undo = activity.findViewById(R.id.draw_undo), redo = activity.findViewById(R.id.draw_redo);
        // Undo and redo start disabled and the empty board has no dark pixel.
        assertFalse(undo.isEnabled());
        assertFalse(redo.isEnabled());
        assertEquals(0, dark(board.buildBitmap()));

        // A horizontal stroke across the middle, 20 pixels in from each side, so the centre column
        // must cross it.
        drag(20, h() / 2f, w() - 20, h() / 2f);
        assertTrue(darkInColumn(board.buildBitmap(), w() / 2, 0, h()) > 0);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        click(R.id.draw_undo);
        assertEquals(0, dark(board.buildBitmap()));
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        click(R.id.draw_redo);
        assertTrue(darkInColumn(board.buildBitmap(), w() / 2, 0, h()) > 0);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        // a new stroke after an undo drops what could be redone
        click(R.id.draw_undo);
        drag(w() / 2f, 20, w() / 2f, h() - 20);
        assertFalse(redo.isEnabled());
    }

    @Test
    public void penAndEraserSizesGoFrom20To5AndEachToolKeepsItsOwn() {
        // The pen button shows the size row; slot 5 gives a thin stroke, which a column through it
        // crosses in 4 to 7 dark pixels, allowing for anti-aliasing.
        click(R.id.draw_blush);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.draw_tool_item_layout).getVisibility());
        click(R.id.draw_tool_item_5);
        drag(20, h() / 4f, w() - 20, h() / 4f);
        int thin = darkInColumn(board.buildBitmap(), w() / 3, 0, h() / 2);
        assertTrue("size 5: " + thin, thin >= 4 && thin <= 7);

        // the eraser, at its own slot 0 (20), cuts a gap out of a thick pen stroke
        click(R.id.draw_tool_item_layout0);
        drag(20, h() * 3 / 4f, w() - 20, h() * 3 / 4f);
        assertTrue(darkInColumn(board.buildBitmap(), w() / 2, h() / 2, h()) >= 18);
        // Eraser at slot 3, dragged down the centre of the lower half: that column must lose every
        // dark pixel while columns 8 pixels to each side keep full thickness, so the eraser is
        // narrower than 16 pixels; the thin upper stroke must survive.
        click(R.id.draw_eraser);
        click(R.id.draw_tool_item_3);
        drag(w() / 2f, h() / 2f + 10, w() / 2f, h() - 10);
        Bitmap b = board.buildBitmap();
        assertEquals(0, darkInColumn(b, w() / 2, h() / 2, h()));
        assertTrue(darkInColumn(b, w() / 2 - 8, h() / 2, h()) >= 18);
        assertTrue(darkInColumn(b, w() / 2 + 8, h() / 2, h()) >= 18);
        assertTrue(darkInColumn(b, w() / 3, 0, h() / 2) > 0);

        // back to the pen: its last size (slot 0 = 20) is restored; pressing it again hides the sizes
        click(R.id.draw_blush);
        // Row h/4 - 30 lies above the thin stroke at h/4 but inside this vertical stroke, so
        // counting across the left half of that row measures only its width: 18 to 23 means size
        // 20 came back.
        drag(w() / 4f, 20, w() / 4f, h() / 2f - 40);
        int row = (int) (h() / 4f) - 30;
        int n = 0;
        Bitmap c = board.buildBitmap();
        for (int x = 0; x < w() / 2; x++) if (Color.red(c.getPixel(x, row)) < 128) n++;
        assertTrue("size 20: " + n, n >= 18 && n <= 23);
        // A second press on the already active pen hides the size row.
        click(R.id.draw_blush);
        assertEquals(View.GONE, activity.findViewById(R.id.draw_tool_item_layout).getVisibility());
    }

    @Test
    public void clearAsksFirst() {
        drag(20, h() / 2f, w() - 20, h() / 2f);
        // Clear opens a confirm dialog; cancelling closes it and leaves the stroke in place.
        click(R.id.clear);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.CancelBtn).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(dark(board.buildBitmap()) > 0);

        click(R.id.clear);
        dialog = ShadowDialog.getLatestDialog();
        // Confirming empties the board and leaves undo disabled, so there is nothing to undo after
        // a clear.
        dialog.findViewById(R.id.confirm_btn).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, dark(board.buildBitmap()));
        assertFalse(activity.findViewById(R.id.draw_undo).isEnabled());
    }

    /**
     * Opens the add-text dialog, types into its input and confirms, returning the dialog so
     * callers can check that it closed.
     */
    private Dialog enterText(String text) {
        click(R.id.add_text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_edit)).setText(text);
        dialog.findViewById(R.id.confirm_btn).performClick();
        idle();
        return dialog;
    }

    @Test
    public void textBecomesADraggableDecalAndBlankTextIsIgnored() {
        // no (invisible) decal for blank text: a touch in the middle still draws
        assertFalse(enterText("   ").isShowing());
        // A drag from the very centre still records a stroke that undo removes, showing the blank
        // text left nothing there to catch the touch.
        drag(w() / 2f, h() / 2f, w() / 2f + 40, h() / 2f);
        assertTrue(activity.findViewById(R.id.draw_undo).isEnabled());
        click(R.id.draw_undo);
        assertEquals(0, dark(board.buildBitmap()));

        enterText("I");
        Bitmap before = board.buildBitmap();
        int cx = w() / 2;
        int column = darkInColumn(before, cx, 0, h());
        assertTrue(column > 50);

        // dragging the text moves it (and draws no stroke)
        drag(cx, h() / 2f, cx - 60, h() / 2f);
        // After a 60-pixel drag left, the centre column is empty, column cx - 60 holds the same
        // count and the total is unchanged, so the decal moved whole; undo staying disabled shows
        // no stroke was recorded.
        Bitmap after = board.buildBitmap();
        assertEquals(0, darkInColumn(after, cx, 0, h()));
        assertEquals(column, darkInColumn(after, cx - 60, 0, h()));
        assertEquals(dark(before), dark(after));
        assertFalse(activity.findViewById(R.id.draw_undo).isEnabled());
    }

    /** A 40x20 picture, red on the left and blue on the right, into file. */
    private static File picture(File file, Bitmap.CompressFormat format) throws Exception {
        // Left half 0 to 20 red, right half 20 to 40 blue.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        new Canvas(bitmap).drawRect(0, 0, 20, 20, paint(Color.RED));
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG colours close enough for the tolerances in reddish.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    private static boolean reddish(int pixel) {
        // Tolerant test for red, because JPEG compression shifts the channel values.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void albumAndCameraPicturesBecomeTheBackground() throws Exception {
        // Granted up front so neither the album button nor the camera button stops at a permission
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        // an album JPEG taken turned: its EXIF orientation (90) is undone, red ends up on top
        File jpeg = turned(File.createTempFile("album", ".jpg"));
        // The album button must start a pick activity for a result; the reply carries a file Uri
        // to the rotated JPEG.
        click(R.id.album);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // Undoing the 90-degree rotation turns the red left half into the top half, so 20 pixels
        // above the centre is red and 20 below is not.
        assertRedOnTop();

        // the camera writes its picture where the screen asked it to, turned the same way
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        TestSupport.freshFileProvider();
        click(R.id.takephoto);
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The screen names its output location in EXTRA_OUTPUT; the rotated picture is written to
        // a file of that last path segment in the app's external files directory, as a camera
        // would.
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        turned(new File(activity.getExternalFilesDir(null), out.getLastPathSegment()));
        // the screen is recreated while the camera is in front
        activity = controller.recreate().get();
        idle();
        board = activity.findViewById(R.id.palette);
        // The result arrives with no data intent, so the recreated screen must find the picture
        // from the output location it asked for before recreation.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertRedOnTop();
    }

    /**
     * Writes the picture as JPEG, then only sets the EXIF orientation to rotate 90 and saves, so
     * the pixels stay unrotated while the metadata says to turn them.
     */
    private static File turned(File file) throws Exception {
        picture(file, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return file;
    }

    /**
     * Samples 20 pixels above and below the board's centre on the middle column.
     */
    private void assertRedOnTop() {
        Bitmap b = board.buildBitmap();
        assertTrue(reddish(b.getPixel(w() / 2, h() / 2 - 20)));
        assertFalse(reddish(b.getPixel(w() / 2, h() / 2 + 20)));
    }

    @Test
    public void nextSavesThePictureAndOpensFilter() throws Exception {
        drag(20, h() / 2f, w() - 20, h() / 2f);
        Bitmap drawing = board.buildBitmap();
        // Next must start FilterActivity with extra from set to "0" and a Uri string in path.
        click(R.id.draw_next_step_btn);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", next.getStringExtra("from"));
        Bitmap saved;
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(next.getStringExtra("path")))) {
            saved = BitmapFactory.decodeStream(in);
        }
        // The decoded saved picture must equal the bitmap rendered just before the click, in size
        // and in every pixel.
        assertTrue(saved.sameAs(drawing));
    }
}

/*
 * Drives the filter screen under Robolectric and checks the rendered preview pixel by pixel. Its
 * inputs are a 64x16 grey ramp written as a PNG, a material-library tile and an EXIF-rotated
 * camera JPEG. Each action is followed by shown, which waits for the filter's progress dialog to
 * close before reading the ImageView bitmap, so assertions see a finished result. Small pixel
 * helpers (isGrey, blacks, mixedColumn, sum) sort a bitmap into grey, pure black-and-white, split
 * or dithered, and compare overall brightness. The style checkboxes, seek bars and step buttons
 * are checked against the defaults that reset restores: threshold 128, brightness 100, contrast
 * 80.
 */
package evbenor.com.mkslaser;

import static evbenor.com.mkslaser.TestSupport.idle;
import static evbenor.com.mkslaser.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import evbenor.com.mkslaser.Activitys.FilterActivity;
import evbenor.com.mkslaser.Activitys.MaterialActivity;
import evbenor.com.mkslaser.Activitys.SliceSettingsActivity;
import evbenor.com.mkslaser.Common.Constants;

/** Material library, camera and the filter screen. */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    @Before
    public void setUp() {
        // Constants fields are static and outlive each test, so every test starts here in Wi-Fi
        // mode with no machine info.
        Constants.IS_WIFI = true;
        Constants.currentLaserInfo = null;
    }

    private static void click(Activity a, int id) {
        // Idling after the click lets the work it posts to the main looper run before the caller
        // asserts.
        a.findViewById(id).performClick();
        idle();
    }

    /** The preview once the filter worker has posted its result. */
    private static Bitmap shown(FilterActivity a) {
        // getLatestDialog is the newest dialog of the whole test, so this relies on each filter
        // run showing a dialog and hiding it once the preview is set.
        waitFor("filter", () -> !ShadowDialog.getLatestDialog().isShowing());
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.filter_image)).getDrawable()).getBitmap();
    }

    /** A 64x16 grey ramp, black on the left to white on the right, opened as a file. */
    private static FilterActivity openRamp() throws Exception {
        Bitmap ramp = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 16; y++) {
                // Column x gets grey x*4, so values run 0, 4, ... 252 from left to right and never
                // reach pure white; every row is the same.
                ramp.setPixel(x, y, Color.rgb(x * 4, x * 4, x * 4));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ramp.png");
        try (OutputStream out = new FileOutputStream(file)) {
            ramp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class)
                .putExtra("from", "0").putExtra("path", Uri.fromFile(file).toString());
        // setup() takes the activity through create, start and resume, so its first filter run is
        // already under way when this returns.
        return Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Row-major copy: pixel (x, y) lands at index y*width + x because the stride equals the
        // width.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    private static boolean isGrey(Bitmap b) {
        for (int c : pixels(b)) {
            // A pixel counts as grey only when red, green and blue are equal; a bitmap with no
            // pixels would count as grey.
            if (Color.red(c) != Color.green(c) || Color.green(c) != Color.blue(c)) return false;
        }
        return true;
    }

    /** Number of black pixels, or -1 when any pixel is neither black nor white. */
    private static int blacks(Bitmap b) {
        int n = 0;
        for (int c : pixels(b)) {
            // Whole ARGB ints are compared, so a translucent black or a near-white grey is neither
            // and makes the result -1 at once.
            if (c == Color.BLACK) n++;
            else if (c != Color.WHITE) return -1;
        }
        return n;
    }

    /** Whether some column holds both black and white (a dither, not a split). */
    private static boolean mixedColumn(Bitmap b) {
        for (int x = 0; x < b.getWidth(); x++) {
            boolean black = false, white = false;
            for (int y = 0; y < b.getHeight(); y++) {
                black |= b.getPixel(x, y) == Color.BLACK;
                white |= b.getPixel(x, y) == Color.WHITE;
            }
            // A threshold over a left-to-right ramp gives columns of one colour each, so one
            // column holding both colours means the pixels were dithered.
            if (black && white) return true;
        }
        return false;
    }

    private static long sum(Bitmap b) {
        long s = 0;
        // Only red is summed, which for grey pixels is their level; the untouched ramp would give
        // 16 * 4 * (0+1+...+63) = 129024.
        for (int c : pixels(b)) s += Color.red(c);
        return s;
    }

    private static String checked(FilterActivity a) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.filter_gray, R.id.filter_black, R.id.filter_sketch, R.id.filter_dither}) {
            // Character order is gray, black, sketch, dither, so "0100" means only black-and-white
            // is checked.
            s.append(((CheckBox) a.findViewById(id)).isChecked() ? '1' : '0');
        }
        return s.toString();
    }

    private static void dragThreshold(FilterActivity a, int progress) {
        // seekBar_threshold is a container whose second child is the SeekBar.
        drag((SeekBar) ((ViewGroup) a.findViewById(R.id.seekBar_threshold)).getChildAt(1), progress);
    }

    /** The user drags the bar to progress and lets go. */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress reports no touch, so the listener's onStopTrackingTouch is called directly,
        // as when a finger lifts off the bar.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void eachStyleGivesItsPictureAndOnlyBlackWhiteShowsTheThreshold() throws Exception {
        FilterActivity a = openRamp();
        View threshold = a.findViewById(R.id.seekBar_threshold);
        Bitmap grey = shown(a);
        assertEquals("1000", checked(a));
        assertTrue(isGrey(grey));
        // -1 means the default grey style keeps intermediate greys rather than snapping to black
        // and white.
        assertEquals(-1, blacks(grey));
        assertEquals(View.GONE, threshold.getVisibility());

        click(a, R.id.filter_black);
        Bitmap bw = shown(a);
        assertEquals("0100", checked(a));
        assertEquals(View.VISIBLE, threshold.getVisibility());
        int split = blacks(bw);
        // The count lies strictly between none and all 64*16 = 1024 pixels, so the ramp is cut
        // somewhere inside it.
        assertTrue(split > 0 && split < 64 * 16);
        assertFalse(mixedColumn(bw));
        dragThreshold(a, 200);
        // Against the split at the starting threshold, 200 turns more of the ramp black and 60
        // turns less of it black.
        assertTrue(blacks(shown(a)) > split);
        dragThreshold(a, 60);
        assertTrue(blacks(shown(a)) < split);

        click(a, R.id.filter_sketch);
        Bitmap sketch = shown(a);
        assertEquals("0010", checked(a));
        assertEquals(View.GONE, threshold.getVisibility());
        assertTrue(isGrey(sketch));
        // The sketch output stays grey but sums higher than the grey style, so it is brighter
        // overall.
        assertTrue(sum(sketch) > sum(grey));

        click(a, R.id.filter_dither);
        Bitmap dither = shown(a);
        assertEquals("0001", checked(a));
        assertEquals(View.GONE, threshold.getVisibility());
        assertTrue(blacks(dither) > 0);
        assertTrue(mixedColumn(dither));

        click(a, R.id.style_next);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SliceSettingsActivity.class.getName(), next.getComponent().getClassName());
        // isDither carries the chosen style on to slice settings.
        assertTrue(next.getBooleanExtra("isDither", false));
    }

    @Test
    public void libraryTileReachesSliceSettingsInItsColour() throws Exception {
        MaterialActivity m = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        RecyclerView list = m.findViewById(R.id.material_list_recyclerView);
        // The library holds 8 tiles; the one at adapter position 1 is tapped.
        assertEquals(8, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_image).performClick();
        Intent toFilter = shadowOf(m).getNextStartedActivity();
        // The intent the library started is fed straight into a new FilterActivity, as the system
        // would deliver it.
        FilterActivity f = Robolectric.buildActivity(FilterActivity.class, toFilter).setup().get();
        shown(f);
        click(f, R.id.style_next);
        Intent next = shadowOf(f).getNextStartedActivity();
        assertEquals(SliceSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The default passed is true, so a missing extra would fail too; the tile went through
        // unchanged in grey style.
        assertFalse(next.getBooleanExtra("isDither", true));
        Bitmap saved;
        // The "path" extra is a URI string; its file path holds the picture handed to slice
        // settings.
        try (InputStream in = new FileInputStream(Uri.parse(next.getStringExtra("path")).getPath())) {
            saved = BitmapFactory.decodeStream(in);
        }
        // lib2 is a blue (30,110,220) 44x44 square on white: cropped to it, in grey at contrast 1.6
        assertEquals(44, saved.getWidth());
        assertEquals(44, saved.getHeight());
        int c = saved.getPixel(22, 22);
        assertEquals(Color.red(c), Color.blue(c));
        // The channels 0, 99, 255 are the blue after contrast 1.6 about 128, clamped:
        // (30-128)*1.6+128 is below 0, (110-128)*1.6+128 = 99.2, (220-128)*1.6+128 is above 255.
        // With luma weights 299/587/114 per thousand: 87183/1000 = 87.
        int expected = (0 * 299 + 99 * 587 + 255 * 114) / 1000;
        // A margin of 3 levels allows for rounding in the filter.
        assertTrue("grey " + Color.red(c), Math.abs(Color.red(c) - expected) <= 3);
    }

    @Test
    public void cameraPictureOpensTheFilterScreenUpright() throws Exception {
        // The system camera writes a 40x20 JPEG, black left half, white right half, whose EXIF
        // says "rotate 90".
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        // Columns 0 to 19 become black, columns 20 to 39 stay white.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) picture.setPixel(x, y, Color.BLACK);
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (OutputStream os = new FileOutputStream(jpeg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, os);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes writes the orientation tag into the file, so it has to happen before the
        // bytes are read below.
        exif.saveAttributes();
        Bitmap shown = shown(TestSupport.cameraToFilter(Files.readAllBytes(jpeg.toPath())));
        // turned upright: 20x40 with the black half on top
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        // JPEG blurs levels, so dark means red under 40 and light over 215 rather than exact 0 and
        // 255; (10, 5) lies in the top half and (10, 35) in the bottom half.
        assertTrue(Color.red(shown.getPixel(10, 5)) < 40);
        assertTrue(Color.red(shown.getPixel(10, 35)) > 215);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void styleSwitchFiltersWithTheDefaults() throws Exception {
        FilterActivity a = openRamp();
        shown(a);
        // At this screen size the black-and-white checkbox label must fit on a single line.
        assertEquals(1, ((CheckBox) a.findViewById(R.id.filter_black)).getLineCount());
        ViewGroup brightness = a.findViewById(R.id.seekBar_brightness);
        // Child 1 of the brightness group is its bar and child 2 its value text; 150 moves it off
        // the default of 100.
        drag((SeekBar) brightness.getChildAt(1), 150);
        shown(a);
        // the reset holds the UI thread a while, so a filter started before it reads the old brightness
        ((TextView) brightness.getChildAt(2)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                try { Thread.sleep(500); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        });
        click(a, R.id.filter_black);
        int[] switched = pixels(shown(a));
        // A second ramp screen that never moved brightness gives black-and-white at default
        // settings as the reference.
        FilterActivity fresh = openRamp();
        shown(fresh);
        click(fresh, R.id.filter_black);
        // Equal pixel arrays show that switching style filtered with default brightness, not the
        // 150 set before.
        assertTrue(java.util.Arrays.equals(pixels(shown(fresh)), switched));
    }

    @Test
    public void plusMinusButtonsStepBrightnessAndContrast() throws Exception {
        FilterActivity a = openRamp();
        long before = sum(shown(a));
        click(a, R.id.style_brightness);
        assertEquals(View.VISIBLE, a.findViewById(R.id.filter_brightness_layout).getVisibility());
        click(a, R.id.seekBar_bar_brightness_increase);
        // Brightness starts at 100, so one "+" gives 101 and its label reads 101%.
        assertEquals(101, ((SeekBar) a.findViewById(R.id.seekBar_bar_brightness)).getProgress());
        assertEquals("101%", ((TextView) a.findViewById(R.id.filter_brightness_value)).getText().toString());
        assertTrue(sum(shown(a)) > before);
        click(a, R.id.seekBar_bar_brightness_decrease);
        // Waiting for the first step's filter keeps the two decrease runs from overlapping.
        shown(a);
        click(a, R.id.seekBar_bar_brightness_decrease);
        // Two steps down from 101 give 99, below the starting 100, so the preview ends darker than
        // at first.
        assertEquals(99, ((SeekBar) a.findViewById(R.id.seekBar_bar_brightness)).getProgress());
        assertTrue(sum(shown(a)) < before);
        click(a, R.id.seekBar_bar_brightness_confirm);
        assertEquals(View.GONE, a.findViewById(R.id.filter_brightness_layout).getVisibility());

        click(a, R.id.style_contrast);
        SeekBar contrast = a.findViewById(R.id.seekBar_bar_contrast);
        drag(contrast, 105);
        shown(a);
        // 105/50f*50 is just under 105 as a float: "+" must still step on
        click(a, R.id.seekBar_bar_contrast_increase);
        assertEquals(106, contrast.getProgress());
        shown(a);
        click(a, R.id.seekBar_bar_contrast_decrease);
        // "-" undoes the "+" exactly, back to 105.
        assertEquals(105, contrast.getProgress());
        shown(a);
    }

    @Test
    public void resetRestoresTheDefaults() throws Exception {
        FilterActivity a = openRamp();
        int[] first = pixels(shown(a));
        click(a, R.id.filter_black);
        shown(a);
        dragThreshold(a, 200);
        shown(a);
        // The brightness "+" is pressed without opening its panel first.
        click(a, R.id.seekBar_bar_brightness_increase);
        shown(a);
        click(a, R.id.style_reset);
        Bitmap reset = shown(a);
        assertEquals("1000", checked(a));
        ViewGroup threshold = a.findViewById(R.id.seekBar_threshold);
        assertEquals(View.GONE, threshold.getVisibility());
        // Reset hides the threshold bar and puts it back to 128 even though it was dragged to 200.
        assertEquals(128, ((SeekBar) threshold.getChildAt(1)).getProgress());
        assertEquals(100, ((SeekBar) a.findViewById(R.id.seekBar_bar_brightness)).getProgress());
        assertEquals(80, ((SeekBar) a.findViewById(R.id.seekBar_bar_contrast)).getProgress());
        // Matching the very first preview shows no trace of the earlier style, threshold or
        // brightness changes is left.
        assertTrue(java.util.Arrays.equals(first, pixels(reset)));
    }
}

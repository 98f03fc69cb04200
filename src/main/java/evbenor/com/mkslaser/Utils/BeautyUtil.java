package evbenor.com.mkslaser.Utils;

import android.graphics.Bitmap;

/**
 * Image filters for the filter screen and the slicer. Each works on the pixel array and returns a
 * new ARGB_8888 bitmap; the input is left as it is.
 */
public class BeautyUtil {

    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Row-major ARGB ints with stride equal to the width, so pixel (x, y) is at y*w+x.
     */
    private static int[] pixels(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }

    private static Bitmap toBitmap(int[] px, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Rounds and bounds v to a channel value; NaN passes both tests and Math.round makes it 0.
     */
    private static int clamp(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : Math.round(v));
    }

    private static int luminance(int c) {
        // Weights add up to 1000 and +500 rounds the division; alpha is ignored. White gives
        // (255000+500)/1000 = 255.
        return (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114 + 500) / 1000;
    }

    /** Grey levels 0..255, one per pixel. */
    private static int[] greyLevels(Bitmap bitmap) {
        int[] px = pixels(bitmap);
        for (int i = 0; i < px.length; i++) {
            px[i] = luminance(px[i]);
        }
        return px;
    }

    /** Contrast scales each channel around 128 (1 = unchanged), then brightness is added. */
    public static Bitmap beautyImageTestb(Bitmap bitmap, float contrast, float brightness) {
        int[] px = pixels(bitmap);
        // c*contrast + 128*(1-contrast) + brightness in one offset. E.g. contrast 2, brightness 0,
        // channel 200: 400-128 = 272, clamped to 255.
        float offset = 128 * (1 - contrast) + brightness;
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Alpha is kept; each colour channel is clamped on its own.
            px[i] = (c & 0xFF000000) | clamp(((c >> 16) & 0xFF) * contrast + offset) << 16
                    | clamp(((c >> 8) & 0xFF) * contrast + offset) << 8 | clamp((c & 0xFF) * contrast + offset);
        }
        return toBitmap(px, bitmap.getWidth(), bitmap.getHeight());
    }

    /** Style "black": grey image, r = g = b = luminance. Any other style gives an unchanged copy. */
    public static Bitmap beautyImage(Bitmap bitmap, String style) {
        int[] px = pixels(bitmap);
        if ("black".equals(style)) {
            for (int i = 0; i < px.length; i++) {
                int g = luminance(px[i]);
                px[i] = (px[i] & 0xFF000000) | g << 16 | g << 8 | g;
            }
        }
        return toBitmap(px, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Pure black and white: grey at or above threshold is white. Contrast and brightness are already
     * in the image the callers pass (beautyImageTestb), so they are not applied again.
     */
    public static Bitmap bwImage(Bitmap bitmap, float threshold, float contrast, float brightness) {
        int[] px = greyLevels(bitmap);
        for (int i = 0; i < px.length; i++) {
            // Threshold 128 makes grey 128 white and grey 127 black.
            px[i] = px[i] >= threshold ? WHITE : BLACK;
        }
        return toBitmap(px, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Pencil sketch: the grey image colour-dodged with a Gaussian blur (radius, sigma) of its
     * inverse.
     */
    public static Bitmap testGaussBlur(Bitmap bitmap, int radius, int sigma) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] grey = greyLevels(bitmap);
        // radius must be at least 0; radius 0 gives one weight of 1, so no blur.
        float[] kernel = new float[2 * radius + 1];
        float sum = 0;
        for (int k = -radius; k <= radius; k++) {
            kernel[k + radius] = (float) Math.exp(-(k * k) / (2.0 * sigma * sigma));
            sum += kernel[k + radius];
        }
        // Normalised to sum 1 so flat areas keep their level.
        for (int k = 0; k < kernel.length; k++) {
            kernel[k] /= sum;
        }
        // Blur the inverted grey image, rows then columns, clamping at the edges.
        float[] tmp = new float[w * h];
        // Separable blur: a row pass into tmp, then a column pass, each (2r+1) taps per pixel
        // instead of (2r+1) squared.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float v = 0;
                for (int k = -radius; k <= radius; k++) {
                    int xx = Math.min(w - 1, Math.max(0, x + k));
                    v += kernel[k + radius] * (255 - grey[y * w + xx]);
                }
                tmp[y * w + x] = v;
            }
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float blend = 0;
                for (int k = -radius; k <= radius; k++) {
                    int yy = Math.min(h - 1, Math.max(0, y + k));
                    blend += kernel[k + radius] * tmp[yy * w + x];
                }
                int base = grey[y * w + x];
                int b = clamp(blend);
                // Colour dodge base*255/(255-b), e.g. base 100, b 155: 100*255/100 = 255. b of 255
                // would divide by zero, so it maps to white.
                int g = b >= 255 ? 255 : Math.min(255, base * 255 / (255 - b));
                // Output is always opaque, whatever the input alpha.
                out[y * w + x] = BLACK | g << 16 | g << 8 | g;
            }
        }
        return toBitmap(out, w, h);
    }

    /** Grey, then Floyd-Steinberg dither to pure black and white. */
    public static Bitmap convertGreyImgByFloyd(Bitmap bitmap) {
        return toBitmap(getDitherData(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    /** Floyd-Steinberg dithered pixels (opaque black or white colours), w*h in row order. */
    public static int[] getDitherData(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // greyLevels returns a new array, so error diffused into it leaves the bitmap alone;
        // values may leave 0..255.
        int[] grey = greyLevels(bitmap);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int old = grey[i];
                int now = old < 128 ? 0 : 255;
                out[i] = now == 0 ? BLACK : WHITE;
                int err = old - now;
                // Error goes only to pixels not yet visited: 7/16 right, 3/16 down-left, 5/16
                // down, 1/16 down-right. Integer division truncates, e.g. err 100 gives 43, 18, 31
                // and 6.
                if (x + 1 < w) grey[i + 1] += err * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) grey[i + w - 1] += err * 3 / 16;
                    grey[i + w] += err * 5 / 16;
                    if (x + 1 < w) grey[i + w + 1] += err / 16;
                }
            }
        }
        return out;
    }
}

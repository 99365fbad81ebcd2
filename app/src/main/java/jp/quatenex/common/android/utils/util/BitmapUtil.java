package jp.quatenex.common.android.utils.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Colour analysis of bitmaps.
 */
public class BitmapUtil {

    /** A 1x1 bitmap that stands for "no bitmap" where null is not wanted. */
    public static final Bitmap NULL = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /** Bitmaps are sampled on a grid of about this many points per side. */
    static final int SAMPLES_PER_SIDE = 64;
    /** Each channel is reduced to this many bits before counting. */
    static final int BITS_PER_CHANNEL = 4;

    /**
     * The most frequent colour of the bitmap, counted on a sampling grid with each channel
     * reduced to BITS_PER_CHANNEL bits; the result is the middle of the winning colour's bucket.
     */
    public static int getMostUsedColor(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int stepX = Math.max(1, w / SAMPLES_PER_SIDE);
        int stepY = Math.max(1, h / SAMPLES_PER_SIDE);
        int shift = 8 - BITS_PER_CHANNEL;
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        int best = 0;
        int bestCount = 0;
        for (int y = 0; y < h; y += stepY) {
            for (int x = 0; x < w; x += stepX) {
                int c = bitmap.getPixel(x, y);
                int key = ((Color.red(c) >> shift) << (2 * BITS_PER_CHANNEL)) | ((Color.green(c) >> shift) << BITS_PER_CHANNEL)
                        | (Color.blue(c) >> shift);
                Integer n = counts.get(key);
                int count = n == null ? 1 : n + 1;
                counts.put(key, count);
                if (count > bestCount) {
                    bestCount = count;
                    best = key;
                }
            }
        }
        int mask = (1 << BITS_PER_CHANNEL) - 1;
        int half = shift > 0 ? 1 << (shift - 1) : 0;
        int r = (((best >> (2 * BITS_PER_CHANNEL)) & mask) << shift) + half;
        int g = (((best >> BITS_PER_CHANNEL) & mask) << shift) + half;
        int b = ((best & mask) << shift) + half;
        return Color.rgb(r, g, b);
    }

    /**
     * Perceived brightness from 0 (black) to 1 (white), with the ITU-R BT.601 weights.
     */
    public static float getBrightness(int color) {
        return (0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color)) / 255f;
    }

    public static boolean isDarkColor(int color) {
        return getBrightness(color) < 0.5f;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}

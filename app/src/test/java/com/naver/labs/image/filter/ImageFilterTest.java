/*
 * Runs ImageFilter.autoLevelAndWhiteBalance on small one-row ARGB_8888 bitmaps and checks the
 * pixels it changes in place. photo and pixels convert between colour arrays and bitmaps in row
 * order. White balance alone must bring the red and blue sums to within 3 of the green sum, and
 * auto level alone must stretch a grey ramp to 0..255 and keep it grey. With both flags false,
 * every pixel must come back unchanged.
 */
package com.naver.labs.image.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Auto level and white balance change a photo's pixels on the CPU. */
@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {

    private static Bitmap photo(int... colors) {
        // The width is the number of colours and the height is 1, so colour i lands at x = i.
        Bitmap bmp = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the image has a single row.
        bmp.setPixels(colors, 0, colors.length, 0, 0, colors.length, 1);
        return bmp;
    }

    private static int[] pixels(Bitmap bmp) {
        // The buffer holds width × height ints, one packed ARGB value per pixel.
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return px;
    }

    @Test
    public void whiteBalanceTakesOutAColourCast() {
        // A grey scene photographed too red and too little blue.
        Bitmap bmp = photo(Color.rgb(150, 100, 80), Color.rgb(120, 80, 64), Color.rgb(180, 120, 96));
        // The flags are (auto level, white balance), as the other tests' calls show; here only
        // white balance runs.
        new ImageFilter().autoLevelAndWhiteBalance(bmp, false, true);
        // Sums stand in for means: with three pixels, a sum gap of at most 3 is a mean gap of at
        // most 1. The input sums are red 450, green 300 and blue 240.
        long r = 0, g = 0, b = 0;
        for (int p : pixels(bmp)) {
            r += Color.red(p);
            g += Color.green(p);
            b += Color.blue(p);
        }
        assertTrue("red mean " + r + " vs green " + g, Math.abs(r - g) <= 3);
        assertTrue("blue mean " + b + " vs green " + g, Math.abs(b - g) <= 3);
        // Balancing must leave alpha at 255.
        assertEquals(255, Color.alpha(pixels(bmp)[0]));
    }

    @Test
    public void autoLevelStretchesTheRangeAndKeepsGreyGrey() {
        int[] in = new int[200];
        for (int i = 0; i < in.length; i++) {
            // Integer division i / 4 gives each grey level four pixels, so 200 pixels cover 50
            // levels, 100 to 149.
            int v = 100 + i / 4; // 100..149
            in[i] = Color.rgb(v, v, v);
        }
        Bitmap bmp = photo(in);
        new ImageFilter().autoLevelAndWhiteBalance(bmp, true, false);
        int min = 255, max = 0;
        for (int p : pixels(bmp)) {
            // Equal channels after the stretch show that auto level added no tint.
            assertEquals(Color.red(p), Color.green(p));
            assertEquals(Color.green(p), Color.blue(p));
            min = Math.min(min, Color.red(p));
            max = Math.max(max, Color.red(p));
        }
        // The darkest input, 100, must map to 0 and the brightest, 149, to 255.
        assertEquals(0, min);
        assertEquals(255, max);
    }

    @Test
    public void nothingAskedLeavesThePixels() {
        int[] in = {Color.rgb(150, 100, 80), Color.rgb(10, 20, 30)};
        Bitmap bmp = photo(in);
        new ImageFilter().autoLevelAndWhiteBalance(bmp, false, false);
        // Compares the full packed ARGB int, so a change in alpha would also fail.
        assertEquals(in[0], pixels(bmp)[0]);
        assertEquals(in[1], pixels(bmp)[1]);
    }
}

package com.naver.labs.image.filter;

import android.graphics.Bitmap;

/**
 * Automatic photo corrections done on the CPU, in place on a mutable bitmap.
 * <ul>
 * <li>White balance (grey world): the red and blue channels are scaled so that their means equal
 * the green mean, which takes a colour cast out of a photo whose average should be grey.</li>
 * <li>Level: the darkest and brightest 0.5% of all channel values are clipped and the range in
 * between is stretched to 0..255, the same for every channel, so contrast grows and hue stays.</li>
 * </ul>
 * White balance runs first when both are asked for. Alpha is kept.
 */
public class ImageFilter {
    static final double CLIP_FRACTION = 0.005;

    public void autoLevelAndWhiteBalance(Bitmap bitmap, boolean autoLevel, boolean autoWhiteBalance) {
        if (bitmap == null || (!autoLevel && !autoWhiteBalance)) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        if (autoWhiteBalance) {
            whiteBalance(pixels);
        }
        if (autoLevel) {
            level(pixels);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    static void whiteBalance(int[] pixels) {
        if (pixels.length == 0) {
            return;
        }
        long sumR = 0, sumG = 0, sumB = 0;
        for (int p : pixels) {
            sumR += (p >> 16) & 0xff;
            sumG += (p >> 8) & 0xff;
            sumB += p & 0xff;
        }
        if (sumR == 0 || sumB == 0 || sumG == 0) {
            return;
        }
        double scaleR = (double) sumG / sumR;
        double scaleB = (double) sumG / sumB;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = clamp((int) Math.round(((p >> 16) & 0xff) * scaleR));
            int b = clamp((int) Math.round((p & 0xff) * scaleB));
            pixels[i] = (p & 0xff00ff00) | (r << 16) | b;
        }
    }

    static void level(int[] pixels) {
        if (pixels.length == 0) {
            return;
        }
        int[] histogram = new int[256];
        for (int p : pixels) {
            histogram[(p >> 16) & 0xff]++;
            histogram[(p >> 8) & 0xff]++;
            histogram[p & 0xff]++;
        }
        long clip = (long) (pixels.length * 3L * CLIP_FRACTION);
        int low = 0;
        long count = 0;
        while (low < 255 && count + histogram[low] <= clip) {
            count += histogram[low++];
        }
        int high = 255;
        count = 0;
        while (high > 0 && count + histogram[high] <= clip) {
            count += histogram[high--];
        }
        if (high <= low) {
            return;
        }
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            table[v] = clamp((int) Math.round((v - low) * 255.0 / (high - low)));
        }
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xff000000)
                    | (table[(p >> 16) & 0xff] << 16)
                    | (table[(p >> 8) & 0xff] << 8)
                    | table[p & 0xff];
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}

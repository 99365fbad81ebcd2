/*
 * Small bitmap helpers that skip null or recycled bitmaps, and a file save that reports any
 * failure as false.
 */
package jp.quatenex.common.android.utils.helper;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap life-cycle helpers.
 */
public class BitmapHelper {

    public static void releaseBitmapSafely(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * @return the bitmap, or null when it is null or already recycled
     */
    public static Bitmap getBitmapWithRecycledCheck(Bitmap bitmap) {
        return (bitmap == null || bitmap.isRecycled()) ? null : bitmap;
    }

    public static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // The result is compress's own answer; a file that cannot be opened throws into the
            // catch and also gives false.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        } finally {
            // out stays null when opening failed, so nothing is closed then; a close failure is
            // ignored and does not change the result.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

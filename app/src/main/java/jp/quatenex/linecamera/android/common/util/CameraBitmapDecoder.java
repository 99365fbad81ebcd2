/*
 * Wraps bitmap allocation in OutOfMemoryError handling so callers get an empty result instead of a
 * crash. The plain Bitmap variant retries exactly once. The SafeBitmap variants either delegate to
 * it or loop with a caller-given retry count, and on final failure hand back a SafeBitmap wrapping
 * null rather than null itself.
 */
package jp.quatenex.linecamera.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import jp.quatenex.common.android.image.SafeBitmap;

/**
 * Bitmap creation and decoding that survive a passing OutOfMemoryError: the heap is collected
 * and the work tried again, up to the given number of retries. Null when it still fails.
 */
public class CameraBitmapDecoder {

    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        try {
            return Bitmap.createBitmap(source, x, y, width, height, matrix, filter);
        } catch (OutOfMemoryError e) {
            // A collection before the single retry gives the second attempt a chance at memory
            // freed since the first attempt.
            System.gc();
            try {
                return Bitmap.createBitmap(source, x, y, width, height, matrix, filter);
            } catch (OutOfMemoryError e2) {
                return null;
            }
        }
    }

    public static SafeBitmap createBitmap(SafeBitmap source, int x, int y, int width, int height, Matrix matrix,
                                          boolean filter, String uri) {
        Bitmap bitmap = createBitmap(SafeBitmap.getBitmapSafely(source), x, y, width, height, matrix, filter);
        return new SafeBitmap(bitmap, uri);
    }

    public static SafeBitmap createBitmap(int width, int height, Bitmap.Config config, String uri, int retryCount) {
        // Attempt i tries again only while i is below retryCount, so retryCount 0 means one
        // attempt and 2 means up to three, with a collection between each.
        for (int i = 0; ; i++) {
            try {
                return new SafeBitmap(Bitmap.createBitmap(width, height, config), uri);
            } catch (OutOfMemoryError e) {
                if (i >= retryCount) {
                    return new SafeBitmap(null, uri);
                }
                System.gc();
            }
        }
    }

    public static SafeBitmap decodeFile(String path, String uri, int retryCount) {
        for (int i = 0; ; i++) {
            try {
                return new SafeBitmap(BitmapFactory.decodeFile(path), uri);
            } catch (OutOfMemoryError e) {
                if (i >= retryCount) {
                    return new SafeBitmap(null, uri);
                }
                System.gc();
            }
        }
    }
}

package jp.quatenex.common.jpegturbo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

/**
 * Crops a JPEG: the region is decoded from the JPEG data and written to a JPEG file at the
 * highest quality.
 */
public class JpegTurboTran {
    private static final String TAG = "JpegTurboTran";

    /**
     * Writes the width x height region at (left, top) of the JPEG data to outPath. The region
     * is in the picture's pixels (collageRect is the relative rectangle it was built from and
     * already folded into it). False when the data can't be decoded, the region lies outside
     * the picture, or the file can't be written.
     */
    public static boolean cropSafely(byte[] jpegData, String outPath, int width, int height, int left, int top,
                                     RectF collageRect) {
        if (jpegData == null || outPath == null || width <= 0 || height <= 0 || left < 0 || top < 0) {
            return false;
        }
        Rect region = new Rect(left, top, left + width, top + height);
        Bitmap cropped = null;
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(jpegData, 0, jpegData.length, false);
            try {
                if (region.right > decoder.getWidth() || region.bottom > decoder.getHeight()) {
                    return false;
                }
                cropped = decoder.decodeRegion(region, null);
            } finally {
                decoder.recycle();
            }
        } catch (Exception e) {
            Log.w(TAG, "region decoder failed, decoding whole picture : " + e);
        }
        if (cropped == null || cropped.getWidth() != width || cropped.getHeight() != height) {
            Bitmap whole = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
            if (whole == null || region.right > whole.getWidth() || region.bottom > whole.getHeight()) {
                return false;
            }
            cropped = Bitmap.createBitmap(whole, left, top, width, height);
        }
        try {
            return JpegTurbo.compressSafely(cropped, 100, outPath);
        } finally {
            cropped.recycle();
        }
    }
}

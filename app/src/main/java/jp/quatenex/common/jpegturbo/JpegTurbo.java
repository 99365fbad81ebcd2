package jp.quatenex.common.jpegturbo;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a bitmap as a JPEG file (with Android's encoder).
 */
public class JpegTurbo {
    private static final String TAG = "JpegTurbo";

    /** True when the file was written; any failure is logged and leaves no file. */
    public static boolean compressSafely(Bitmap bitmap, int quality, String outPath) {
        if (bitmap == null || bitmap.isRecycled() || outPath == null) {
            return false;
        }
        File file = new File(outPath);
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            boolean written;
            try {
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
            if (!written) {
                file.delete();
            }
            return written;
        } catch (IOException e) {
            Log.w(TAG, "compressSafely failed : " + outPath, e);
            file.delete();
            return false;
        }
    }
}

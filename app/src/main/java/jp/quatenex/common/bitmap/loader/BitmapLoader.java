package jp.quatenex.common.bitmap.loader;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a bitmap to a file and loads it back unchanged: a raw format (the width, the height,
 * then every ARGB pixel), so nothing is lost to compression, transparency included.
 */
public class BitmapLoader {
    private static final String TAG = "BitmapLoader";
    private static final int MAGIC = 0x424d4c31; // "BML1"

    /** True when the whole bitmap was written. A failed write leaves no file behind. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null || bitmap.isRecycled()) {
            return false;
        }
        File file = new File(path);
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] row = new int[width];
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            try {
                out.writeInt(MAGIC);
                out.writeInt(width);
                out.writeInt(height);
                for (int y = 0; y < height; y++) {
                    bitmap.getPixels(row, 0, width, 0, y, width, 1);
                    for (int x = 0; x < width; x++) {
                        out.writeInt(row[x]);
                    }
                }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "saveBitmap failed : " + path, e);
            file.delete();
            return false;
        }
    }

    /** The bitmap saved at the path, or null when there is none or it can't be read. */
    public static Bitmap loadBitmap(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
            try {
                if (in.readInt() != MAGIC) {
                    return null;
                }
                int width = in.readInt();
                int height = in.readInt();
                if (width <= 0 || height <= 0) {
                    return null;
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                int[] row = new int[width];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        row[x] = in.readInt();
                    }
                    bitmap.setPixels(row, 0, width, 0, y, width, 1);
                }
                return bitmap;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "loadBitmap failed : " + path, e);
            return null;
        }
    }
}

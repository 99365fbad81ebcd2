package jp.quatenex.common.bitmap.loader;

import android.graphics.Bitmap;

import java.io.File;

public class BitmapLoaderWrapper {
    /**
     * Saves the bitmap as the file name in the first folder, or in the second when the first
     * can't take it (e.g. full).
     */
    public static boolean saveBitmap(Bitmap bitmap, File firstDir, File secondDir, String filename) {
        if (firstDir != null && BitmapLoader.saveBitmap(bitmap, new File(firstDir, filename).getPath())) {
            return true;
        }
        return secondDir != null && BitmapLoader.saveBitmap(bitmap, new File(secondDir, filename).getPath());
    }
}

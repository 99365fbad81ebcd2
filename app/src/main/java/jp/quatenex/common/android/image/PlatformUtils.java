package jp.quatenex.common.android.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders. The external ones fall back to the internal ones when no external
 * storage is mounted.
 */
public class PlatformUtils {
    private static Context context;

    public static void setContext(Context aContext) {
        context = aContext.getApplicationContext() == null ? aContext : aContext.getApplicationContext();
    }

    public static File getInternalFilesDir() {
        return context.getFilesDir();
    }

    public static File getInternalCacheDir() {
        return context.getCacheDir();
    }

    public static File getExternalFilesDir() {
        File dir = isExternalStorageMounted() ? context.getExternalFilesDir(null) : null;
        return dir == null ? getInternalFilesDir() : dir;
    }

    public static File getExternalCacheDir() {
        File dir = isExternalStorageMounted() ? context.getExternalCacheDir() : null;
        return dir == null ? getInternalCacheDir() : dir;
    }

    /** External files when there is external storage, else internal files. */
    public static File getFilesDirIntelligently() {
        return getExternalFilesDir();
    }

    /** A folder for temporary files on external storage (falls back to internal cache). */
    public static File getExternalTempPath() {
        File dir = new File(getExternalCacheDir(), "temp");
        dir.mkdirs();
        return dir;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

package jp.quatenex.linecamera.android.common.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import jp.quatenex.linecamera.android.common.preference.SavePreference;

/**
 * The storage roots that photos are saved under: the device's shared storage (Internal) and a
 * removable card (External), looked up at start and again once storage permission is granted.
 */
public class StoragePathUtil {

    static volatile String internalPath;
    static volatile String externalPath;

    public static void initCheckStoragePath(Context context) {
        refresh(context);
    }

    public static void refresh(Context context) {
        internalPath = Environment.getExternalStorageDirectory().getPath();
        externalPath = findRemovableRoot(context);
    }

    /** The card's root, cut from the app's own files dir on it ("/Android/data/..."), or null. */
    static String findRemovableRoot(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String path = dirs[i].getPath();
            int index = path.indexOf("/Android/data/");
            if (index > 0) {
                return path.substring(0, index);
            }
        }
        return null;
    }

    public static boolean isExternalStorageAvailable() {
        return externalPath != null && new File(externalPath).canWrite();
    }

    /** The root for the location type, without a trailing "/"; Internal when no card is there. */
    public static String getStoragePath(SavePreference.SaveLocationType locationType) {
        if (internalPath == null) {
            internalPath = Environment.getExternalStorageDirectory().getPath();
        }
        if (locationType == SavePreference.SaveLocationType.External && isExternalStorageAvailable()) {
            return externalPath;
        }
        return internalPath;
    }
}

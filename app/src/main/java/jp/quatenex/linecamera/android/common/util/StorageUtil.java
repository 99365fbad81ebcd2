/*
 * Measures total and free bytes on the primary external storage and compares free space with fixed
 * limits for storage-full warnings and for video recording and saving.
 */
package jp.quatenex.linecamera.android.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;

/**
 * ストレージの空き容量をチェックするユーティリティです。
 */
public class StorageUtil {

	/**
	 * 300 MiB and 100 MiB, both small enough to fit in an int.
	 */
	private static int MIN_RECORD_VIDEO = 300 * 1024 * 1024; 
	private static int MIN_SAVE_VIDEO = 100 * 1024 * 1024; 

	public static void checkStorage(Context context) {
	    if (isStorageFull()) {
	        CustomToastHelper.showWarn(context, R.string.internal_storage_full_error);
	    }
	}
	
	public static boolean isStorageFull() {
		// The threshold is 1 MiB. A failed measurement returns -1, which also counts as full.
		return getFreeSize() < 1*1024*1024;
	}
	
	public static long getTotalSize() {
	    long size = -1;
	    try {
	        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            // API 18 and later return byte totals directly. Older versions multiply block count by
            // block size, with both cast to long first so large volumes do not overflow int.
            if (Build.VERSION.SDK_INT >= 18) {
                size = stat.getTotalBytes();
            } else {
                size = (long) stat.getBlockCount() * (long) stat.getBlockSize();
            }
	    } catch (Exception e) {
        }
		return size;
	}

	public static long getFreeSize() {
	    long size = -1;
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (Build.VERSION.SDK_INT >= 18) {
                size = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            } else {
                size = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            }
        } catch (Exception e) {
        }
        return size;
	}

	public static boolean isEnoughRecord() {
	    // Strictly greater than the limit is required. A -1 from a failed measurement always gives
	    // false.
	    return getFreeSize() > MIN_RECORD_VIDEO;
	}

	public static boolean isEnoughSaveVideo() {
	    return getFreeSize() > MIN_SAVE_VIDEO;
	}
}

/*
 * Writes memory figures to the image log. Each method returns early when info logging is off,
 * which skips the system service lookup and the formatting.
 */
package jp.quatenex.common.android.image;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Writes memory figures to the image log (at info level).
 */
public class MemoryProfileHelper {

    public static void infoBasicMemoryInfo(Context context) {
        if (!ImageLogger.canInfo()) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ImageLogger.info(String.format("memoryClass : %d MB, largeMemoryClass : %d MB",
                    am.getMemoryClass(), am.getLargeMemoryClass()));
        }
    }

    public static void infoHeapMemoryInfo(String tag) {
        if (!ImageLogger.canInfo()) {
            return;
        }
        Runtime r = Runtime.getRuntime();
        // Used heap is total minus free. Every figure is divided by 1024 in integer math, so
        // 3,000,000 bytes prints as 2929 kB.
        ImageLogger.info(String.format("[%s] heap used : %d kB, total : %d kB, max : %d kB", tag,
                (r.totalMemory() - r.freeMemory()) / 1024, r.totalMemory() / 1024, r.maxMemory() / 1024));
    }
}

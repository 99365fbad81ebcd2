/*
 * Formats the default display as one newline-terminated line with pixel size, density, density dpi
 * and rotation. It returns "No Information" when there is no context or window service.
 */
package com.nhncorp.nelo2.android.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtil {
    /**
     * One line describing the default display: size in pixels, density and rotation.
     */
    public static String collectDisplays(Context context) {
        if (context == null) {
            return "No Information\n";
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return "No Information\n";
        }
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the metrics object in place, and the rotation printed is the platform's
        // 0–3 quarter-turn constant.
        display.getMetrics(metrics);
        return "width: " + metrics.widthPixels + ", height: " + metrics.heightPixels
                + ", density: " + metrics.density + ", densityDpi: " + metrics.densityDpi
                + ", rotation: " + display.getRotation() + "\n";
    }
}

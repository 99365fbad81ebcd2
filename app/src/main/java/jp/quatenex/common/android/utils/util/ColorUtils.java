package jp.quatenex.common.android.utils.util;

import android.graphics.Color;

/**
 * Colour comparison.
 */
public class ColorUtils {

    /**
     * Euclidean distance of the two colours in RGB space (0 to about 441).
     */
    public static double getColorDistance(int color1, int color2) {
        int dr = Color.red(color1) - Color.red(color2);
        int dg = Color.green(color1) - Color.green(color2);
        int db = Color.blue(color1) - Color.blue(color2);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }
}

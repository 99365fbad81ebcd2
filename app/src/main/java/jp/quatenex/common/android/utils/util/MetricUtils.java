/*
 * Converts dp to pixels as an unrounded float, using the display metrics of the Context passed in.
 */
package jp.quatenex.common.android.utils.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * dp to pixel conversion.
 */
public class MetricUtils {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}

package jp.quatenex.linecamera.android.gallery.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen measures for the gallery's images.
 */
public class ImageUtil {

    public static int dipsToPixels(float dips) {
        return (int) (dips * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The screen width less the given margin (in dp) on each side, e.g. the width that a grid
     * row divides between its cells.
     */
    public static int getImageMaxWidthByScreenSize(Context context, float marginDips) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels - dipsToPixels(marginDips) * 2;
    }
}

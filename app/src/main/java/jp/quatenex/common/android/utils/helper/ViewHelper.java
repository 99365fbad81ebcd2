package jp.quatenex.common.android.utils.helper;

import android.graphics.Rect;
import android.view.View;

/**
 * View helpers.
 */
public class ViewHelper {

    /**
     * Software layers for views whose drawing uses what hardware layers lack.
     */
    public static void setLayerTypeToSoftware(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Whether the screen point (raw coordinates) falls on the view.
     */
    public static boolean contains(View view, int rawX, int rawY) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect.contains(rawX, rawY);
    }
}

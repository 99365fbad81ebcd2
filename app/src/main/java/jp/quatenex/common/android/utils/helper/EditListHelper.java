package jp.quatenex.common.android.utils.helper;

import android.app.Activity;
import android.util.DisplayMetrics;

import jp.quatenex.common.android.utils.util.GraphicUtils;

/**
 * The height of the item list under the edited photo.
 */
public class EditListHelper {

    static final int MIN_LIST_HEIGHT_DP = 120;

    /**
     * The photo is shown as a square of the screen's width; the list takes the height left under
     * it, and never less than MIN_LIST_HEIGHT_DP.
     */
    public static int getComputedListHeight(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int remaining = dm.heightPixels - dm.widthPixels;
        return Math.max(remaining, (int) GraphicUtils.dpToPx(activity, MIN_LIST_HEIGHT_DP));
    }
}

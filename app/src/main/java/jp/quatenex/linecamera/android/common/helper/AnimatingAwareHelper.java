/*
 * Holds process-wide static flags for running animations: one global flag, plus flags keyed by int
 * id, where each AnimType maps to its ordinal. isAnyAnimating is true if any flag is set, and
 * clear resets all of them.
 */
package jp.quatenex.linecamera.android.common.helper;

import java.util.HashMap;

import jp.quatenex.linecamera.android.shooting.controller.ViewModel;

public class AnimatingAwareHelper {
    /**
     * AnimType ordinals and raw int ids share these keys, so ordinal 0 and id 0 are the same
     * entry.
     */
    static HashMap<Integer, Boolean> animatingMap = new HashMap<Integer, Boolean>();

    private static boolean animating = false;

    public static boolean isAnimating() {
        return animating;
    }

    public static boolean isAnyAnimating() {
        if (isAnimating()) {
            return true;
        }

        for (Boolean b : animatingMap.values()) {
            if (b) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAnimating(ViewModel.AnimType type) {
        return isAnimating(type.ordinal());
    }

    public static void setAnimating(ViewModel.AnimType type, boolean animating) {
        setAnimating(type.ordinal(), animating);
    }

    public static boolean isAnimating(int id) {
        Boolean res = animatingMap.get(id);
        // An id never set counts as not animating.
        return res == null ? false : res;
    }

    public static void setAnimating(boolean animating) {
        AnimatingAwareHelper.animating = animating;
    }

    public static void setAnimating(int id, boolean animating) {
        animatingMap.put(id, animating);
    }

    public static void clear() {
        animating = false;
        animatingMap.clear();
    }
}

package jp.quatenex.common.android.utils.util;

import android.content.res.Resources;

/**
 * Holds the app's Resources for code that has no Context.
 */
public class ResourceUtil {

    private static Resources resources;

    public static void setResources(Resources resources) {
        ResourceUtil.resources = resources;
    }

    public static Resources getResources() {
        return resources;
    }
}

package jp.quatenex.common.android.utils.util;

import android.os.StrictMode;

/**
 * Turns on StrictMode's default checks when asked to.
 */
public class SafeStrictMode {

    public static void enableDefaults(boolean enabled) {
        if (enabled) {
            StrictMode.enableDefaults();
        }
    }
}

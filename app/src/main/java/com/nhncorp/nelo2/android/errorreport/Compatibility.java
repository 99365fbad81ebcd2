/*
 * Reports the running device's API level as the platform's SDK_INT.
 */
package com.nhncorp.nelo2.android.errorreport;

import android.os.Build;

public class Compatibility {
    public static int getAPILevel() {
        return Build.VERSION.SDK_INT;
    }
}

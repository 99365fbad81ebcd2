/*
 * Sends debug, info, warning and error messages to android.util.Log, all under one fixed tag so
 * they can be filtered together.
 */
package jp.quatenex.linecamera.android.common.util;

import android.util.Log;

/**
 * Shorthand logging under one tag.
 */
public class ELog {
    static final String TAG = "LineCamera";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(Throwable e) {
        Log.w(TAG, e);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

/*
 * Keeps a running net count of GL objects per caller class and kind, fed by GLES20Ex, and logs
 * each new total.
 */
package com.linecorp.b612.android.filter.gpuimage.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts GL objects per owner class and kind while debugging is on; nothing is counted otherwise.
 */
public class LeakDebug {
    private static volatile boolean debug = false;
    private static final Map<String, Integer> counts = new HashMap<String, Integer>();

    public static void setDebug(boolean debug) {
        LeakDebug.debug = debug;
    }

    static void add(Object caller, String kind, int delta) {
        if (!debug) {
            return;
        }
        // Keyed by class name, so all instances of a class share one count, and a null caller is
        // counted under "null".
        String key = (caller == null ? "null" : caller.getClass().getName()) + "/" + kind;
        // The lock keeps the read, add and write on the HashMap whole across threads.
        synchronized (counts) {
            Integer c = counts.get(key);
            int n = (c == null ? 0 : c) + delta;
            counts.put(key, n);
            Log.d("LeakDebug", key + " = " + n);
        }
    }
}

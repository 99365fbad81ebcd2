/*
 * One Handler bound to the main looper; anything posted through it runs on the main thread.
 */
package jp.quatenex.linecamera.android.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The main thread's Handler.
 */
public class MainHandler {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}

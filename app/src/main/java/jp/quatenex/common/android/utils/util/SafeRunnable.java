package jp.quatenex.common.android.utils.util;

import android.util.Log;

/**
 * A Runnable whose exceptions are logged instead of reaching the thread.
 */
public abstract class SafeRunnable implements Runnable {

    /** Does nothing. */
    public static final Runnable NULL = new Runnable() {
        @Override
        public void run() {
        }
    };

    protected abstract void runSafely() throws Exception;

    @Override
    public final void run() {
        try {
            runSafely();
        } catch (Exception e) {
            Log.w("SafeRunnable", e);
        }
    }
}

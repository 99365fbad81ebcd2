package jp.quatenex.common.android.utils.helper;

import android.util.Log;

/**
 * A Runnable whose exceptions are logged instead of reaching the thread.
 */
public abstract class ExceptionSafeRunnable implements Runnable {

    public abstract void runThreadSafely() throws Exception;

    @Override
    public final void run() {
        try {
            runThreadSafely();
        } catch (Exception e) {
            Log.w("ExceptionSafeRunnable", e);
        }
    }
}

package jp.quatenex.common.android.utils.helper;

import jp.quatenex.common.android.utils.exception.CancelledException;

/**
 * Lets long work stop when its thread is interrupted.
 */
public class ThreadHelper {

    public static void raiseCancelledIfInterrupted(Object owner) {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancelledException("interrupted: " + owner);
        }
    }
}

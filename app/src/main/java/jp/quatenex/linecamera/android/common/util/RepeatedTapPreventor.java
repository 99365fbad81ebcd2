package jp.quatenex.linecamera.android.common.util;

import android.os.SystemClock;

import rx.functions.Action0;

/**
 * Runs an action unless another one ran just before, so a burst of taps acts once.
 */
public class RepeatedTapPreventor {
    static final long INTERVAL = 500;
    private static long lastTime;

    public static synchronized void apply(Action0 action) {
        long now = SystemClock.elapsedRealtime();
        if (lastTime != 0 && now - lastTime < INTERVAL) {
            return;
        }
        lastTime = now;
        action.call();
    }
}

package jp.quatenex.linecamera.android.common.billing;

/**
 * Spaces out the purchase abuse checks: a check is due once the interval has passed since the
 * last one. The interval can be shortened in a beta build.
 */
public class AbuseCheckHelper {
    static final long DEFAULT_INTERVAL_MS = 24L * 60 * 60 * 1000;

    private static long interval = DEFAULT_INTERVAL_MS;
    private static long lastCheckTime;

    public static void setInterval(long intervalMs) {
        interval = intervalMs;
    }

    /** True (and the check counted as done) when a check is due now. */
    public static synchronized boolean checkDue(long now) {
        if (lastCheckTime != 0 && now - lastCheckTime < interval) {
            return false;
        }
        lastCheckTime = now;
        return true;
    }
}

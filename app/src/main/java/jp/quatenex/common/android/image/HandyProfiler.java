/*
 * Logs a message with the milliseconds passed since the object was made or since the last tick().
 * Only tick() moves the start, so several tocks in a row all measure from the same point.
 */
package jp.quatenex.common.android.image;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Logs the time since it was made, or since the last tick.
 */
public class HandyProfiler {
    private final LogObject log;
    private long start;

    public HandyProfiler(LogObject log) {
        this.log = log;
        this.start = System.currentTimeMillis();
    }

    public void tick() {
        start = System.currentTimeMillis();
    }

    public void tockWithDebug(String message) {
        log.debug(format(message));
    }

    public void tockWithInfo(String message) {
        log.info(format(message));
    }

    private String format(String message) {
        return "[" + (System.currentTimeMillis() - start) + " ms] " + message;
    }
}

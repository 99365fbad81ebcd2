/*
 * Logs through android.util.Log under the tag fixed at construction, mapping debug, info, warn and
 * error to d, i, w and e. Each message goes through String.valueOf, so null logs as "null" and
 * other objects use their toString.
 */
package jp.quatenex.android.commons.lang;

import android.util.Log;

/**
 * A logger writing under one tag to the Android log.
 */
public class LogObject {
    private final String tag;

    public LogObject(String tag) {
        this.tag = tag;
    }

    public void debug(Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public void info(Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public void warn(Object message) {
        Log.w(tag, String.valueOf(message));
    }

    /**
     * The throwable's stack trace is logged along with the message.
     */
    public void warn(Object message, Throwable t) {
        Log.w(tag, String.valueOf(message), t);
    }

    public void error(Object message) {
        Log.e(tag, String.valueOf(message));
    }

    public void error(Object message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }
}

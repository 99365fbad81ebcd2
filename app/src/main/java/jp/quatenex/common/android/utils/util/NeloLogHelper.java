package jp.quatenex.common.android.utils.util;

import com.nhncorp.nelo2.android.NeloLog;

/**
 * Reports handled exceptions to the crash-report log.
 */
public class NeloLogHelper {

    public static void sendWarn(Exception exception) {
        NeloLog.warn(exception, exception.getClass().getSimpleName(), String.valueOf(exception.getMessage()));
    }
}

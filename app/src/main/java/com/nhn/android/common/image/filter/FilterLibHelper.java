package com.nhn.android.common.image.filter;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Shared log and error handling of the native filter libraries.
 */
public class FilterLibHelper {
    public static final LogObject LOG = new LogObject("FilterLib");

    /** A library that fails to load is logged; the caller carries on without it. */
    public static void processError(Throwable t) {
        LOG.warn("native filter library unavailable: " + t);
    }
}

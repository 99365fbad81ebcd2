package jp.quatenex.linecamera.android.common.push;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Shared by the push classes: their log.
 */
public class PushUtilities {
    public static final LogObject LOG = new LogObject("push");
}

package jp.quatenex.linecamera.android.common.util;

/**
 * Stand-in for the app's string decoder. It does not decode: the hidden value is handed back as
 * it was given.
 */
public class SecureUtil {
    public static String decode(String encoded) {
        return encoded;
    }
}

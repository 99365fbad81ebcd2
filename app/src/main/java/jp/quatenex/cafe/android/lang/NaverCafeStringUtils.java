/*
 * True only for null or a zero-length string, so white space counts as content.
 */
package jp.quatenex.cafe.android.lang;

public class NaverCafeStringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}

package com.nhncorp.nelo2.android.util;

public class StringUtils {
    /**
     * The object's text, or the default when the object is null or its text is empty.
     */
    public static String defaultIsNull(Object value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        String text = value.toString();
        return text.length() == 0 ? defaultValue : text;
    }

    public static boolean isAlNum(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}

package jp.quatenex.common.android.utils.util;

/**
 * Booleans in Parcels, written as ints.
 */
public class PacelUtils {

    public static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static boolean intToBoolean(int value) {
        return value != 0;
    }
}

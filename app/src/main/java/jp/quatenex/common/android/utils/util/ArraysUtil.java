/*
 * Makes array copies that are padded or cut to a new length, and arrays filled with new instances.
 */
package jp.quatenex.common.android.utils.util;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public class ArraysUtil {

    public static int[] copyOf(int[] original, int newLength) {
        int[] copy = new int[newLength];
        // A shorter newLength cuts the copy, and a longer one pads it with zeros: {1,2,3} to
        // length 5 gives {1,2,3,0,0}.
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] copyOfRange(T[] original, int from, int to) {
        // The copy has the original's runtime component type. Slots past the original's end stay
        // null.
        T[] copy = (T[]) Array.newInstance(original.getClass().getComponentType(), to - from);
        System.arraycopy(original, from, copy, 0, Math.min(original.length - from, to - from));
        return copy;
    }

    /**
     * An array of length new instances of the class (made with its no-argument constructor).
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] buildArray(Class<T> clazz, int length) {
        T[] array = (T[]) Array.newInstance(clazz, length);
        try {
            for (int i = 0; i < length; i++) {
                array[i] = clazz.newInstance();
            }
        } catch (Exception e) {
            // If any instance fails, the whole array is given up.
            throw new IllegalArgumentException("cannot build " + clazz, e);
        }
        return array;
    }
}

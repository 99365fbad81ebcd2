package jp.quatenex.linecamera.android.common.util;

/**
 * Smooths a stream of readings: each reading is answered with the mean of the last few.
 */
public class LowPassFilter {
    private final int[] window;
    private int index;

    public LowPassFilter(int size, int initialValue) {
        window = new int[size];
        for (int i = 0; i < size; i++) {
            window[i] = initialValue;
        }
    }

    public int normalize(int value) {
        window[index] = value;
        index = (index + 1) % window.length;
        long sum = 0;
        for (int v : window) {
            sum += v;
        }
        return (int) (sum / window.length);
    }
}

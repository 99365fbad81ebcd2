package jp.quatenex.linecamera.android.common.util;

import java.util.Random;

public class RandomUtil {
    private static final Random random = new Random();

    /** A value in 0..max-1 other than current (max must be above 1). */
    public static int getNextZeroBasedRandom(int current, int max) {
        int next = random.nextInt(max - 1);
        return next >= current ? next + 1 : next;
    }
}

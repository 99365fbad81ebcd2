/*
 * Times one interval with System.nanoTime: start() records the start and stop() stores the
 * difference.
 */
package jp.quatenex.common.android.image;

/**
 * Measures the time between start and stop.
 */
public class StopWatch {
    private long startNanos;
    private long elapsedNanos;

    public StopWatch start() {
        startNanos = System.nanoTime();
        return this;
    }

    public StopWatch stop() {
        elapsedNanos = System.nanoTime() - startNanos;
        return this;
    }

    public void reset() {
        startNanos = 0;
        elapsedNanos = 0;
    }

    public long getElapsedTimeMillis() {
        // Integer division drops the remainder, so 1,999,999 ns reads as 1 ms.
        return elapsedNanos / 1000000L;
    }
}

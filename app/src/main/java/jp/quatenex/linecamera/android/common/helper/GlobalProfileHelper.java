/*
 * Enum singleton that logs timing through one shared profiler and stopwatch; tick starts a
 * measurement and tock logs it with elapsed milliseconds and a message. Both calls do nothing
 * unless AppConfig.isDebug() is true.
 */
package jp.quatenex.linecamera.android.common.helper;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.StopWatch;

public enum GlobalProfileHelper {
    INSTANCE;

    public final LogObject LOG = new LogObject("njapp_global");
    HandyProfiler profiler = new HandyProfiler(LOG);
    private StopWatch watch = new StopWatch();

    public void tick() {
        if (AppConfig.isDebug()) {
            profiler.tick();
        }
    }

    public void tock(String message) {
        if (AppConfig.isDebug()) {
            profiler.tockWithInfo("[" + watch.stop().getElapsedTimeMillis() + " ms], " + message);
        }
    }
}

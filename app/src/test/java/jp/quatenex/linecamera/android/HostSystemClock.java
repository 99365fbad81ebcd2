package jp.quatenex.linecamera.android;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's part of SystemClock.sleep: off the main looper's thread it waits in real time, as a device does.
 * Robolectric's clock only moves on by the time asked and returns at once, so a background loop that paces
 * itself with it (the NELO log sender, once a second with nothing to send) spun a whole core in every test JVM and
 * raced the looper clock ahead by years. The main looper's thread keeps Robolectric's clock.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        // As SystemClock.sleep: the whole time, whatever interrupts come, which stay set.
        long end = System.nanoTime() + millis * 1000000L;
        boolean interrupted = false;
        for (long left = millis; left > 0; left = (end - System.nanoTime()) / 1000000L) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}

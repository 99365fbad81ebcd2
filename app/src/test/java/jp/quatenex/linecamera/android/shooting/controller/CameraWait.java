package jp.quatenex.linecamera.android.shooting.controller;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Waits for the camera screen's own states, as the screen waits for them: the camera thread opens and releases
 * the device, and what it tells the screen reaches the main looper later.
 */
public final class CameraWait {
    private CameraWait() {
    }

    /**
     * The camera is ready to shoot as the screen sees it: the open command and what it posted have run on the
     * main looper, and the touch layout takes a finger (it drops every touch until "ready to shoot" reaches it).
     */
    public static void readyToShoot(TakeCtrl tc) throws InterruptedException {
        until("camera opened", tc.cm::isReadyToPreviewAndOpened);
        CountDownLatch ran = new CountDownLatch(1);
        if (tc.cm.handler.post(ran::countDown)) until("camera thread idle", () -> ran.getCount() == 0);
        until("touch layout enabled", () -> tc.cm.isReadyToShot() && tc.overlayCtrl.getTouchControlLayout().isEnabled());
    }

    /**
     * The screen's camera thread has run the release that leaving the screen queued, and quit: the device and
     * the camera status (statics of CameraModel) are free for the next screen.
     */
    public static void released(TakeCtrl tc) throws InterruptedException {
        Thread camera = tc.cm.handler.getLooper().getThread();
        until("camera released", () -> !camera.isAlive());
    }

    /** Runs the main looper until the condition holds; fails after 60 s. */
    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out waiting: " + what, done.getAsBoolean());
    }
}

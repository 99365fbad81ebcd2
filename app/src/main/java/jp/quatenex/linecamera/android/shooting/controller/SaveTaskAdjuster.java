/*
 * Makes the camera's save worker and EditActivity wait for each other through two one-shot
 * latches. The save worker calls waitUntilEditReady, which replaces both latches and blocks until
 * the editor calls notifyEditReady. The editor calls waitUntilSaveReady, which blocks until the
 * worker publishes savedUri and calls notifySaveReady. Each wait gives up after 10 seconds and
 * logs any exception instead of passing it on.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.net.Uri;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.helper.GlobalProfileHelper;
import jp.quatenex.linecamera.android.common.util.MainHandler;

public enum SaveTaskAdjuster {
    INSTANCE;

    private static final int TIME_OUT = 10; // 10sec
    public static final LogObject LOG = GlobalProfileHelper.INSTANCE.LOG;
    /**
     * Written by the save worker just before notifySaveReady, so the editor reads it after its
     * wait ends.
     */
    public Uri savedUri;

    CountDownLatch editReady = new CountDownLatch(1);
    CountDownLatch saveReady = new CountDownLatch(1);

    public void waitUntilEditReady() {
        try {
            LOG.debug("== waitUntilEditReady BEGIN ==");
            // A counted-down latch stays open, so each shot gets fresh latches; later waits and
            // notifications then use this shot's latches.
            editReady = new CountDownLatch(1);
            saveReady = new CountDownLatch(1);
            // A timeout is not reported; the worker simply continues and saves after 10 seconds.
            editReady.await(TIME_OUT, TimeUnit.SECONDS);
            LOG.debug("== waitUntilEditReady END ==");
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    public void waitUntilSaveReady(EditParam param) {

        // Editors opened from a non-camera source return at once, since no save is in progress.
        if (param.photoInputType.isCamera() == false) {
            return;
        }

        try {
            LOG.debug("== waitUntilSaveReady BEGIN ==");
            saveReady.await(TIME_OUT, TimeUnit.SECONDS);
            LOG.debug("== waitUntilSaveReady END ==");
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    public void notifyEditReady(EditParam param) {
        if (param.photoInputType.isCamera()) {
            // Releases the worker 500 ms later from the main thread, rather than immediately.
            MainHandler.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LOG.debug("== notify EditReady ==");
                    editReady.countDown();
                }
            }, 500L);
        }
    }

    /**
     * Counting down a latch that is already open has no further effect.
     */
    public void notifySaveReady() {
        LOG.debug("== notify SaveReady ==");
        saveReady.countDown();
    }
}

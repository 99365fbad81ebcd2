/*
 * Holds the single shared face tracker and the handler on which loading and face work run.
 * doLazyLoading starts the handler thread once, switches handler from the main-thread handler to
 * that thread, and posts one buildTracker while status is NOT_READY. buildTracker creates and
 * activates the tracker and announces success on the bus. status moves from NOT_READY to RESERVED
 * to ACTIVATED, or back to NOT_READY on failure so a later call can retry.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.uls.multifacetrackerlib.UlsMultiTracker;
import com.uls.multifacetrackerlib.UlsTrackerMode;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.util.SafeRunnable;
import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.shooting.record.video.VideoCtrl;

public enum FaceDetectorHolder {
    INSTANCE;

    static final LogObject LOG = new LogObject("FaceDetector");

    public UlsMultiTracker tracker;
    private boolean enabled = true;
    /**
     * When true, FaceDetection ignores driver face callbacks and relies on the software search.
     */
    public boolean swOnly = false;
    public boolean debug = false;

    public enum Status {
        NOT_READY,
        RESERVED,
        ACTIVATED;

        public boolean isActivated() {
            return ACTIVATED == this;
        }

        public boolean isNotReady() {
            return NOT_READY == this;
        }
    }
    public Status status = Status.NOT_READY;

    private HandlerThread handlerThread = new HandlerThread("DetectorThread");

    /**
     * Main-thread handler until doLazyLoading first starts the detector thread; FaceDetection
     * posts to whichever handler is current.
     */
    public Handler handler = MainHandler.handler;

    /**
     * All three must hold: the local flag, video recording support, and the tracker library's own
     * check.
     */
    public boolean isEnabled() {
        boolean ret = enabled &&
                      VideoCtrl.isVideoRecordSupported() &&
                      UlsMultiTracker.loadIfNotLoadingExecuted();
        return ret;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSwOnly(boolean swOnly) {
        this.swOnly = swOnly;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * synchronized so that overlapping calls cannot build two trackers at once. The tracker gets
     * MAX_FACE_NUM slots and NV21 byte-array input, and context is used only for the warning
     * toast.
     */
    public synchronized Status buildTracker(final Context context) {
        UlsMultiTracker mTracker;
        try {
            HandyProfiler profiler = new HandyProfiler(LOG);
            LOG.debug("=== create tracker begin");
            mTracker = new UlsMultiTracker(CameraApplication.getContext(), FaceDetection.MAX_FACE_NUM, UlsMultiTracker.UlsTrackerInterfaceType.NV21_BYTEARRAY);
            profiler.tockWithInfo("=== create tracker ===");

            LOG.info("=== activate tracker begin");
            boolean result = mTracker.activate("YOUR_TRACKER_ACTIVATION_KEY");
            profiler.tockWithInfo("=== activate tracker " + result);

            // A failed activation shows a toast, posted to the main thread, only outside release
            // server builds, and leaves tracker unchanged.
            if (!result) {
                if (!ServerTypeHelper.getServerType().isRelease()) {
                    MainHandler.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CustomToastHelper.showWarn(context, "Activation key failed");
                        }
                    });
                }
                return status = Status.NOT_READY;
            }
            mTracker.initialise();
            mTracker.setTrackMode(UlsTrackerMode.TRACK_FACE_AND_POSE);
            // tracker is published before status and the bus event, so a listener that reads
            // tracker on ACTIVATED sees the new instance.
            tracker = mTracker;
            status = Status.ACTIVATED;
            BusHolder.gBus.post(Status.ACTIVATED);
            profiler.tockWithInfo("=== buildTracker end ");
        } catch (Throwable t) {
            // Any error, including one during construction, leaves status NOT_READY so
            // doLazyLoading can try again.
            status = Status.NOT_READY;
            LOG.warn(t);
        }
        return status;
    }

    public void doLazyLoading(final Context context) {
        if (!INSTANCE.isEnabled()) {
            return;
        }
        if (!handlerThread.isAlive()) {
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        // RESERVED blocks duplicate posts while the build is queued.
        if (status.isNotReady()) {
            status = Status.RESERVED;
            handler.post(new SafeRunnable() {
                @Override
                protected void runSafely() throws Exception {
                    FaceDetectorHolder.INSTANCE.buildTracker(context);
                }
            });
        }
    }
}

/*
 * Turns camera preview frames and driver-reported face boxes into per-face landmark and pose data.
 * The Camera callbacks onFaceDetected and onPreviewFrame feed the shared tracker from
 * FaceDetectorHolder. Driver boxes are mapped into preview pixels and added to the tracker, and
 * each frame updates the tracker. When the driver has reported no face, a software search is
 * posted to the holder's handler. buildFace then copies the tracker results into the FaceModel
 * slots and rebuilds the model. Matrices built on each ReadyToPreviewStatus convert between
 * driver, preview-pixel, normalized and vertex coordinates, and onReady must run before frames
 * arrive so the view, rotation and tracker are set.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.view.WindowManager;

import com.squareup.otto.Subscribe;
import com.uls.multifacetrackerlib.UlsMultiTracker;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.StopWatch;
import jp.quatenex.common.android.utils.util.SafeRunnable;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.receiver.NetworkStateReceiver;
import jp.quatenex.linecamera.android.common.util.OrientationUtil;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.CameraModelIntf;
import jp.quatenex.linecamera.android.shooting.model.Orientation;
import jp.quatenex.linecamera.android.shooting.model.PictureSize;
import jp.quatenex.linecamera.android.shooting.model.PopupType;
import jp.quatenex.linecamera.android.shooting.widget.FaceView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class FaceDetection {
    static final LogObject LOG = new LogObject("FaceDetection");
    /**
     * Upper bound on faces handled per frame; it is also the number of tracker slots created in
     * FaceDetectorHolder and the number of FaceModel slots that buildFace reads.
     */
    static final int MAX_FACE_NUM = 5;

    /**
     * View-side holder that registers itself on the TakeCtrl as tc.faceDetection and owns the
     * FaceView and FaceModel; Ctrl.onReady later reads faceView back through tc.faceDetection.
     */
    public static class ViewEx extends BaseViewEx {

        public FaceView faceView;
        public FaceModel faceModel;
        public final Ctrl ctrl;

        public ViewEx(TakeCtrl tc) {
            super(tc);
            this.tc.faceDetection = this;
            ctrl = new Ctrl(this.tc, faceModel);
        }

        @Override
        protected void onCreate() {
            faceModel = new FaceModel();
        }

        @Override
        public void onReady() {
            super.onReady();
            faceView = (FaceView) vf.findViewById(R.id.face_view);
            faceView.setTC(tc);
        }
    }

    public static class Ctrl extends BaseCtrl implements Camera.PreviewCallback {
        /**
         * Longest lag, in ms, a posted software search may have before it is dropped (see
         * needToRunSwDetection).
         */
        static final int DROP_INTERVAL = 500;
        /**
         * Quiet period, in ms, after the last orientation event before faceDetectedByHw is
         * cleared.
         */
        static final int RESET_DELAY = 500;

        UlsMultiTracker mTracker;
        FaceView faceView;
        public int windowDefaultRotation;
        /**
         * Wall time of the last software search; together with lastElapsedTime it spaces searches
         * apart.
         */
        private long lastCheckTime = 0;
        /**
         * Maps driver face rects, which lie in the -1000..1000 square of the Camera.Face API, to
         * preview pixels; rebuilt in onStatus(ReadyToPreviewStatus).
         */
        Matrix cameraMatrix = new Matrix();

        public Matrix normalizedMatrix = new Matrix();

        public Matrix shapeMatrix = new Matrix();

        public Matrix vertexMatrix = new Matrix();

        public Matrix portraitMatrix = new Matrix();
        /**
         * Fed on each orientation change and debounced in initRx, so faceDetectedByHw goes false
         * 500 ms after the last change.
         */
        BehaviorSubject<Boolean> delayedFaceDetectionReset = BehaviorSubject.create(false);
        /**
         * True once the driver reports a usable face; while it is true, needToRunSwDetection
         * blocks the software search.
         */
        BehaviorSubject<Boolean> faceDetectedByHw = BehaviorSubject.create(false);
        /**
         * Added to each measured software-search time before it is averaged into lastElapsedTime,
         * which keeps a gap between searches.
         */
        public static int offsetForSwDetection = 100;
        /**
         * Start of the warm-up window; the software search waits until more than 1000 ms after
         * this time.
         */
        private long previewStartedTime;
        private final FaceModel faceModel;

        public Ctrl(TakeCtrl tc, FaceModel faceModel) {
            super(tc);
            this.faceModel = faceModel;
        }

        @Override
        public void onReady() {
            super.onReady();
            faceView = tc.faceDetection.faceView;
            windowDefaultRotation = Orientation.getAngleFromRotation(((WindowManager) tc.owner.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());
            mTracker = FaceDetectorHolder.INSTANCE.tracker;
            // The tracker reference is read first, and loading may post a build whose bus event
            // later replaces it through onStatus(FaceDetectorHolder.Status).
            loadLibraryIfNeeded();
            initRx();
        }

        private void initRx() {
            // The BehaviorSubject's initial false also passes the debounce, so the flag is also
            // cleared 500 ms after setup.
            delayedFaceDetectionReset
                .debounce(RESET_DELAY, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        faceDetectedByHw.onNext(false);
                    }
                });
            faceDetectedByHw.distinctUntilChanged().subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    LOG.debug(String.format("=== faceDetectedByHw (%s, %d)", aBoolean, getRotation()));
                }
            });
        }

        /**
         * Face data is needed when the out-of-focus type is automatic or a sticker has been edited
         * in live view.
         */
        private boolean needToDetectFace() {
            return tc.fx2Param.getOutFocusType().isAuto() || tc.vm.liveState.isStickerEdited();
        }

        @Subscribe
        public void onStatus(PopupType type) {
            loadLibraryIfNeeded();
        }

        @Subscribe
        public void onStatus(NetworkStateReceiver.NetworkActivated s) {
            loadLibraryIfNeeded();
        }

        /**
         * Runs at onReady and again on popup and network events, so loading is retried whenever it
         * could newly be wanted; sticker mode alone also triggers it. doLazyLoading posts no
         * second build while status is RESERVED or ACTIVATED.
         */
        public void loadLibraryIfNeeded() {
            if (needToDetectFace() || tc.vm.isStickerMode()) {
                FaceDetectorHolder.INSTANCE.doLazyLoading(tc.owner);
            }
        }

        /**
         * Picks up the tracker once buildTracker posts Status.ACTIVATED on the bus.
         */
        @Subscribe
        public void onStatus(FaceDetectorHolder.Status s) {
            mTracker = FaceDetectorHolder.INSTANCE.tracker;
        }

        @Subscribe
        public void onStatus(CameraModelIntf.ReadyToPreviewStatus s) {
            // Stamped before the readiness check, so the warm-up restarts even when the matrices
            // are not rebuilt.
            previewStartedTime = System.currentTimeMillis();
            if (!tc.cm.isReadyToPreview()) {
                return;
            }
            cameraMatrix.reset();
            PictureSize s2 = tc.cm.getPreviewSize();
            // Example for a 1280x720 preview: x is scaled by 0.64 and shifted by 640, so driver
            // -1000 becomes 0 and 1000 becomes 1280; y likewise spans 0..720.
            cameraMatrix.postScale(s2.width/FACE_SPACE_SIZE, s2.height/FACE_SPACE_SIZE);
            cameraMatrix.postTranslate(s2.width / 2f, s2.height / 2f);

            normalizedMatrix.reset();
            // normalizedMatrix maps driver space to 0..1 after mirroring the front camera
            // vertically and applying the camera rotation; a centered point (0,0) ends at
            // (0.5,0.5).
            if (tc.cm.isFacingFront()) {
                normalizedMatrix.postScale(1f, -1f);
            }
            normalizedMatrix.postRotate(tc.cm.cameraRotation); // degree
            normalizedMatrix.postScale(1 / FACE_SPACE_SIZE, 1 / FACE_SPACE_SIZE);
            normalizedMatrix.postTranslate(0.5f, 0.5f);

            shapeMatrix.reset();
            // shapeMatrix maps preview pixels to 0..1, then applies the same mirror and rotation
            // as normalizedMatrix, but about the center (0.5,0.5).
            shapeMatrix.postScale(1f/ s2.width, 1f/ s2.height);
            if (tc.cm.isFacingFront()) {
                shapeMatrix.postScale(1, -1, 0.5f, 0.5f);
            }
            shapeMatrix.postRotate(tc.cm.cameraRotation, 0.5f, 0.5f); // degree

            // portraitMatrix is shapeMatrix turned a further 180 degrees and scaled back to pixels
            // with width and height swapped, for example 720 wide by 1280 high for a 1280x720
            // preview.
            portraitMatrix.set(shapeMatrix);
            portraitMatrix.postRotate(180, 0.5f, 0.5f); // degree;
            portraitMatrix.postScale(s2.height, s2.width);

            // vertexMatrix maps 0..1 to -1..1 with y flipped: x 0 maps to -1 and x 1 to 1, while y
            // 0 maps to 1 and y 1 to -1.
            vertexMatrix.reset();
            vertexMatrix.postTranslate(-0.5f, -0.5f);
            vertexMatrix.postScale(2, -2);
        }

        /**
         * Driver face callback. It is ignored before onReady, when the preview is not ready, or
         * when the holder is set to software-only detection. Any error is logged and swallowed so
         * the camera callback keeps running.
         */
        public void onFaceDetected(Camera.Face faces[]) {
            try {
                if (!ready ||
                    !tc.cm.isReadyToPreview()||
                    FaceDetectorHolder.INSTANCE.swOnly) {
                    return;
                }
                processLibrary(faces);
            } catch(Throwable t) {
                LOG.warn(t);
            }
        }

        /**
         * Back-dating the preview start by RESET_DELAY leaves only 500 more ms of the 1000 ms
         * warm-up after a turn. The reset pulse clears faceDetectedByHw after 500 quiet ms, so the
         * software search may resume.
         */
        @Subscribe
        public void onStatus(Orientation ori) {
            tc.faceDetection.faceModel.orientation = ori;
            previewStartedTime = System.currentTimeMillis() - RESET_DELAY;
            delayedFaceDetectionReset.onNext(false);
        }

        /**
         * Maps up to MAX_FACE_NUM driver rects into preview pixels. If any pass the shape check,
         * it marks a hardware detection and posts the faces to the tracker on the holder's
         * handler.
         */
        private void processLibrary(Camera.Face faces[]) {
            if (!FaceDetectorHolder.INSTANCE.isEnabled()) {
                return;
            }
            // For example, 7 driver faces are cut to 5; zero faces leave faceDetectedByHw
            // unchanged.
            int numFaces = Math.min(MAX_FACE_NUM, faces.length);
            if (numFaces <= 0) {
                return;
            }
            RectF rects[] = new RectF[numFaces];
            int[] rotations = new int[numFaces];
            int j = 0;
            for (int i = 0; i < numFaces; i++) {
                Rect r = faces[i].rect;
                // The raw driver rect is stored in slot i before any mapping.
                faceModel.fds.get(i).setFaceRect(r);

                // Device-specific correction of the front camera face rect.
                if ("SC-06D".equals(Build.MODEL) && Build.VERSION_CODES.JELLY_BEAN == Build.VERSION.SDK_INT) {
                    if (tc.cm.isFacingFront()) {
                        r.right += r.left;
                        r.bottom += r.top;
                    }
                }

                // A mapped box is accepted only if width/height lies between 0.5 and 2. A 300x100
                // box gives 3 and returns from the method, so no face from this callback is
                // posted.
                RectF or = new RectF(faces[i].rect);
                cameraMatrix.mapRect(or);
                float ds = or.width();
                float scale = ds / or.height();
                if (scale > 2.0f || scale < 0.5f) {
                    return;
                }
                rects[j] = or;
                // Each accepted face is tagged with the current device rotation.
                rotations[j] = getRotation();
                j++;
            }

            if (j > 0) {
                // Marks the hardware path as active, which keeps needToRunSwDetection false until
                // reset() or the debounced orientation reset clears it.
                faceDetectedByHw.onNext(true);

                if (tc.cm.isReadyToPreview() && mTracker != null && readyToRunTracker()) {
                    final int finalJ = j;
                    final int rotation = getRotation();
                    // The tracker call runs on the holder's handler. The task re-checks readiness
                    // and drops the faces if the rotation changed since they were mapped, and the
                    // copies trim both arrays to the j filled entries.
                    FaceDetectorHolder.INSTANCE.handler.post(new SafeRunnable() {
                        @Override
                        protected void runSafely() {
                            if (!readyToRunTracker() || rotation != getRotation()) {
                                return;
                            }
                            mTracker.addFaces(Arrays.copyOf(rects, finalJ), Arrays.copyOf(rotations, finalJ));
                        }
                    });
                }
            }
        }

        /**
         * Clears the hardware flag so the software search can resume, and empties every FaceModel
         * slot.
         */
        public void reset() {
            faceDetectedByHw.onNext(false);
            faceModel.reset(tc);
        }

        /**
         * All four must hold: a tracker exists, activation has finished, face data is wanted, and
         * the camera is open.
         */
        private boolean readyToRunTracker() {
            return mTracker != null &&
                   FaceDetectorHolder.INSTANCE.status.isActivated() &&
                   needToDetectFace() &&
                   tc.cm.isCameraOpened();
        }

        /**
         * Runs the tracker on this frame and returns its result, which callers use as the count of
         * tracked faces; returns 0 when the tracker may not run.
         */
        private int updateTracker(byte[] data, PictureSize pictureSize) {
            if( !readyToRunTracker() ) {
                return 0;
            }
            return mTracker.update(data, pictureSize.width, pictureSize.height, UlsMultiTracker.ImageDataType.NV21);
        }

        /**
         * Preview callback. Each exit calls buildFace, so the model is refreshed even when there
         * are no faces.
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                // A callback from a camera other than the current CameraModel.camera is not
                // re-armed, and the slots are cleared.
                if (camera == null || CameraModel.camera != camera) {
                    LOG.warn("=== onPreviewFrame invalid camera");
                    buildFace(0, true);
                    return;
                }
                // The frame is cloned before the buffer goes back through addCallbackBuffer,
                // because the camera may refill that buffer while the posted software search still
                // uses the copy. Re-arming the one-shot callback right after keeps frames arriving
                // whatever happens below.
                final byte[] dataCopy = data.clone();
                camera.addCallbackBuffer(data);
                camera.setOneShotPreviewCallback(this);
                if (!FaceDetectorHolder.INSTANCE.isEnabled() ||
                    !tc.cm.isReadyToPreviewAndOpened()) {
                    buildFace(0, true);
                    return;
                }

                final PictureSize s = tc.cm.getPreviewSize();
                final long previewTime = System.currentTimeMillis();
                FaceDetectorHolder.INSTANCE.handler.removeCallbacks(lastTask);
                if (!readyToRunTracker()) {
                    buildFace(0, true);
                    return;
                }

                final int rotation = getRotation();
                // Tracking runs on the callback thread; only the software search is moved to the
                // handler.
                final int alive = updateTracker(dataCopy, s);

                // Passing previewTime twice makes the lag term zero here. detectFaceBySw re-checks
                // with the time it actually runs, so a task delayed 500 ms or more is dropped.
                if (needToRunSwDetection(previewTime, previewTime)) {
                    FaceDetectorHolder.INSTANCE.handler.post(new SafeRunnable() {
                        @Override
                        protected void runSafely() throws Exception {
                            detectFaceBySw(alive, rotation, dataCopy, previewTime, s);
                        }
                    });
                }

                buildFace(alive, true);
            } catch (Throwable t) {
                LOG.warn(t);
            }
        }

        Runnable lastTask = SafeRunnable.NULL;

        /**
         * Software face search on the handler thread. It skips if the preview, rotation or tracker
         * state changed since posting, or if the tracker already reports MAX_FACE_NUM faces. Any
         * faces it finds are added to the tracker for later update calls.
         */
        private void detectFaceBySw(int alive, int rotation, byte[] data, long now, PictureSize s) {
            if (!tc.cm.isReadyToPreview() || rotation != getRotation() || !readyToRunTracker()) {
                return;
            }

            if (alive >= MAX_FACE_NUM) {
                return;
            }
            long currentTime = System.currentTimeMillis();
            if (!needToRunSwDetection(now, currentTime)) {
                return;

            }
            profiler.tick();
            lastCheckTime = currentTime;
            watch.start();
            mTracker.findFacesAndAdd(data, s.width, s.height, rotation, UlsMultiTracker.ImageDataType.NV21);
            // Keeps a running average of search cost plus offsetForSwDetection. Starting at 150, a
            // 50 ms search gives (150+50+100)/2 = 150 and a 250 ms search gives 250; the next
            // search waits more than that long after lastCheckTime.
            lastElapsedTime = (lastElapsedTime + watch.stop().getElapsedTimeMillis() + offsetForSwDetection) / 2;

            if (FaceDetectorHolder.INSTANCE.debug) {
                profiler.tockWithInfo("mTracker.findFacesAndAdd " + rotation);
            }
        }

        HandyProfiler profiler = new HandyProfiler(LOG);
        long lastElapsedTime = 150;
        StopWatch watch = new StopWatch();

        /**
         * Copies tracker results into the FaceModel slots and rebuilds the model; every call in
         * this class passes true for faceDetectedByHw. A positive alive is forced to 0 when the
         * tracker may no longer run, so the slots are cleared instead of read.
         */
        private void buildFace(int alive, boolean faceDetectedByHw) {
            if (!readyToRunTracker() && alive > 0) {
                alive = 0;
                LOG.warn("no need to build face");
            }
            if (alive > 0) {
                // When any face is alive, all MAX_FACE_NUM slots are read from the tracker by
                // index, not only the first alive ones.
                for (int k = 0; k < MAX_FACE_NUM; k++) {
                    FaceData fd = faceModel.fds.get(k);
                    fd.mShape = mTracker.getShape(k);
                    fd.mShape3d = mTracker.getShape3D(k);
                    fd.mConfidence = mTracker.getConfidence(k);

                    float[] trans = mTracker.getTranslationInImage(k);
                    // mPose holds three rotation angles, then the image x and y translation, then
                    // the image scale; it is null when the tracker gives no translation for the
                    // slot.
                    if (trans != null) {
                        fd.mPose = new float[6];
                        float[] angle = mTracker.getRotationAngles(k);

                        fd.mPose[0] = angle[0];
                        fd.mPose[1] = angle[1];
                        fd.mPose[2] = angle[2];

                        fd.mPose[3] = trans[0];
                        fd.mPose[4] = trans[1];
                        fd.mPose[5] = mTracker.getScaleInImage(k);
                    } else {
                        fd.mPose = null;
                    }

                    fd.mPoseQuality = mTracker.getPoseQuality(k);
                    fd.mGaze = mTracker.getGaze(k);
                    fd.mPupils = mTracker.getPupils(k);
                    fd.build(tc);
                }
            } else {
                // Here alive is 0, so every slot is cleared.
                for (int k = alive; k < MAX_FACE_NUM; k++) {
                    FaceData fd = faceModel.fds.get(k);
                    fd.mShape = null;
                    fd.mShape3d = null;
                    fd.mConfidence = null;
                    fd.mPose = null;
                    fd.mPoseQuality = 0;
                    fd.mGaze = null;
                    fd.mPupils = null;
                    fd.build(tc);
                }
            }
            faceModel.build(tc, faceDetectedByHw);

            // FaceView is redrawn only in debug mode.
            if (FaceDetectorHolder.INSTANCE.debug) {
                faceView.postInvalidate();
            }
        }

        /**
         * The software search runs only if face data is wanted, the preview has run for over 1000
         * ms, and the driver has not reported a face. The task lag must also be under
         * DROP_INTERVAL, and more than lastElapsedTime must have passed since the last search.
         */
        private boolean needToRunSwDetection(long now, long currentTime) {
            return needToDetectFace() &&
                   now - previewStartedTime > 1000 &&
                   !faceDetectedByHw.getValue() &&
                   (currentTime - now) < DROP_INTERVAL && /* should run right now */
                   (currentTime - lastCheckTime) > lastElapsedTime;
        }

        /**
         * Side length of the driver face space, which spans -1000..1000.
         */
        private static final float FACE_SPACE_SIZE = 2000;

        /**
         * Combines device orientation with the compensated camera rotation: the device angle is
         * added for the front camera and subtracted for the back one. For example, the front
         * camera at 90 with 270 compensation passes 360 to the normalizer.
         */
        public int getRotation() {
            int compensatedCameraRotation = tc.cm.compensatedCameraRotation;
            return OrientationUtil.getNormalizedOrientation(
                (tc.cm.isFacingFront() ? 1 : -1) * tc.vm.orientation.degree + compensatedCameraRotation);
        }
    }
}

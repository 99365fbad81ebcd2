/*
 * Wraps a native CosmeticFilter so beauty operations can run on a base bitmap. The caller sets a
 * base image, calls startFaceDetection to load that image into the filter and fix a face region,
 * then calls process once per operation. Face detection uses either the vision FaceDetector or a
 * multi-face tracker, and its region is kept in currentFaceRegion, which later detections reuse
 * and which is saved to and restored from a Bundle. Before an operation the image and face region
 * are pushed to the native side rotated by the face angle; imageAngle and faceAngle record what
 * was last pushed so non-batch calls skip unchanged work. Batch mode scales touch points and face
 * rects by fixed factors so edits can be replayed on another bitmap until endBatchProcess restores
 * the base image and region.
 */
package jp.quatenex.linecamera.android.edit.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.nhn.android.common.image.filter.CosmeticFilter;
import com.nhn.android.common.image.filter.CosmeticFilter.FaceRegion;
import com.nhn.android.common.image.filter.CosmeticFilter.Operation;
import com.nhn.android.common.image.filter.TouchParams;
import com.uls.multifacetrackerlib.UlsMultiTracker;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.strategy.DeviceStrategy;
import jp.quatenex.linecamera.android.common.util.YUVUtil;
import jp.quatenex.linecamera.android.shooting.controller.FaceDetectorHolder;

public class CosmeticFilterHelper {

    private static final LogObject LOG = BeautyCtrlImpl.LOG;

    /**
     * Both markers share -1000, a value no real angle or native result takes here; INVALID_ANGLE
     * forces the next process call to push the image or face region again.
     */
    private static final int INVALID_ANGLE = -1000;
    private static final int FACE_DETECTION_NOT_DONE = -1000;

    private final CosmeticFilter filter;
    private int imageWidth;
    private int imageHeight;
    private Bitmap baseBitmap;
    private Bitmap rotateBitmap;
    /**
     * Angle of the face region last sent by setFaceRegionWithRotate; setFaceRegion resets it so
     * new rects are sent on the next process call.
     */
    private int faceAngle = INVALID_ANGLE;
    /**
     * Angle at which the base image was last loaded into the filter; startFaceDetection sets it to
     * 0 because it loads the unrotated bitmap.
     */
    private int imageAngle = INVALID_ANGLE;
    private int faceDetectionResult = FACE_DETECTION_NOT_DONE;

    /**
     * Face rects in base-image coordinates, set only through setFaceRegion; while leftEye is null,
     * setFaceRegionWithRotate sends nothing.
     */
    private RectF leftEye;
    private RectF rightEye;
    private RectF mouth;
    private RectF chin;

    /**
     * Reused across process calls; the paint's filter flag smooths the bitmap when it is drawn
     * rotated.
     */
    private Canvas tempCanvas = new Canvas();
    private Paint rotatePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Set by startBatchProcess and cleared by endBatchProcess; while true, process works in place
     * on the passed bitmap with scaled coordinates.
     */
    private boolean isBatchProcess = false;
    private float scaleXForBatchProcess;
    private float scaleYForBatchProcess;

    /**
     * Region the native side is known to hold; while null, startFaceDetection runs a fresh
     * detection instead of reusing it.
     */
    private CosmeticFilter.FaceRegion currentFaceRegion;

    private static final String KEY_FACE_DETECTION_RESULT = "beauty_key_face_detection_result";
    private static final String KEY_FACE_REGION = "beauty_key_face_region";

    public CosmeticFilterHelper() {
        filter = new CosmeticFilter();
    }

    /**
     * Each native wrapper catches UnsatisfiedLinkError so a missing library is logged instead of
     * crashing the caller.
     */
    private void nativeReleaseTouchCache() {
        try {
            filter.releaseTouchCache();
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Native method not found. ", e);
        }
    }

    private int nativeSetImage(Bitmap image) {
        // 2 is the fallback result when the native call cannot run, the same value face detection
        // returns on failure.
        int ret = 2;

        try {
            ret = filter.setImage(image);
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Native method not found. ", e);
            CustomToastHelper.showWarn(R.string.failed_to_load_filter_library);
        }
        return ret;
    }

    private int nativeProcess(CosmeticFilter.Operation op, Bitmap image, boolean useCache) {
        int ret = 2;

        try {
            ret = filter.process(op, image, useCache);
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Native method not found. ", e);
            CustomToastHelper.showWarn(R.string.failed_to_load_filter_library);
        }
        return ret;
    }

    /**
     * Detects on baseBitmap, which must be set first. Returns 2 when no face is found or the
     * tracker is not ready, otherwise the native result of setting the found region.
     */
    private int nativeStartFaceDetection(Context context) {
        if (!FaceDetectorHolder.INSTANCE.isEnabled()) {
            FaceDetector detector = new FaceDetector.Builder(context)
                    .setTrackingEnabled(false)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .build();

            // The finally block releases the detector even if detection or region building throws.
            Detector<Face> safeDetector = new SafeFaceDetector(detector);

            try {
                Frame frame = new Frame.Builder().setBitmap(baseBitmap).build();
                SparseArray<Face> faces = safeDetector.detect(frame);

                CosmeticFilter.FaceRegion fr = FaceRegionBuilder.buildFaceRegion(faces);

                if (fr == null) {
                    LOG.error("Face Detection1 Fail");
                    return 2;
                } else {
                    LOG.error("Face Detection1 succeeded");
                    setCurrentFaceRegion(fr);
                    return nativeSetFaceRegion(currentFaceRegion);
                }
            } finally {
                safeDetector.release();
            }
        } else {
            // Tracker path: if the tracker cannot be built, fail with 2 without attempting
            // detection.
            if (FaceDetectorHolder.INSTANCE.buildTracker(context) == FaceDetectorHolder.Status.NOT_READY) {
                return 2;
            }

            int width = baseBitmap.getWidth();
            int height = baseBitmap.getHeight();
            // The tracker takes NV21 bytes, so the bitmap is converted first; findFacesAndAdd
            // registers faces and update returns the count n passed to the region builder.
            byte[] nv21 = YUVUtil.getNV21(width, height, baseBitmap);
            UlsMultiTracker tracker = FaceDetectorHolder.INSTANCE.tracker;
            tracker.findFacesAndAdd(nv21, width, height, 0, UlsMultiTracker.ImageDataType.NV21);
            int n = tracker.update(nv21, width, height, UlsMultiTracker.ImageDataType.NV21);

            CosmeticFilter.FaceRegion fr = FaceRegionBuilder.buildFaceRegion(tracker, n);
            if (fr == null) {
                LOG.error("Face Detection Fail");
                return 2;
            } else {
                LOG.error("Face Detection2 succeeded");
                setCurrentFaceRegion(fr);
                return nativeSetFaceRegion(currentFaceRegion);
            }
        }
    }

    private int nativeGetFaceRegion(FaceRegion faceRegion) {
        int ret = 2;
        try {
            ret = filter.nativeGetFaceRegion(faceRegion);
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Native method not found. ", e);
        }
        return ret;
    }

    private int nativeSetFaceRegion(FaceRegion faceRegion) {
        int ret = 2;
        try {
            LOG.debug("nativeSetFaceRegion " + faceRegion);
            ret = filter.nativeSetFaceRegion(faceRegion);
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Native method not found. ", e);
        }
        return ret;
    }

    private void nativeSetUndoBufferSize(int size) {
        try {
            filter.nativeSetUndoBufferSize(size);
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Native method not found. ", e);
        }
    }

    /**
     * Sets the undo size from the device strategy, then loads the unrotated base image, so
     * imageAngle becomes 0. A known region, for example one restored from a Bundle, is pushed
     * directly instead of detecting again. The result is kept in faceDetectionResult, which
     * onSaveInstanceState stores.
     */
    public int startFaceDetection(Context context) {
        nativeSetUndoBufferSize(DeviceStrategy.strategy.getBeautyUndoSize());
        nativeSetImage(baseBitmap);
        imageAngle = 0;

        HandyProfiler profiler = new HandyProfiler(LOG);

        LOG.debug("startFaceDetection currentFaceRegion "
                + BitmapEx.toString(baseBitmap) + ", " + currentFaceRegion);

        if (currentFaceRegion == null) {
            faceDetectionResult = nativeStartFaceDetection(context);
        } else {
            faceDetectionResult = nativeSetFaceRegion(currentFaceRegion);
        }

        profiler.tockWithDebug("startFaceDetection " + faceDetectionResult);
        return faceDetectionResult;
    }

    /**
     * Fills the caller's region from the native side, then calls swapEyesIfNecessary with false,
     * so the returned eyes satisfy isTurningRight(rightEye, leftEye, mouth) == false.
     */
    public int getFaceRegion(CosmeticFilter.FaceRegion faceRegion) {

        int ret = nativeGetFaceRegion(faceRegion);

        swapEyesIfNecessary(faceRegion, false);

        LOG.debug("getFaceRegion result ret=" + ret + ", " + faceRegion);

        return ret;
    }

    /**
     * Copies each Rect into a new RectF, so later rotation never writes into the caller's region.
     */
    public void setFaceRegion(FaceRegion faceRegion) {
        setFaceRegion(new RectF(faceRegion.leftEye), new RectF(faceRegion.rightEye), new RectF(faceRegion.mouth),
                new RectF(faceRegion.chin));
    }

    /**
     * faceDetectionResult 0 marks the region as known without detection, and resetting faceAngle
     * makes the next process call rotate and push these rects.
     */
    public void setFaceRegion(RectF leftEye, RectF rightEye, RectF mouth, RectF chin) {
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.mouth = mouth;
        this.chin = chin;
        LOG.debug("CosmeticFilterHelper.setFaceRegion " + leftEye + ", " + rightEye + ", " + mouth + ", " + chin);
        faceAngle = INVALID_ANGLE;
        faceDetectionResult = 0;

    }

    public void releaseTouchCache() {
        nativeReleaseTouchCache();
    }

    /**
     * Accepts null, as release does; resetting imageAngle forces the next process call to reload
     * the image into the filter.
     */
    public void setBaseImage(Bitmap baseBitmap) {
        LOG.debug("set base 1 " + BitmapEx.toString(this.baseBitmap) + " -> " + BitmapEx.toString(baseBitmap)
                + ", old angle=" + imageAngle);
        this.baseBitmap = baseBitmap;

        imageAngle = INVALID_ANGLE;

        LOG.debug("set base 2 " + BitmapEx.toString(this.baseBitmap));
    }

    public Bitmap getBaseImage() {
        return baseBitmap;
    }

    /**
     * In batch mode the operation is scaled, applied in place to dstBitmap, and the touch cache is
     * released after each call. Otherwise a base image is required; without one the method returns
     * 1 and dstBitmap is untouched.
     */
    public int process(Operation op, Bitmap dstBitmap, boolean useTouchCache) {
        int retCode = 1;
        if (isBatchProcess) {
            Operation scaledOp = getScaledOperation(op, scaleXForBatchProcess, scaleYForBatchProcess);

            retCode = process(dstBitmap, scaledOp, dstBitmap, useTouchCache);
            nativeReleaseTouchCache();
        } else if (baseBitmap != null && baseBitmap != null) {
            retCode = process(baseBitmap, op, dstBitmap, useTouchCache);
        }
        return retCode;
    }

    /**
     * Loads the image at the current face angle if needed, pushes the face region, then runs the
     * operation into dstBitmap directly or through rotateBitmap.
     */
    private int process(Bitmap baseBitmap, Operation op, Bitmap dstBitmap, boolean useTouchCache) {

        int angle = getFaceDegree();

        LOG.debug("process 1 faceDegrees=" + angle + ", last faceAngle="
                + faceAngle + ", imageAngle=" + imageAngle + " batch=" + isBatchProcess + ", leftEye="
                + leftEye);

        // In batch mode the image is reloaded on every call, because baseBitmap here is the
        // caller's bitmap being edited in place.
        if (imageAngle != angle || isBatchProcess) {
            Bitmap rotated = BitmapEx.rotate(baseBitmap, angle, false);
            LOG.debug("process 2 rotate bitmap=" + rotated + ", " + baseBitmap);
            nativeSetImage(rotated);

            // Only a new bitmap produced by rotate is recycled; when rotate hands back the source,
            // it is kept.
            if (rotated != baseBitmap) {
                rotated.recycle();
            }

            // These sizes fix the dimensions of rotateBitmap below.
            imageWidth = rotated.getWidth();
            imageHeight = rotated.getHeight();

            imageAngle = angle;
        }

        // The batch path rescales and rotates currentFaceRegion on every call, while the normal
        // path pushes only when the angle has changed since the last push.
        if (isBatchProcess) {
            setFaceRegionWithRotateForBatch(angle, baseBitmap.getWidth() / 2, baseBitmap.getHeight() / 2);
        } else {
            setFaceRegionWithRotate(angle, baseBitmap.getWidth() / 2, baseBitmap.getHeight() / 2);
        }

        LOG.debug("process 2 faceDegrees="
                + angle + ", last faceAngle="
                + faceAngle + ", imageAngle=" + imageAngle);

        int ret = 0;
        // With no rotation the filter writes straight into dstBitmap.
        if (angle == 0) {
            LOG.debug("process no rotation");
            ret = nativeProcess(op, dstBitmap, useTouchCache);
        } else {
            // rotateBitmap is cached and recreated only when the rotated image size changes.
            if (rotateBitmap == null) {
                LOG.debug("process rotation1");
                rotateBitmap = BitmapEx.createBitmap(imageWidth, imageHeight, dstBitmap.getConfig());
            } else if (rotateBitmap.getWidth() != imageWidth || rotateBitmap.getHeight() != imageHeight) {
                rotateBitmap.recycle();
                LOG.debug("process rotation2");
                rotateBitmap = BitmapEx.createBitmap(imageWidth, imageHeight, dstBitmap.getConfig());
            }

            ret = nativeProcess(op, rotateBitmap, useTouchCache);

            // The result is drawn onto dstBitmap, rotated by imageAngle about the centre of the
            // image size.
            tempCanvas.setBitmap(dstBitmap);

            LOG.debug("process result=" + ret + ", " + imageWidth + ", " + imageHeight);
            tempCanvas.save();
            tempCanvas.rotate(imageAngle, imageWidth / 2, imageHeight / 2);
            tempCanvas.drawBitmap(baseBitmap, 0, 0, rotatePaint);
            tempCanvas.restore();
        }

        return ret;
    }

    /**
     * Clears the Java reference and the native image together.
     */
    public void release() {
        setBaseImage(null);
        nativeSetImage(null);
    }

    /**
     * Returns 0, so with the current code every call of process takes the unrotated branch.
     */
    private int getFaceDegree() {
        return 0;
    }

    /**
     * Runs only when rotation differs from faceAngle. It maps each rect, widens tall rects, orders
     * the eyes, and pushes the region, then reads back what the native side holds into
     * currentFaceRegion.
     */
    private void setFaceRegionWithRotate(int rotation, float centerX, float centerY) {
        if (faceAngle != rotation) {
            faceAngle = rotation;

            if (leftEye != null) {
                FaceRegion faceRegion = new FaceRegion();
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation, centerX, centerY);
                LOG.debug("setFace before "
                        + leftEye + ", " + rightEye + ", " + mouth
                        + ", " + chin);

                mapRect(matrix, leftEye, faceRegion.leftEye);
                mapRect(matrix, rightEye, faceRegion.rightEye);
                mapRect(matrix, mouth, faceRegion.mouth);
                mapRect(matrix, chin, faceRegion.chin);
                LOG.debug("setFace rotated "
                        + rotation
                        + " region=" + faceRegion.leftEye + ", "
                        + faceRegion.rightEye + ", " + faceRegion.mouth
                        + ", " + faceRegion.chin);
                adjustFaceRegion(faceRegion);
                swapEyesIfNecessary(faceRegion, true);
                LOG.debug("setFace verified "
                        + faceRegion.leftEye + ", " + faceRegion.rightEye + ", " + faceRegion.mouth
                        + ", " + faceRegion.chin);
                nativeSetFaceRegion(faceRegion);

                updateCurrentFaceRegion();
            }
        }
    }

    /**
     * Requires currentFaceRegion to be non-null. All six rects, including face and nose, are
     * scaled and then rotated into a new region, so currentFaceRegion itself stays intact for
     * endBatchProcess.
     */
    private void setFaceRegionWithRotateForBatch(int rotation, float centerX, float centerY) {
        FaceRegion fr = currentFaceRegion;

        LOG.debug("setFace before " + fr);
        FaceRegion dst = new FaceRegion();
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation, centerX, centerY);

        mapRectForBatch(matrix, fr.face, dst.face);
        mapRectForBatch(matrix, fr.leftEye, dst.leftEye);
        mapRectForBatch(matrix, fr.rightEye, dst.rightEye);
        mapRectForBatch(matrix, fr.mouth, dst.mouth);
        mapRectForBatch(matrix, fr.chin, dst.chin);
        mapRectForBatch(matrix, fr.nose, dst.nose);

        LOG.debug("setFace verified " + dst);
        nativeSetFaceRegion(dst);
    }

    /**
     * Only the eyes and mouth and chin are widened; the face and nose rects are left as mapped.
     */
    private static void adjustFaceRegion(FaceRegion faceRegion) {
        ensureHorizontalRect(faceRegion.leftEye);
        ensureHorizontalRect(faceRegion.rightEye);
        ensureHorizontalRect(faceRegion.mouth);
        ensureHorizontalRect(faceRegion.chin);
    }

    /**
     * Sign of the cross product of (rightEye - leftEye) and (mouth - rightEye). Example: left
     * (0,0), right (10,0), mouth (5,10) gives t1=10, t2=0, t3=-5, t4=10, so 100 > 0 and the result
     * is true.
     */
    private static boolean isTurningRight(Rect leftEye, Rect rightEye, Rect mouth) {
        int t1 = rightEye.centerX() - leftEye.centerX();
        int t2 = rightEye.centerY() - leftEye.centerY();
        int t3 = mouth.centerX() - rightEye.centerX();
        int t4 = mouth.centerY() - rightEye.centerY();

        return (t1 * t4) > (t2 * t3);
    }

    /**
     * Passes the eyes swapped into isTurningRight and swaps them when the result differs from
     * newReverse. Example: rightEye (0,0), leftEye (10,0), mouth (5,10) gives true, so nothing
     * changes with newReverse true and the eyes swap with false. Returns whether a swap happened.
     */
    private static boolean swapEyesIfNecessary(FaceRegion faceRegion, boolean newReverse) {
        boolean oldReverse = isTurningRight(faceRegion.rightEye, faceRegion.leftEye, faceRegion.mouth);
        boolean reversed = false;
        if (oldReverse != newReverse) {
            reversed = true;
            Rect tmp = faceRegion.rightEye;
            faceRegion.rightEye = faceRegion.leftEye;
            faceRegion.leftEye = tmp;
        }

        return reversed;
    }

    /**
     * Turns a tall rect into a wide one about the same centre. Example: w=10, h=30, centre (50,50)
     * becomes (35,45,65,55). Integer division drops a pixel from odd sizes.
     */
    private static void ensureHorizontalRect(Rect rect) {
        int w = rect.width();
        int h = rect.height();
        int cx = rect.centerX();
        int cy = rect.centerY();
        if (w < h) {
            rect.set(cx - h / 2, cy - w / 2, cx + h / 2, cy + w / 2);
        }
    }

    /**
     * mapRect yields the axis-aligned bounds of the rotated rect; the int casts truncate toward
     * zero.
     */
    private void mapRect(Matrix matrix, RectF src, Rect dst) {
        RectF rect = new RectF(src);
        matrix.mapRect(rect);
        dst.set((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
    }

    /**
     * Scales before rotating, so the rotation centre is in target-image coordinates. Example:
     * scaleX 0.5 maps left 100 to 50.
     */
    private void mapRectForBatch(Matrix matrix, Rect src, Rect dst) {
        RectF rect = new RectF(src);
        rect.left = scaleXForBatchProcess * rect.left;
        rect.right = scaleXForBatchProcess * rect.right;
        rect.top = scaleYForBatchProcess * rect.top;
        rect.bottom = scaleYForBatchProcess * rect.bottom;
        matrix.mapRect(rect);
        dst.set((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
    }

    /**
     * Only the flag and the factors are stored; process calls stay in batch mode until
     * endBatchProcess.
     */
    public void startBatchProcess(Bitmap image, float scaleX, float scaleY) {
        isBatchProcess = true;
        scaleXForBatchProcess = scaleX;
        scaleYForBatchProcess = scaleY;

        LOG.debug("process batch start " + scaleX + ", " + scaleY + ", faceRegion=" + currentFaceRegion);
    }

    /**
     * Setting the same bitmap resets imageAngle so the next process call reloads it, and
     * currentFaceRegion is pushed back because batch calls replaced the native region.
     */
    public void endBatchProcess() {
        setBaseImage(baseBitmap);
        LOG.debug("process batch end faceRegion=" + currentFaceRegion);
        nativeSetFaceRegion(currentFaceRegion);
        isBatchProcess = false;
    }

    /**
     * Builds a new Operation from op and scales its touch params; the radius uses scaleX only.
     * Example: X=200, Y=100, radius=40 with factors 0.5 and 0.25 gives 100, 25, 20. Without touch
     * params, op is returned as is.
     */
    private static Operation getScaledOperation(Operation op, float scaleX, float scaleY) {
        Operation dst = op;
        if (op.getTouchParams() != null) {
            Operation scaledOp = new Operation(op);
            if (scaledOp.getTouchParams() != null) {
                for (TouchParams tp : scaledOp.getTouchParams()) {
                    tp.X = (int) (tp.X * scaleX);
                    tp.Y = (int) (tp.Y * scaleY);
                    tp.radius = (int) (tp.radius * scaleX);
                }
            }
            dst = scaledOp;
        }
        return dst;
    }

    public void setCurrentFaceRegion(CosmeticFilter.FaceRegion faceRegion) {
        this.currentFaceRegion = faceRegion;
    }

    /**
     * Replaces currentFaceRegion with whatever the native side reports after a push.
     */
    private void updateCurrentFaceRegion() {
        CosmeticFilter.FaceRegion fr = new CosmeticFilter.FaceRegion();
        int ret = nativeGetFaceRegion(fr);
        LOG.debug("updateCurrentFaceRegion fr=" + fr + ", ret=" + ret);
        currentFaceRegion = fr;
    }

    /**
     * A restored non-null region makes the next startFaceDetection skip detection and push that
     * region.
     */
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putParcelable(KEY_FACE_REGION, currentFaceRegion);
        bundle.putInt(KEY_FACE_DETECTION_RESULT, faceDetectionResult);
        LOG.debug("onSaveInstanceState " + currentFaceRegion + ", " + faceDetectionResult);
    }

    public void onRestoreInstanceState(Bundle bundle) {
        FaceRegion restored = bundle.getParcelable(KEY_FACE_REGION);
        faceDetectionResult = bundle.getInt(KEY_FACE_DETECTION_RESULT);
        LOG.debug("onRestoreInstanceState currentFaceRegion=" + restored + " " + faceDetectionResult);
        currentFaceRegion = restored;
    }
}

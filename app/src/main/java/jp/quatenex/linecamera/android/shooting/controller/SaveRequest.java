/*
 * Carries one shot through saving: the raw encoded bytes in data, the filtered and high-resolution
 * bitmaps decoded from them, and a nested SaveParam holding the camera settings captured at the
 * moment of the shot. build() must run before the save step reads needToSaveWithoutFilter,
 * captureSize or the mirror flag. It copies the mirror preference into the param, copies the
 * filter decision from tc, and derives captureSize from previewSize. The decode methods turn data
 * into either an edit-sized preview or a full-resolution bitmap. The increased flag pairs
 * increaseSavingImageIfNeeded with decreaseSavingImage, so the saving counter on tc.cm is changed
 * at most once per request.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.util.Date;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.util.OrientationUtil;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;
import jp.quatenex.linecamera.android.shooting.model.PictureSize;
import jp.quatenex.linecamera.android.shooting.model.PictureSizeWithSample;
import jp.quatenex.linecamera.android.shooting.model.SectionGuideInfo;

public class SaveRequest extends BaseModel {
    public static final LogObject LOG = new LogObject(SaveRequest.class.getSimpleName());

    public static class SaveParam extends BaseModel {
        public TakeCtrl tc;
        public CameraCtrl cameraCtrl;
        public Context context;

        public AspectRatioType ratio;

        public boolean isFacingFront;

        /**
         * buildFlipFlag overwrites this on every build(), so any value set before that call is
         * lost.
         */
        public boolean flipFlagForSelfCamera = false;
        public boolean isPreviewCapture = true;

        public FaceModel faceModel = new FaceModel();
        public boolean isFrontCameraReversed;

        public Rect cropRectInLandscape;
        public RectF collageRect;

        public PictureSize previewSize;

        public long currentTimeMillis;

        public int orientationAtShot;
        public boolean needToSaveWithoutFilter;
        public boolean finalShot;

        public boolean isTestMode;
        public boolean isTimeToRunEditAfterShot;

        public Size captureSize;
        public int displayOrientation;
        public PictureSizeWithSample sizeWithSample;

        /**
         * True only for the front camera with mirror mode off; in that case makeTargetImage
         * mirrors the saved image.
         */
        public boolean needToFlipAtPreview() {
            return (isFacingFront && flipFlagForSelfCamera == false);
        }

        /**
         * Without the filter, the display rotation is added to the shot orientation and the sum is
         * passed through OrientationUtil.getNormalizedOrientation; with the filter, the shot
         * orientation is returned unchanged.
         */
        int getOrientation() {
            return needToSaveWithoutFilter ?
                    OrientationUtil.getNormalizedOrientation(orientationAtShot + displayOrientation) :
                    orientationAtShot;
        }

        /**
         * Requires tc and previewSize to be set; previewSize.height is passed as the first Size
         * argument and previewSize.width as the second.
         */
        void build() {
            needToSaveWithoutFilter = tc.needToSaveWithoutFilter();
            captureSize = new Size(previewSize.height, previewSize.width);
        }

        /**
         * Copies the face model held by FilterOasisParam into this param's own FaceModel instance.
         */
        public void buildFaceModel() {
            faceModel.set(FilterOasisParam.getFaceModel());
        }
    }

    public byte[] data;
    public Bitmap filteredBitmap;
    public Bitmap highBitmap;

    public SaveParam param;
    public SectionGuideInfo info;

    public SaveRequestCommand.SaveResponse response;
    public Date date = new Date();

    /**
     * Records whether this request has raised the saving-image counter, so the matching decrease
     * happens only once.
     */
    boolean increased = false;

    /**
     * Must run before SaveRequestCommand uses the param, because the orientation, flip and crop
     * logic there reads the fields set here.
     */
    public void build() {
        buildFlipFlag();
        param.build();
    }

    /**
     * Decodes to mutable ARGB_8888. BitmapFactory treats an inSampleSize below 1 as 1 and rounds
     * other values down to a power of two.
     */
    static BitmapFactory.Options buildOptions(int inSampleSize) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inMutable = true;
        opt.inSampleSize = inSampleSize;
        return opt;
    }

    private BitmapFactory.Options buildPreviewOptions() {
        // Sample size is the stored height divided by the display width, rounded to the nearest
        // integer. For example, 4000 / 1080 ≈ 3.7 gives 4, and 1440 / 1080 ≈ 1.33 gives 1.
        int sampleSize = Math.round(param.sizeWithSample.size.height / (float) DeviceUtils.getDisplayWidth());
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inMutable = true;
        opt.inSampleSize = sampleSize;
        return opt;
    }

    /**
     * Decodes data at reduced size. When a rotation or a non-default ratio applies, one
     * createBitmap call crops to the composer's rect and rotates the result. The crop rect is
     * computed from the unrotated decoded size.
     */
    public Bitmap decodePreviewImageForEdit() {
        HandyProfiler profiler = new HandyProfiler(LOG);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, buildPreviewOptions());
        int orientation = param.getOrientation();
        if (orientation != 0 || !param.ratio.isDefault()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            PictureSize size = new PictureSize(bitmap.getWidth(), bitmap.getHeight());
            Rect rect = param.tc.composer.buildCropRect(size, param.ratio, param.collageRect);
            bitmap = BitmapEx.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), matrix, true);
        }

        if (AppConfig.isDebug()) {
            profiler.tockWithDebug(String.format("decodePreviewImageForEdit = %s", BitmapEx.toString(bitmap)));
        }

        return bitmap;
    }

    public void decodeHighImage() {

        HandyProfiler profiler = new HandyProfiler(LOG);

        // Full decode uses the sample size chosen in sizeWithSample, so the decoded width can
        // differ from the capture size.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, buildOptions(param.sizeWithSample.getSampleSize()));

        if (AppConfig.isDebug()) {
            profiler.tockWithDebug("decodeHighImage.decodeByteArray " + BitmapEx.toString(bitmap));
        }

        profiler.tick();

        // Scales the bitmap so that its width equals captureSize.height. For example, a height of
        // 1920 and a decoded width of 2000 give a scale of 0.96.
        float scale = param.captureSize.height / (float)bitmap.getWidth();

        // An exact 1 skips the extra bitmap copy.
        if (scale != 1) {
            Matrix scaleMtrx = new Matrix();
            scaleMtrx.postScale(scale, scale);

            bitmap = BitmapEx.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), scaleMtrx, true);
        }

        if (AppConfig.isDebug()) {
            profiler.tockWithDebug(String.format("decodeHighImage.scaleBitmap (%.2f) = %s", scale, BitmapEx.toString(bitmap)));
        }

        // captureSize is rebuilt from the final bitmap, with height first, so later readers see
        // the dimensions that were actually decoded.
        param.captureSize = new Size(bitmap.getHeight(), bitmap.getWidth());
        highBitmap = bitmap;
    }

    /**
     * The unfiltered path needs only the raw bytes. The filtered path needs a live bitmap with
     * positive width and height.
     */
    public boolean isPictureValid() {
        if (param.needToSaveWithoutFilter) {
            if (data == null) {
                return false;
            }
        } else {
            if (filteredBitmap == null || filteredBitmap.isRecycled() || filteredBitmap.getWidth() <= 0
                    || filteredBitmap.getHeight() <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Resets the flag first so that a back-camera shot never keeps a mirror flag left over from an
     * earlier build.
     */
    private void buildFlipFlag() {
        param.flipFlagForSelfCamera = false;

        if (param.isFacingFront) {
            param.flipFlagForSelfCamera = CameraPreferenceAsyncImpl.instance().isMirrorMode();
        }
    }

    /**
     * Leaves the camera when the launch type hands the shot back to its caller or when the editor
     * runs after the shot, but never in test mode.
     */
    public boolean isTimeToLeaveCamera() {
        return (param.tc.cp.getCameraLaunchType().needToTransferCameraShotResult || param.isTimeToRunEditAfterShot) && param.isTestMode == false;
    }

    /**
     * Only the last shot of a sequence raises the counter; the flag makes repeated calls count
     * once.
     */
    public void increaseSavingImageIfNeeded() {
        if (increased == false) {
            if (info.isLastShot()) {
                increased = true;
                param.tc.cm.increaseSavingImage();
            }
        }
    }

    /**
     * Lowers the counter only if this request raised it, so a request that never counted cannot
     * drive the counter down.
     */
    public void decreaseSavingImage() {
        if (increased) {
            increased = false;
            param.tc.cm.decreaseSavingImage();
        }
    }
}

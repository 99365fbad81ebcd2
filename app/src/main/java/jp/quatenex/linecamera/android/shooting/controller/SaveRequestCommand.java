/*
 * Saves one SaveRequest off the main thread. A single-section shot is cropped, mirrored if needed,
 * and saved directly. A multi-section shot draws into a bitmap held in the shared savingImage: the
 * first shot allocates that bitmap, each shot paints its cropped section into it, and only the
 * last shot saves the composite. saveImage may downscale the image, optionally hand a rotated copy
 * to EditActivity (coordinated with SaveTaskAdjuster), and write the file with EXIF data. The
 * outcome is then posted to the main thread, which reports it to cameraCtrl, releases the saving
 * counter and shows an error dialog on failure.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.util.NeloLogHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.exception.SaveException;
import jp.quatenex.linecamera.android.common.helper.ExifHelper;
import jp.quatenex.linecamera.android.common.helper.GlobalProfileHelper;
import jp.quatenex.linecamera.android.common.preference.SavePreference;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.util.CameraBitmapSaver;
import jp.quatenex.linecamera.android.common.util.LocationUtil;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.common.util.PathInfo;
import jp.quatenex.linecamera.android.common.util.PhotoBitmapOperator;
import jp.quatenex.linecamera.android.common.util.PhotoBitmapOperatorImpl;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;
import jp.quatenex.linecamera.android.edit.util.EditImageCache;
import jp.quatenex.linecamera.android.shooting.model.ExifInfo;
import jp.quatenex.linecamera.android.shooting.model.ExifLocation;
import jp.quatenex.linecamera.android.shooting.model.Orientation;
import jp.quatenex.linecamera.android.shooting.model.SectionGuideInfo;
import jp.quatenex.linecamera.android.shooting.model.SectionLayout;
import jp.quatenex.linecamera.android.shooting.model.SectionPathBuilder;

public class SaveRequestCommand implements Runnable {
    static final LogObject LOG = SaveRequest.LOG;
    /**
     * Section paths are built against this orientation, and getOrientation measures the first
     * shot's rotation relative to it.
     */
    static final Orientation BASE_ORIENTATION = Orientation.PORTRAIT_0;

    /**
     * Filled by saveImage; pathInfo receives the target location from
     * CameraBitmapSaver.buildPathInfo before the write happens.
     */
    public static class SaveResponse {
        public Bitmap bitmap;
        public int orientation;

        public PathInfo pathInfo;

        public void setPathInfo(PathInfo pathInfo) {
            this.pathInfo = pathInfo;
        }
    }

    /**
     * Anti-aliasing, filtering and dithering smooth the scaled and rotated section drawn by
     * drawSection.
     */
    private Paint sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    SavePreference savePref = SavePreferenceAsyncImpl.instance();

    private SaveRequest req;
    private SaveRequest.SaveParam param;
    /**
     * Shared by every shot of one multi-section capture; its bitmap is the composite that each
     * shot draws into.
     */
    private CameraImageSaver.SavingImage savingImage;
    private SectionGuideInfo info;

    public SaveRequestCommand(SaveRequest req, CameraImageSaver.SavingImage savingImage) {
        this.req = req;
        this.param = req.param;
        this.savingImage = savingImage;
        this.info = req.info;
    }

    @Override
    public void run() {

        if (AppConfig.isDebug()) {
            LOG.info("=== SaveRequestCommand.run " + req);
        }

        // Single-section shots skip the composite bitmap entirely.
        if (info.isSingleSection()) {
            saveSingleSection();
        } else {
            HandyProfiler profiler = new HandyProfiler(LOG);
            // Order matters: the composite must exist before a section is drawn, and it is saved
            // only after the last section has been drawn into it.
            buildImageIfFirstShot();
            drawSection();
            saveImageIfLastShot();
            profiler.tockWithInfo("handleSaveRequest " + info.isLastShot());
        }
    }

    /**
     * Fits the current shot into its section. The image is centred on the origin, rotated, and
     * moved back with the axes swapped for 90/270 degree turns so that it lies at positive
     * coordinates. It is then scaled by the larger of the two ratios so that it covers the bounds,
     * and moved to the bounds' top-left corner. Example: 500x400 bounds and a 1000x1000 unrotated
     * crop give scaleX 0.5 and scaleY 0.4, so it is drawn at 500x500 and overruns the section
     * height by 100.
     */
    private void drawSection() {
        int width = savingImage.getWidth();
        int height = savingImage.getHeight();
        SectionLayout.Section section = info.getCurrentSection();
        Path path = section.buildPath(width, height, BASE_ORIENTATION);

        RectF pathBounds = new RectF();
        path.computeBounds(pathBounds, true);
        // ceil bounds to cover section area
        RectF bounds = GraphicUtils.ceilRectF(pathBounds);
        if (AppConfig.isDebug()) {
            LOG.info("section " + info);
            LOG.info(String.format("bounds ceil (%s -> %s)", pathBounds, bounds));
        }

        Bitmap sectionBitmap = populateTargetImage();
        Bitmap cropped = buildCroppedSectionBitmap(info, sectionBitmap);
        Orientation orientation = Orientation.getOrientation(info.getDegree());
        // For a landscaped orientation the crop's height becomes its on-screen width, so the two
        // dimensions swap in the ratios.
        float scaleX = bounds.width() / (float)(orientation.isLandscaped ? cropped.getHeight() : cropped.getWidth());
        float scaleY = bounds.height() / (float)(orientation.isLandscaped ? cropped.getWidth() : cropped.getHeight());
        Matrix matrix = new Matrix();
        float oriX;
        float oriY;

        // move center to origin
        oriX = cropped.getWidth() / 2;
        oriY = cropped.getHeight() / 2;
        matrix.postTranslate(-oriX, -oriY);

        // rotate
        matrix.postRotate(orientation.degree);

        // move back, swapping axes when landscaped
        float translateX = orientation.isLandscaped ? oriY : oriX;
        float translateY = orientation.isLandscaped ? oriX : oriY;
        matrix.postTranslate(translateX, translateY);

        // scale
        float scale = Math.max(scaleX, scaleY);
        matrix.postScale(scale, scale);

        // translate
        matrix.postTranslate(bounds.left, bounds.top);

        Canvas c = new Canvas(savingImage.bitmap);
        c.drawBitmap(cropped, matrix, sectionPaint);
    }

    /**
     * The crop rect comes from the section geometry. Its width and height are capped at the
     * bitmap's own size, while left and top are used as given.
     */
    private Bitmap buildCroppedSectionBitmap(SectionGuideInfo info, Bitmap sectionBitmap) {
        SectionPathBuilder sectionPathBuilder = new SectionPathBuilder(info, sectionBitmap.getWidth(), sectionBitmap.getHeight(), BASE_ORIENTATION);
        Rect cropRect = sectionPathBuilder.getCropRect();
        return BitmapEx.createBitmap(sectionBitmap, cropRect.left, cropRect.top, Math.min(cropRect.width(), sectionBitmap.getWidth()), Math.min(cropRect.height(), sectionBitmap.getHeight()));
    }

    /**
     * Crops filteredBitmap to cropRectInLandscape and applies the mirror matrix in one call. On
     * the filtered path the rect's axes are swapped: top is used as x, left as y, height as width
     * and width as height.
     */
    Bitmap makeTargetImage() {
        Matrix matrix = new Matrix();
        updateMatrix(matrix);

        Bitmap bitmap;
        Rect cropRect = param.cropRectInLandscape;
        if (param.needToSaveWithoutFilter) {
            bitmap = BitmapEx.createBitmap(
                    req.filteredBitmap,
                    cropRect.left,
                    cropRect.top,
                    cropRect.width(),
                    cropRect.height(),
                    matrix, true);
        } else {
            bitmap = BitmapEx.createBitmap(
                    req.filteredBitmap,
                    cropRect.top,
                    cropRect.left,
                    cropRect.height(),
                    cropRect.width(),
                    matrix, true);
        }
        return bitmap;
    }

    /**
     * Mirrors across the axis that becomes horizontal once the orientation is applied. For a
     * landscaped orientation this is a y flip, otherwise an x flip.
     */
    private void updateMatrix(Matrix matrix) {
        if (param.needToFlipAtPreview()) {
            Orientation orientation = Orientation.getOrientation(param.getOrientation());
            if (orientation.isLandscaped) {
                matrix.postScale(1f, -1f);
            } else {
                matrix.postScale(-1f, 1f);
            }
        }
    }

    /**
     * Returns null when there is no filtered bitmap, so callers must handle a null image.
     */
    Bitmap populateTargetImage() {
        return req.filteredBitmap == null ? null : makeTargetImage();
    }

    /**
     * EXIF data is read from the raw bytes, which are null for a composite, and then given the
     * save orientation. On the filtered path the width and length are replaced with the bitmap's
     * actual size. GPS is added only when the preference allows it and a location is available.
     */
    private void saveOriginalImage(PhotoBitmapOperator operator, byte[] data, Bitmap bitmap,
            int orientation) {
        ExifInfo exif = ExifHelper.getExifInfoFromImageData(data);
        exif.setOrientation(orientation);

        if (param.needToSaveWithoutFilter == false) {
            exif.imageWidth = bitmap.getWidth(); // update image width
            exif.imageLength = bitmap.getHeight(); // update image height
        }
        if (savePref.isTakenPhotoGPSInfoSaving()) {
            Location currentLocation = new LocationUtil().getCurrentLocation();
            if (currentLocation != null) {
                exif.location = new ExifLocation(currentLocation);
            }
        }

        // saveTaken reads the image from req, so the bitmap to write is stored there first.
        req.filteredBitmap = bitmap;
        operator.saveTaken(req, exif);
    }

    /**
     * The composite is saved with the first shot's rotation, expressed relative to
     * BASE_ORIENTATION.
     */
    int getOrientation() {
        return info.firstShotOrientation.degree - BASE_ORIENTATION.degree;
    }

    private void saveImageIfLastShot() {
        if (info.isLastShot()) {
            saveImage(savingImage.bitmap, getOrientation());
        }
    }

    /**
     * Downscales only preview captures, and only when the original resolution is set to medium or
     * the camera is in collage mode. The scale is maxSize divided by the longer side; for example,
     * a maxSize of 1280 and a longest side of 2560 give 0.5. A scale of 1 or more leaves the
     * bitmap unchanged, so it is never enlarged.
     */
    private Bitmap adjustBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        boolean needToAdjust = false;
        boolean isCollageMode = param.tc.cp.getCameraLaunchType().isCollageMode();
        if (param.isPreviewCapture && (savePref.getPhotoResolution(SavePreference.PhotoType.ORIGINAL).isMedium() || isCollageMode)) {
            needToAdjust = true;
        }

        if (needToAdjust == false) {
            return bitmap;
        }

        int maxSize = TakeModel.getMaxSize(param.tc.cp.getCameraLaunchType().isCollageMode());
        float scale = ((float) maxSize) / (Math.max(bitmap.getWidth(), bitmap.getHeight()));

        if (scale >= 1f || scale <= 0f) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        bitmap = BitmapEx.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix, true);

        return bitmap;
    }

    /**
     * Builds the response first so that the edit path and the main-thread callbacks can read the
     * bitmap, orientation and path.
     */
    private void saveImage(Bitmap input, final int orientation) {
        HandyProfiler profiler = new HandyProfiler(LOG);
        final Bitmap bitmap = adjustBitmap(input);

        Exception exception = null;
        PathInfo pathInfo = CameraBitmapSaver.buildPathInfo();
        req.response = new SaveResponse();
        req.response.setPathInfo(pathInfo);
        req.response.bitmap = bitmap;
        req.response.orientation = orientation;

        // When the editor follows the shot, a rotated copy (or a fresh preview decode if there is
        // no bitmap) is cached. EditActivity is started on the main thread, and this worker blocks
        // until the editor signals ready or 10 seconds pass, before writing the file.
        if (param.isTimeToRunEditAfterShot) {
            Bitmap target;

            if (req.response.bitmap == null) {
                target = req.decodePreviewImageForEdit();
            } else {
                target = ImageUtils.rotate(req.response.bitmap, req.response.orientation, false);
            }

            EditImageCache.push(target);
            MainHandler.handler.post(new Runnable() {
                @Override
                public void run() {
                    GlobalProfileHelper.INSTANCE.tock("runEditActivity");
                    GlobalProfileHelper.INSTANCE.tick();

                    EditParam editParam = new EditParam(param.tc.cp);
                    editParam.photoInputType = PhotoInputType.CAMERA;

                    Intent intent = new Intent(param.tc.owner, EditActivity.class);
                    intent.putExtra("edit", editParam);
                    param.tc.owner.startActivityForResult(intent, 9001);
                }
            });

            SaveTaskAdjuster.INSTANCE.waitUntilEditReady();
        }

        final PhotoBitmapOperator operator = new PhotoBitmapOperatorImpl(
                param.context, param.tc.cp.isExternalRequest());
        try {
            // Raw bytes are passed only for single-section shots, because a composite has no
            // single source image to read EXIF data from.
            saveOriginalImage(operator, info.isSingleSection() ? req.data : null, bitmap, orientation);
        } catch (Exception e) {
            LOG.warn(e);
            exception = e;
        } finally {
            // This runs in finally so that the editor waiting in waitUntilSaveReady is released,
            // and receives the uri, even when the save throws.
            if (param.isTimeToRunEditAfterShot) {
                SaveTaskAdjuster.INSTANCE.savedUri = req.response.pathInfo.uri;
                SaveTaskAdjuster.INSTANCE.notifySaveReady();
            }
            if (AppConfig.isDebug()) {
                profiler.tockWithDebug("saveImage " + BitmapEx.toString(bitmap));
            }
        }

        final Exception exForPost = exception;

        // UI work moves to the main thread. The preview dialog appears only for multi-section
        // shots when the camera stays open.
        MainHandler.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!req.isTimeToLeaveCamera() && !req.info.isSingleSection()) {
                    param.tc.takeMain.ctrl.showPreviewDialog(bitmap, orientation);
                }
                runResultOnUiThread(operator, exForPost);
            }
        });
    }

    /**
     * Success requires no exception and non-null saved-image info. The saving counter is released
     * on both outcomes. A failure without an exception is typed TAKE_FAIL, then logged, reported
     * and shown in a dialog.
     */
    private void runResultOnUiThread(PhotoBitmapOperator operator, Exception exception) {
        boolean isSuccess = false;

        if (exception == null && operator.getLastOriginalSavedImageInfo() != null) {
            isSuccess = true;
        }

        param.cameraCtrl.onPictureSavedExternal(isSuccess, operator.getLastOriginalSavedImageInfo());

        req.decreaseSavingImage();

        if (isSuccess == false) {
            SaveException s = SaveException.build(false, exception);
            if (exception == null) {
                s.type = SaveException.Type.TAKE_FAIL;
            }
            NeloLogHelper.sendWarn(s);

            new CustomAlertDialog.Builder(param.tc.owner)
                    .contentText(s.getMessage())
                    .positiveText(R.string.ok)
                    .show();
            LOG.error(exception);
        }
    }

    /**
     * The composite is maxSize high and maxSize × aspectRatio wide, rounded; for example, a
     * maxSize of 2000 and a ratio of 0.75 give 1500x2000.
     */
    private void buildImageIfFirstShot() {
        if (info.isFirstShot()) {
            boolean isCollage = param.tc.cp.getCameraLaunchType().isCollageMode();
            int w = Math.round(TakeModel.getMaxSize(isCollage) * info.aspectRatio);
            int h = TakeModel.getMaxSize(isCollage);
            savingImage.bitmap = BitmapEx.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (AppConfig.isDebug()) {
                LOG.info("buildBitmapIfFirstShot " + BitmapEx.toString(savingImage.bitmap));
            }
        }
    }

    /**
     * Single-section shots use the param's shot orientation rather than the first-shot orientation
     * used for composites.
     */
    private void saveSingleSection() {
        saveImage(populateTargetImage(), param.getOrientation());
    }
}

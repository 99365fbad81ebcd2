/*
 * Models one stamp placed on an editing canvas. It owns an image view added to the parent layout
 * and a stamp matrix that holds the stamp's own translation, scale and rotation; updateDrawing
 * concatenates a separate screen-scale matrix onto it before setting the view's image matrix. The
 * Builder restores saved state, rebuilds the stamp matrix from zoom level, center and angle, then
 * picks the image URL and loads the bitmap from caches, downloaders or MyStampHelper. Touch
 * gestures pass through move, scaleAndRotate and scaleAndRotateForMultiTouch, which filter jitter,
 * snap to zoom and rotation ticks, and keep zoomLevel, center and absRotateAngle in step with the
 * matrix. Focus rectangles, hit tests, handler positions and final canvas rendering are all
 * derived from those same fields and matrices.
 */
package jp.quatenex.linecamera.android.edit.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.helper.ImageDownloaderListenerWithFileCache;
import jp.quatenex.common.android.utils.helper.ImageDownloaderSimpleListener;
import jp.quatenex.common.android.utils.helper.TouchHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.preference.EditPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.widget.FocusImageView;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.TickHelper;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;
import jp.quatenex.linecamera.android.edit.util.EditImageDownloader;
import jp.quatenex.linecamera.android.edit.widget.StampImageView;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;
import jp.quatenex.linecamera.android.shooting.model.PictureSize;

public class StampObject {
    private static final LogObject LOG = new LogObject("njapp");
    /**
     * Lower bound as a fraction of the initial zoom level. applyZoomLimit enforces it only when
     * both axes get the same factor; for example, an initial zoom of 2 gives a minimum absolute
     * zoom of 0.2.
     */
    private static final float STAMP_MIN_SCALE_LIMIT = 0.1f;

    /**
     * Used when init adds the stamp view to the parent, so the view fills the parent and the
     * stamp's placement comes entirely from its image matrix.
     */
    private ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    public StampImageView stampImageView;
    public FocusImageView focusImageView;

    /**
     * The stamp's own transform in unscaled canvas coordinates: scale by zoomLevel, translate so
     * the image center lands on center, then rotate by absRotateAngle around center. Every move,
     * zoom and rotate posts onto it and updates center, zoomLevel or absRotateAngle to match,
     * because the rect, pivot and hit-test code reads those fields rather than the matrix.
     */
    protected Matrix stampMatrix = new Matrix();
    /**
     * Maps canvas coordinates to screen coordinates. It is set by applyScale or the Builder,
     * cleared by resetScale, and concatenated after stampMatrix in updateDrawing; moveArea divides
     * screen drags by its scale to convert them back into canvas units.
     */
    private Matrix screenScaleMatrix = new Matrix();

    /**
     * Accumulated per-axis scale of the stamp, starting from getInitialZoomLevel and multiplied by
     * every factor zoom applies. A negative component means the stamp is mirrored on that axis,
     * which scaleAndRotate and processRotation check.
     */
    protected PointF zoomLevel = new PointF();
    /**
     * Zoom level that scale gestures snap to. processScaling compares the would-be zoom against it
     * and zooms exactly onto it on a tick hit. The Builder sets it from the saved values, or from
     * the computed zoom level when none were saved.
     */
    private PointF tickZoomLevel = new PointF();

    public boolean isVisible;
    public boolean isPause; // 액티비티 혹은 앱이 onPause 상태.
    /**
     * Current rotation in degrees, normalized by TickHelper.getNormalizedAngle after each change.
     * zoom, isContains and scaleAndRotate rely on it matching the rotation stored in stampMatrix.
     */
    public float absRotateAngle;
    private float defaultRightTopAngle = 0;
    public DetailProperties decoImageProperties = new DetailProperties();
    public String imgUrl;
    public String originalImgUrl;
    public Stamp stampItem;
    public boolean isManualEditStamp = false;
    private boolean hasFocus;
    private ViewGroup parentLayout;
    public EditType type;
    public PointF center;
    private boolean isEnableRotate = true;
    private boolean useLeftHandler = true;
    private boolean useBottomHandler = true;
    private boolean useDiagonalHandler = true;
    public StampCtrl.StampObjBHSTApplier stampObjBHSTApplier;
    private boolean useScaleTick = true;
    private boolean useRotateTick = true;
    public String nStatItemCode;
    private int imageWidth, imageHeight;
    public TextInfo textInfo = new TextInfo();
    public long generatedTime = 0;
    private ImageDownloader bigImageDownloader;
    private ImageDownloader sectionBigImageDownloader;
    private StampTransformHandler.StampHandler stampHandler;
    private StampBigImageDownloadListener extraListener = new StampBigImageDownloadListener();
    /**
     * Last angle seen by incremental rotation. Without skipCompensation, rotate treats 0 as having
     * no previous sample and only records the angle. rotateAbs and onRotateEnd reset it to 0.
     */
    private float prevRotateAngle;
    /**
     * Previous frame's distance delta and angle delta. They are passed to TickHelper.isNoise
     * together with the current delta, and clearCompensation zeroes them.
     */
    private float prevDeltaDistance = 0;
    private float prevDeltaAngle = 0;
    /**
     * Last one-way transform coordinate for each direction. StampOneWayTransformer reads and
     * writes these through get/setOneWayPrevTransCoord, and resetOneWayPrevTransCoord zeroes both.
     */
    private float prevHorizontalTransCoordX;
    private float prevVerticalTransCoordY = 0;

    /** for multi-touch scale */
    private float firstMultiTouchAngle;
    /**
     * Product of gesture ratios held back while the zoom stayed snapped to a tick. While it is not
     * 1, processScaling tests the tick against this product, and runScaling folds it into the next
     * real zoom and then resets it to 1, so the stamp catches up with the fingers once it leaves
     * the tick.
     */
    private float accumulatedTickScale = 1f;

    /**
     * Reads only the X scale entry of screenScaleMatrix. That entry equals the screen zoom when
     * the matrix holds a uniform scale with no rotation.
     */
    public float getScreenScale() {
        float[] values = new float[9];
        screenScaleMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Shows the cached bitmap for imgUrl. For a manually edited stamp whose detail properties
     * changed, the applier may return a different bitmap; in that case the cached one is released,
     * imgUrl switches to the new bitmap's uri, and the new bitmap is shown. The reference held
     * here is released after the bitmap is handed to the view.
     */
    private void setStampImageFromCache() {
        SafeBitmap safeBitmap = getBitmapFromCache();

        if (safeBitmap != null && safeBitmap.getBitmap() != null) {
            if (stampObjBHSTApplier != null && isManualEditStamp && decoImageProperties.isPropertiesChanged()) {
                SafeBitmap newSafeBitmap = stampObjBHSTApplier.onApplyBHST(safeBitmap, decoImageProperties);
                if (newSafeBitmap != safeBitmap) {
                    safeBitmap.release();
                    safeBitmap = newSafeBitmap;
                    imgUrl = newSafeBitmap.uri;
                }
            }
            ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, stampImageView);
            safeBitmap.release();
        }
    }

    /**
     * Looks up imgUrl in the shared big-image memory cache first. On a miss it falls back to the
     * stamp resource's file cache for the item's download type and adds the result to the memory
     * cache, so the next lookup is served from memory. The caller still checks both the wrapper
     * and its bitmap for null.
     */
    private SafeBitmap getBitmapFromCache() {
        BeanContainer container = BeanContainerImpl.instance();
        ImageMemoryCacherImpl memoryCacher = container.getBean("bigImageMemoryCacher", ImageMemoryCacherImpl.class);
        SafeBitmap safeBitmap = memoryCacher.getSafeBitmapFromCache(imgUrl);

        if (safeBitmap == null || safeBitmap.getBitmap() == null) {
            ImageFileCacher fileCache = getResourceType().getImageFileCacher(stampItem.getDownloadType());
            safeBitmap = fileCache.getNotNullSafeBitmapFromCache(imgUrl, null, null);
            memoryCacher.addSafeBitmapToCache(imgUrl, safeBitmap);
        }
        return safeBitmap;
    }

    /**
     * Downloadable items multiply the item's effective scale by StampCtrl.screenSizeRatio; other
     * items use the effective scale as is. For example, a scale of 0.5 with a ratio of 2 gives
     * 1.0. This value is the reference for both zoom limits in applyZoomLimit.
     */
    private float getInitialZoomLevel() {
        return stampItem.isDownloadableItem ? stampItem.getEffectiveScale() * StampCtrl.screenSizeRatio : stampItem.getEffectiveScale();
    }

    /**
     * Decides whether two stamps show the same image; the types must match first. Text stamps
     * compare their text lists, and other stamps compare originalImgUrl when it is set. Only when
     * neither branch returns, for example a text stamp whose textInfo is null, does it fall back
     * to comparing imgUrl, which must be non-null to match.
     */
    public boolean compareBitmap(StampObject object) {
        if (object == null || type != object.type) {
            return false;
        }

        if (object.type == EditType.TEXT) {
            if (textInfo != null) {
                ArrayList<String> textList = textInfo.textList;
                TextInfo compareTextInfo = object.textInfo;

                ArrayList<String> compareTextList = compareTextInfo.textList;
                return textList.equals(compareTextList);
            }
        } else if (originalImgUrl != null) {
            return originalImgUrl.equals(object.originalImgUrl);
        }

        return imgUrl != null && imgUrl.equals(object.imgUrl);
    }

    /**
     * init must run first because it creates stampImageView, which the download listener below is
     * bound to. The zoom level is then seeded from the item, and the image size is taken from the
     * item's effective dimensions. Downloadable items get a remote downloader and a local
     * downloader, and extraListener is attached to the shared listener for this view.
     */
    protected StampObject(StampObject.Builder builder) {
        init(builder.parentLayout, builder.stampHandler, builder.savedType, builder.coord, builder.savedGeneratedTime);
        stampItem = builder.savedStampItem;

        float initialZoomLevel = getInitialZoomLevel();
        zoomLevel.set(initialZoomLevel, initialZoomLevel);
        imageWidth = stampItem.getEffectiveWidth();
        imageHeight = stampItem.getEffectiveHeight();

        if (stampItem.isDownloadableItem) {
            bigImageDownloader = EditImageDownloader.getDownloader(getResourceType().getOrigImageDownloaderName(ResourceType.LocationType.REMOTE));
            sectionBigImageDownloader = EditImageDownloader.getDownloader(getResourceType().getOrigImageDownloaderName(ResourceType.LocationType.LOCAL));

            BeanContainer container = BeanContainerImpl.instance();
            ImageDownloaderListenerWithFileCache downloaderListener = container.getBean("stampOrigImageDownloaderListener",
                    ImageDownloaderListenerWithFileCache.class);
            downloaderListener.setExtraListener(stampImageView, extraListener);
        }
    }

    /**
     * Creates the stamp view, tags it with its id and generation time, finds the shared focus view
     * inside the parent, and adds the stamp view to the parent at full size. center starts at
     * coord; the Builder later maps it through the inverted screen-scale matrix.
     */
    private void init(ViewGroup parentLayout, StampTransformHandler.StampHandler stampHandler, EditType type, Point coord, long generatedTime) {
        Context context = parentLayout.getContext();
        stampImageView = constructStampImageView(context);
        stampImageView.setScaleType(ImageView.ScaleType.MATRIX);
        stampImageView.setId(R.id.stamp_image_view_tag);
        stampImageView.setTag(R.id.stamp_generated_time_tag, generatedTime);
        focusImageView = (FocusImageView) parentLayout.findViewById(R.id.stamp_focus_image_view);

        this.parentLayout = parentLayout;
        this.stampHandler = stampHandler;
        parentLayout.addView(stampImageView, params);

        isVisible = true;
        this.type = type;

        center = new PointF();
        center.set(coord.x, coord.y);
    }

    /**
     * Factory hook so subclasses can supply their own StampImageView.
     */
    protected StampImageView constructStampImageView(Context context) {
        return new StampImageView(context);
    }

    /**
     * With useCache, the bitmap is read synchronously from the memory or file cache. Otherwise
     * imgUrl must be non-null and the image is fetched into the view: manual-download items go
     * through the local downloader with the preload tag set, and others go through the remote
     * downloader after runAnimation is recorded on the listener. Nothing is fetched when either
     * downloader is null, which holds for non-downloadable items because the constructor creates
     * downloaders only for downloadable ones.
     */
    public void startDownload(boolean useCache, boolean runAnimation) {
        if (useCache) {
            setStampImageFromCache();
        } else {
            AssertException.assertNotNull(imgUrl);

            if (bigImageDownloader != null && sectionBigImageDownloader != null) {
                if (stampItem.getDownloadType() == DownloadType.MANUAL) {
                    stampImageView.setTag(R.id.image_preload_tag, Boolean.TRUE);
                    sectionBigImageDownloader.download(imgUrl, stampImageView);
                } else {
                    extraListener.runAnimation = runAnimation;
                    bigImageDownloader.download(imgUrl, stampImageView);
                }
            }
        }
    }

    /**
     * Loads imgUrl asynchronously through MyStampHelper. The callback ignores a null result and
     * also skips when the view already has a tagged bitmap, so a bitmap set meanwhile, for example
     * by setStampBitmap, is not overwritten. Unlike showMyStamp, it sets the bitmap without
     * reference counting.
     */
    private void loadMyStampBitmap() {
        Context context = parentLayout.getContext();
        MyStampHelper.getBitmapAsync(context, imgUrl, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

            @Override
            public boolean isShowingProgress() {
                return false;
            }

            @Override
            public void onBitmapLoaded(final SafeBitmap myStampBitmap) {
                if (myStampBitmap == null || getStampBitmap() != null) {
                    return;
                }

                ImageCacheHelper.setSafeBtimapInImageViewWithoutReferenceCounting(myStampBitmap, stampImageView);
            }
        });
    }

    /**
     * Does nothing once the stamp is destroyed. Gaining focus shows the focus view for this stamp
     * without tick drawing, moves the handlers to the stamp and brings them to the front before
     * making them visible. In both branches the handler flags come from the per-type rules in
     * useLeftHandler, useBottomHandler and useDiagonalHandler.
     */
    public void setFocus(boolean hasFocus) {
        if (stampImageView == null)
            return;

        this.hasFocus = hasFocus;

        if (hasFocus) {
            focusImageView.show(this);
            drawFocusRect(false);
            stampHandler.updateHandlerPosition(this);
            stampHandler.bringToFront();

            stampHandler.setHandlerVisibility(true, useLeftHandler(), useBottomHandler(), useDiagonalHandler());
        } else {
            focusImageView.hide();

            stampHandler.setHandlerVisibility(false, useLeftHandler(), useBottomHandler(), useDiagonalHandler());
        }
    }

    public void drawFocusRect(boolean enableFocusMode) {
        focusImageView.setDrawTick(enableFocusMode);
    }

    /**
     * Hit test in screen coordinates. The touch point is rotated by minus absRotateAngle around
     * the scaled center to undo the stamp's rotation, then tested against the unrotated scaled
     * focus rect. For example, with the stamp at 90 degrees, a touch d pixels below the center
     * maps to d pixels right of it, so it hits when d is within half the rect width. A hidden
     * stamp never matches.
     */
    public boolean isContains(Point p) {
        if (!isVisible) {
            return false;
        } else {
            float[] touchPointF = { p.x, p.y };

            Matrix matrix = new Matrix();
            Point center = getScaledCenter();
            matrix.setRotate(-absRotateAngle, center.x, center.y);
            matrix.mapPoints(touchPointF);

            RectF rect = getFocusRect(true);
            return rect.contains(touchPointF[0], touchPointF[1]);
        }
    }

    /**
     * Maps center from canvas to screen coordinates through screenScaleMatrix and truncates the
     * result to int. The float[] overload below fills the given array without rounding.
     */
    public Point getScaledCenter() {
        float[] position = { center.x, center.y };
        screenScaleMatrix.mapPoints(position);
        Point point = new Point();
        point.x = (int) position[0];
        point.y = (int) position[1];
        return point;
    }

    public void getScaledCenter(float[] position) {
        position[0] = center.x;
        position[1] = center.y;
        screenScaleMatrix.mapPoints(position);
    }

    public PointF getZoomLevel() {
        return zoomLevel;
    }

    public PointF getTickZoomLevel() {
        return tickZoomLevel;
    }

    /**
     * Beauty-face stamps use the flag set through setUseHandlers. Text stamps and every other type
     * read separate user preferences; useBottomHandler follows the same split.
     */
    public boolean useLeftHandler() {
        boolean useLeftHandler;
        switch (type) {
            case BEAUTY_FACE:
                useLeftHandler = this.useLeftHandler;
                break;
            case TEXT:
                useLeftHandler = EditPreferenceAsyncImpl.instance().getLeftTextStampHandleEnable();
                break;
            default:
                useLeftHandler = EditPreferenceAsyncImpl.instance().getLeftStampHandleEnable();
                break;
        }

        return useLeftHandler;
    }

    public boolean useBottomHandler() {
        boolean useBottomHandler;
        switch (type) {
            case BEAUTY_FACE:
                useBottomHandler = this.useBottomHandler;
                break;
            case TEXT:
                useBottomHandler = EditPreferenceAsyncImpl.instance().getBottomTextStampHandleEnable();
                break;
            default:
                useBottomHandler = EditPreferenceAsyncImpl.instance().getBottomStampHandleEnable();
                break;
        }

        return useBottomHandler;
    }

    /**
     * Only beauty-face stamps can turn the diagonal handler off; every other type always uses it.
     */
    public boolean useDiagonalHandler() {
        return type == EditType.BEAUTY_FACE ? useDiagonalHandler : true;
    }

    /**
     * Euclidean distance between two points held as [x, y] arrays.
     */
    private static float spacing(float[] position1, float[] position2) {
        float x = position1[0] - position2[0];
        float y = position1[1] - position2[1];
        return (float) Math.sqrt(x * x + y * y);
    }

    public void show() {
        show(imgUrl);
    }

    public void showOriginal() {
        show(originalImgUrl);
    }

    /**
     * Marks the stamp visible and shows the view at once if it already holds a bitmap, then
     * reloads imageUrl. Manually edited or non-downloadable stamps go through MyStampHelper;
     * otherwise manual-download items use the local downloader and the rest use the remote
     * downloader. Collage-list stamps with a non-manual download type are not reloaded here.
     */
    private void show(String imageUrl) {
        if (stampImageView == null)
            return;

        this.isVisible = true;

        Drawable drawable = stampImageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                setStampImageViewVisibility(true);
            }
        }

        if (isManualEditStamp || !stampItem.isDownloadableItem) {
            Context context = parentLayout.getContext();
            showMyStamp(context, imageUrl);
        } else {
            if (stampItem.getDownloadType() == DownloadType.MANUAL) {
                sectionBigImageDownloader.download(imageUrl, stampImageView);
            } else {
                if (type != EditType.COLLAGE_LIST) {
                    bigImageDownloader.download(imageUrl, stampImageView);
                }
            }
        }
    }

    /**
     * Unlike loadMyStampBitmap, this replaces whatever bitmap is shown, releases its own reference
     * in both cases, and redraws. If the stamp was destroyed before the load finished, the bitmap
     * is only released.
     */
    private void showMyStamp(Context context, String imageUrl) {
        MyStampHelper.getBitmapAsync(context, imageUrl, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

            @Override
            public boolean isShowingProgress() {
                return false;
            }

            @Override
            public void onBitmapLoaded(final SafeBitmap myStampBitmap) {
                if (myStampBitmap == null) {
                    return;
                }
                if (stampImageView == null) {
                    myStampBitmap.release();
                } else {
                    ImageCacheHelper.setSafeBtimapInImageView(myStampBitmap, stampImageView);
                    myStampBitmap.release();
                    updateDrawing();
                }
            }
        });
    }

    /**
     * A paused activity sets isPause and leaves isVisible untouched; otherwise isVisible becomes
     * false, which also excludes the stamp from isContains. recycleBitmap releases the view's
     * bitmap instead of only setting the view to GONE.
     */
    public void hide(boolean recycleBitmap, boolean isPausedActivity) {
        if (stampImageView == null)
            return;

        if (isPausedActivity) {
            isPause = true;
        } else {
            isVisible = false;
        }

        if (!recycleBitmap) {
            setStampImageViewVisibility(false);
        } else {
            ImageCacheHelper.releaseBitmapInImageView(stampImageView);
        }
    }

    public void setStampImageViewVisibility(boolean visibiltiy) {
        stampImageView.setVisibility(visibiltiy ? View.VISIBLE : View.GONE);
    }

    /**
     * Reports a recycled bitmap only for a visible stamp with a URL whose view holds a drawable
     * with a bitmap; every other case answers false.
     */
    public boolean isRecycled() {
        if (imgUrl != null && isVisible) {
            Drawable drawable = stampImageView.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    return bitmap.isRecycled();
                }
            }
        }
        return false;
    }

    /**
     * Cancels a pending remote download before the view is detached and its bitmap released.
     * stampImageView then becomes null, which is what most other methods check before doing
     * anything.
     */
    public void destroy() {
        isVisible = false;
        if (stampItem.isDownloadableItem) {
            bigImageDownloader.cancelDownload(stampImageView);
        }
        if (stampImageView != null) {
            parentLayout.removeView(stampImageView);
            ImageCacheHelper.releaseBitmapInImageView(stampImageView);
            stampImageView = null;
        }
    }

    /**
     * fromWheelOrAnother true means distance is already in canvas units; otherwise moveArea
     * converts screen pixels. The focus rect is redrawn without ticks.
     */
    public void move(PointF distance, boolean fromWheelOrAnother) {
        moveArea(distance, fromWheelOrAnother);
        updateDrawing();
        drawFocusRect(false);
    }

    /**
     * After the move, if the truncated center falls outside limitRect, it is pushed back onto the
     * nearest edge on each axis, and the matrix and center are shifted together. For example, with
     * a left limit of 100 and center.x at 80, both move by 20 on X.
     */
    public void moveForBeauty(PointF distance, Rect limitRect) {
        moveArea(distance, false);

        if (!limitRect.contains((int) center.x, (int) center.y)) {
            float moveDistanceX = 0, moveDistanceY = 0;
            if (center.x < limitRect.left) {
                moveDistanceX = limitRect.left - center.x;
            }

            if (center.x > limitRect.right) {
                moveDistanceX = limitRect.right - center.x;
            }

            if (center.y < limitRect.top) {
                moveDistanceY = limitRect.top - center.y;
            }

            if (center.y > limitRect.bottom) {
                moveDistanceY = limitRect.bottom - center.y;
            }

            stampMatrix.postTranslate(moveDistanceX, moveDistanceY);
            center.offset(moveDistanceX, moveDistanceY);
        }

        updateDrawing();
        drawFocusRect(false);
    }

    /**
     * Screen-space drags are divided by the screen scale on each axis; for example, a 30-pixel
     * drag at a screen scale of 1.5 moves the stamp 20 canvas units. center is offset by the same
     * amount so that rects and rotation pivots follow the stamp.
     */
    private void moveArea(PointF distance, boolean fromWheelOrAnother) {
        if (stampImageView != null) {
            float[] values = new float[9];
            screenScaleMatrix.getValues(values);
            float moveDist_x = distance.x;
            float moveDist_y = distance.y;
            if (!fromWheelOrAnother) {
                moveDist_x /= values[Matrix.MSCALE_X];
                moveDist_y /= values[Matrix.MSCALE_Y];
            }

            stampMatrix.postTranslate(moveDist_x, moveDist_y);
            center.offset(moveDist_x, moveDist_y);
        }
    }

    /**
     * Angle in degrees of the vector from p1 to p2, computed with atan2 and fed into incremental
     * rotation.
     */
    public void rotate(Point p1, Point p2) {
        int dx = p2.x - p1.x;
        int dy = p2.y - p1.y;

        rotate((float) Math.toDegrees(Math.atan2(dy, dx)), false);
    }

    /**
     * Applies the change since prevRotateAngle. Normally the first call after a reset
     * (prevRotateAngle 0) only records the angle, so a drag starting at 30 degrees does not jump
     * the stamp by 30; a following call at 35 rotates it by 5. With skipCompensation,
     * prevRotateAngle is left at 0, so every call rotates by the full degree relative to the
     * current rotation.
     */
    public void rotate(float degree, boolean skipCompensation) {
        if (stampImageView == null)
            return;

        float deltaDegree = degree - prevRotateAngle;
        if (skipCompensation || prevRotateAngle != 0) {
            stampMatrix.postRotate(deltaDegree, center.x, center.y);
            absRotateAngle += deltaDegree;
            absRotateAngle = TickHelper.getNormalizedAngle(absRotateAngle);
            updateDrawing();
        } else {
            LOG.debug("prevAngle:0, currAngle:" + degree);
        }

        prevRotateAngle = skipCompensation ? 0 : degree;
    }

    public void rotateAbs(float degree) {
        rotateAbs(degree, true);
    }

    /**
     * Undoes the current rotation around center and then applies degree, so the matrix ends
     * exactly at degree. It stores the normalized angle, clears prevRotateAngle, and notifies the
     * listener when applyToListener is true.
     */
    public void rotateAbs(float degree, boolean applyToListener) {
        if (stampImageView == null)
            return;

        stampMatrix.postRotate(-absRotateAngle, center.x, center.y);
        stampMatrix.postRotate(degree, center.x, center.y);
        absRotateAngle = TickHelper.getNormalizedAngle(degree);
        prevRotateAngle = 0;

        updateDrawing();

        if (onRotateListener != null && applyToListener) {
            onRotateListener.onRotate(this, degree);
        }
    }

    public void zoom(float scaleLevel) {
        zoom(scaleLevel, scaleLevel, center.x, center.y);
    }

    public void zoom(float scaleLevelX, float scaleLevelY) {
        zoom(scaleLevelX, scaleLevelY, center.x, center.y);
    }

    /**
     * Scales the stamp in its unrotated frame around the given pivot, within the zoom limits.
     */
    public void zoom(float scaleLevelX, float scaleLevelY, float pivotX, float pivotY) {
        if (stampImageView == null)
            return;

        float[] levels = applyZoomLimit(scaleLevelX, scaleLevelY);
        scaleLevelX = levels[0];
        scaleLevelY = levels[1];

        // Rotating back to zero first makes the scale act along the stamp's own axes. For example,
        // at 45 degrees an X-only factor stretches the stamp's width rather than the screen's X
        // direction; the stamp is then rotated back.
        stampMatrix.postRotate(-absRotateAngle, center.x, center.y);
        stampMatrix.postScale(scaleLevelX, scaleLevelY, pivotX, pivotY);
        stampMatrix.postRotate(absRotateAngle, center.x, center.y);

        // zoomLevel keeps the product of the clamped factors, including negative ones that mirror
        // the stamp.
        zoomLevel.set(zoomLevel.x * scaleLevelX, zoomLevel.y * scaleLevelY);
        updateDrawing();
    }

    /**
     * Upper bound as a multiple of the initial zoom level; subclasses may override it.
     */
    protected float getStampMaxScaleLimit() {
        return 10;
    }

    /**
     * Clamps each factor so that the absolute zoom stays at most the maximum times the initial
     * zoom, keeping the sign of the request. For example, with initial 1, maximum 10 and
     * zoomLevel.x 8, a request of 2 would give 16, so the factor becomes 1.25. The minimum of 0.1
     * times the initial zoom applies only to uniform requests, and if clamping left the two axes
     * different, both take the smaller factor for a positive request or the larger one for a
     * negative request, which preserves the aspect ratio.
     */
    private float[] applyZoomLimit(float scaleLevelX, float scaleLevelY) {
        float initialZoomLevel = getInitialZoomLevel();
        float[] ret = new float[] { scaleLevelX, scaleLevelY };

        if (Math.abs(zoomLevel.x * scaleLevelX) > getStampMaxScaleLimit() * initialZoomLevel) {
            ret[0] = Math.abs(getStampMaxScaleLimit() * initialZoomLevel / zoomLevel.x) * Math.signum(scaleLevelX);
        }
        if (Math.abs(zoomLevel.y * scaleLevelY) > getStampMaxScaleLimit() * initialZoomLevel) {
            ret[1] = Math.abs(getStampMaxScaleLimit() * initialZoomLevel / zoomLevel.y) * Math.signum(scaleLevelY);
        }

        if (scaleLevelX == scaleLevelY) {
            if (Math.abs(zoomLevel.x * scaleLevelX) < initialZoomLevel * STAMP_MIN_SCALE_LIMIT) {
                ret[0] = Math.abs(initialZoomLevel * STAMP_MIN_SCALE_LIMIT / zoomLevel.x) * Math.signum(scaleLevelX);
            }
            if (Math.abs(zoomLevel.y * scaleLevelY) < initialZoomLevel * STAMP_MIN_SCALE_LIMIT) {
                ret[1] = Math.abs(initialZoomLevel * STAMP_MIN_SCALE_LIMIT / zoomLevel.y) * Math.signum(scaleLevelY);
            }
            if (ret[0] != ret[1]) {
                if ((scaleLevelX + scaleLevelY) > 0) {
                    ret[0] = Math.min(ret[0], ret[1]);
                    ret[1] = Math.min(ret[0], ret[1]);
                } else {
                    ret[0] = Math.max(ret[0], ret[1]);
                    ret[1] = Math.max(ret[0], ret[1]);
                }
            }
        }
        return ret;
    }

    /**
     * Clears the previous-delta history so the next scale or rotate frame is judged without the
     * last gesture's deltas.
     */
    public void clearCompensation() {
        LOG.debug("clearCompensation");
        prevDeltaDistance = 0;
        prevDeltaAngle = 0;
    }

    /**
     * The delta is the first argument minus the second. It is judged by TickHelper.isNoise against
     * the previous delta with thresholds 0.5 and 2, and the finally block stores it whatever the
     * result, so the history advances by one frame on every call.
     */
    private boolean checkScalableAndUpdateDelta(float currDistance, float newDistance) {
        float curDeltaDistance = currDistance - newDistance;
        try {
            return !TickHelper.isNoise(curDeltaDistance, prevDeltaDistance, 0.5f, 2f);
        } finally {
            prevDeltaDistance = curDeltaDistance;
        }
    }

    /**
     * delta is the ratio of the new distance to the old one, for example 110/100 = 1.1. Growth of
     * more than 30 pixels in one frame, or disabled scale ticks, scales directly. Otherwise the
     * would-be zoom is checked against tickZoomLevel on both axes with 0.02. On a hit, the stamp
     * is zoomed exactly onto the tick and the ratio is banked in accumulatedTickScale; on a miss,
     * it scales normally. The return value tells the caller whether scaling snapped.
     */
    private boolean processScaling(float prevDistance, float currDistance) {
        boolean canTick = false;
        boolean canScale = checkScalableAndUpdateDelta(currDistance, prevDistance);
        float delta = currDistance / prevDistance;
        // While ratios are banked, the tick test uses the banked product instead of this frame's
        // ratio.
        float validDelta = accumulatedTickScale != 1f ? accumulatedTickScale : delta;

        if (canScale) {
            if (currDistance - prevDistance > 30 || !useScaleTick) {
                runScaling(delta);
            } else {
                float modifiedScalingLevelX = Math.abs(zoomLevel.x * validDelta);
                float modifiedScalingLevelY = Math.abs(zoomLevel.y * validDelta);

                boolean xDiff = TickHelper.checkZoomTick(tickZoomLevel.x, modifiedScalingLevelX, 0.02f);
                boolean yDiff = TickHelper.checkZoomTick(tickZoomLevel.y, modifiedScalingLevelY, 0.02f);
                canTick = xDiff && yDiff;
                if (canTick) {
                    float modifyScaleX = Math.abs(tickZoomLevel.x / zoomLevel.x);
                    float modifyScaleY = Math.abs(tickZoomLevel.y / zoomLevel.y);
                    zoom(modifyScaleX, modifyScaleY);

                    accumulatedTickScale *= delta;
                } else {
                    runScaling(delta);
                }
            }
        }

        return canTick;
    }

    /**
     * Example: a banked 1.01 with a new ratio of 1.02 becomes a single zoom of about 1.0302, and
     * the bank returns to 1.
     */
    private void runScaling(float deltaScaling) {
        if (accumulatedTickScale != 1f) {
            deltaScaling *= accumulatedTickScale;
            accumulatedTickScale = 1f;
        }

        zoom(deltaScaling);
    }

    /**
     * Same bookkeeping as the scale check, but on angle deltas with thresholds 0.05 and 0.5, using
     * prevDeltaAngle.
     */
    private boolean checkRotatalbeAndUpdateDelta(float currAngle, float prevAngle) {
        float curDeltaAngle = currAngle - prevAngle;
        try {
            return !TickHelper.isNoise(curDeltaAngle, prevDeltaAngle, 0.05f, 0.5f);
        } finally {
            prevDeltaAngle = curDeltaAngle;
        }
    }

    public void setEnableRotate(boolean enable) {
        isEnableRotate = enable;
    }

    public void setUseTick(boolean useScale, boolean useRotate) {
        useScaleTick = useScale;
        useRotateTick = useRotate;
    }

    /**
     * These flags are read only for beauty-face stamps; other types take their handler flags from
     * preferences.
     */
    public void setUseHandlers(boolean useLeft, boolean useBottom, boolean useDiagonal) {
        useLeftHandler = useLeft;
        useBottomHandler = useBottom;
        useDiagonalHandler = useDiagonal;
    }

    public void setDrawDashRect(boolean draw) {
        focusImageView.drawDashRect(draw);
    }

    public void setDrawable(Drawable drawable) {
        stampImageView.setImageDrawable(drawable);
    }

    /**
     * Takes the finger's angle around the scaled center and subtracts the handler's resting angle
     * from TouchHelper, which depends on the focus rect, mirroring and handler position. The
     * result is the stamp angle that puts the handler under the finger; for example, a resting
     * angle of -45 with the finger at 0 gives 45.
     */
    private boolean processRotation(boolean canTick, Point currPoint, Point centerPoint, StampTransformHandler.RotateHandlerType rotateHandlerPosition) {
        int dx = currPoint.x - centerPoint.x;
        int dy = currPoint.y - centerPoint.y;

        float currAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
        defaultRightTopAngle = TouchHelper.calcDefaultRightTopAngle(centerPoint.x, centerPoint.y, getFocusRect(true), zoomLevel.x < 0, zoomLevel.y < 0,
                rotateHandlerPosition);
        float newAngle = -(defaultRightTopAngle - currAngle);

        return processRotationWithTick(canTick, newAngle);
    }

    /**
     * prevRotateAngle is first set to the current rotation, so deltas are measured from where the
     * stamp is now. With rotation ticks, when scaling did not snap and the angle is within 3
     * degrees of a tick, the stamp turns onto it with TickHelper's correction unless it already
     * sits on a multiple of 90. Otherwise it estimates the resulting angle and rotates absolutely
     * only when that angle is at least 1.3 degrees from a 90-degree tick, which holds the stamp on
     * the tick until the finger moves further. The method returns whether the angle was near a
     * tick.
     */
    private boolean processRotationWithTick(boolean canTickScale, float currAngle) {
        boolean isRotateFromNearestTick = false;
        prevRotateAngle = absRotateAngle;

        boolean isRotatable = checkRotatalbeAndUpdateDelta(currAngle, prevRotateAngle);
        if (isRotatable) {
            if (useRotateTick) {
                float deltaDegree = currAngle - prevRotateAngle;

                float normalizedAngle = TickHelper.getNormalizedAngle(currAngle);
                isRotateFromNearestTick = TickHelper.checkRotationTick(normalizedAngle, 3f);

                if (!canTickScale && isRotateFromNearestTick) {
                    if (absRotateAngle % 90f != 0) {
                        float modifyAngle = TickHelper.getDeltaAngle(normalizedAngle, 3f);
                        stampMatrix.postRotate(deltaDegree + modifyAngle, center.x, center.y);
                        absRotateAngle += deltaDegree + modifyAngle;
                        absRotateAngle = TickHelper.getNormalizedAngle(absRotateAngle);

                        updateDrawing();
                    }
                } else {
                    float absRotatedAngle = TickHelper.getEstimatedAbsRotatedAngle(absRotateAngle, currAngle, prevRotateAngle);
                    float distFrom90Tick = TickHelper.measureDistanceFrom90Tick(absRotatedAngle);
                    if (distFrom90Tick >= 1.3f) {
                        rotateAbs(currAngle);
                    }
                    prevRotateAngle = currAngle;
                }
            } else {
                isRotateFromNearestTick = false;
                rotateAbs(currAngle);
                prevRotateAngle = currAngle;
            }
        }

        return isRotateFromNearestTick;
    }

    /**
     * Rebuilds the rotate handler's current screen position: its unrotated point on the scaled
     * rect, mirrored for negative zoom, then rotated by absRotateAngle around the scaled center.
     * Subtracting the drag gives the new handler point, and the ratio of the two distances from
     * the center drives scaling; for example, 100 growing to 120 gives 1.2, still eligible for
     * ticks because the change is under 30. Rotation follows when enabled, and the focus rect
     * shows ticks while on one.
     */
    public void scaleAndRotate(Point currPoint, float distanceX, float distanceY, StampTransformHandler.RotateHandlerType rotateHandlerPosition) {
        Point center = getScaledCenter();
        float[] centerF = { center.x, center.y };
        RectF rect = getScaledRect();
        PointF rightTopPointF = StampTransformHandler.getRotateHandlerPoint(rect, StampTransformHandler.getRotateHandlerType(this));
        float[] rightTopF = { rightTopPointF.x, rightTopPointF.y };

        Matrix m = new Matrix();
        if (zoomLevel.x < 0) {
            m.postScale(-1, 1, centerF[0], centerF[1]);
        }
        if (zoomLevel.y < 0) {
            m.postScale(1, -1, centerF[0], centerF[1]);
        }
        m.postRotate(absRotateAngle, centerF[0], centerF[1]);

        m.mapPoints(rightTopF);

        float[] newPoint = { rightTopF[0] - distanceX, rightTopF[1] - distanceY };

        float prevDistance = spacing(centerF, rightTopF);
        float currDistance = spacing(centerF, newPoint);

        boolean canTickScale = processScaling(prevDistance, currDistance);

        if (isEnableRotate) {
            processRotation(canTickScale, currPoint, center, rotateHandlerPosition);
        }
        drawFocusRect(isEnabledTick());
    }

    /**
     * Runs only for stamps that allow diagonal handling; pts holds two pointers as x0, y0, x1, y1.
     * The first call stores the offset between the finger angle and the stamp angle and does
     * nothing else. Later calls scale by the distance ratio and rotate to the finger angle minus
     * that offset; for example, fingers at 30 with the stamp at 10 store 20, and fingers turned to
     * 50 give 30. onRotateEnd clears the offset.
     */
    public void scaleAndRotateForMultiTouch(float prevDistance, float currDistance, float[] pts) {
        if (useDiagonalHandler()) {
            float dx = pts[2] - pts[0];
            float dy = pts[3] - pts[1];
            float currAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
            if (firstMultiTouchAngle == 0) {
                firstMultiTouchAngle = currAngle - absRotateAngle;
            } else {
                boolean canTickScale = processScaling(prevDistance, currDistance);
                processRotationWithTick(canTickScale, currAngle - firstMultiTouchAngle);
                drawFocusRect(isEnabledTick());
            }
        }
    }

    /**
     * True when the angle is a multiple of 90, or when the zoom magnitude equals the tick zoom on
     * both axes; the focus view draws its tick marks only then.
     */
    private boolean isEnabledTick() {
        return absRotateAngle % 90f == 0 || (Math.abs(tickZoomLevel.x) == Math.abs(zoomLevel.x) && Math.abs(tickZoomLevel.y) == Math
                .abs(zoomLevel.y));
    }

    public void horizontalTransform(float newTouchX, float newTouchY) {
        if (stampImageView == null)
            return;
        StampOneWayTransformer.oneWayTransform(this, StampTransformHandler.OneFingerTransformType.HORIZONTAL_TRANSFORM, newTouchX, newTouchY);
    }

    public void verticalTransform(float newTouchX, float newTouchY) {
        if (stampImageView == null)
            return;
        // Coordinates are negated, so StampOneWayTransformer sees vertical drags with the opposite
        // sign from horizontal ones.
        StampOneWayTransformer.oneWayTransform(this, StampTransformHandler.OneFingerTransformType.VERTICAL_TRANSFORM, -newTouchX, -newTouchY);
    }

    public float getOneWayPrevTransCoord(boolean isHorizontal) {
        return isHorizontal ? prevHorizontalTransCoordX : prevVerticalTransCoordY;
    }

    /**
     * Stores the component that StampOneWayTransformer extracts for the given direction.
     */
    public void setOneWayPrevTransCoord(boolean isHorizontal, float[] scaledCoord) {
        float oneWayCoord = StampOneWayTransformer.getOneWayCoord(isHorizontal, scaledCoord);

        if (isHorizontal) {
            prevHorizontalTransCoordX = oneWayCoord;
        } else {
            prevVerticalTransCoordY = oneWayCoord;
        }
    }

    public void resetOneWayPrevTransCoord() {
        prevHorizontalTransCoordX = 0;
        prevVerticalTransCoordY = 0;
    }

    /**
     * Copies the matrix's values into screenScaleMatrix, so later changes to the argument do not
     * affect the stamp, then redraws the stamp and the focus rect.
     */
    public void applyScale(Matrix matrix) {
        screenScaleMatrix.set(matrix);
        updateDrawing();
        drawFocusRect(false);
    }

    public void resetScale() {
        screenScaleMatrix.reset();
        updateDrawing();
        drawFocusRect(false);
    }

    /**
     * The view shows stampMatrix followed by screenScaleMatrix, so the stamp is placed in canvas
     * space and then projected onto the screen. Working on a copy keeps stampMatrix in canvas
     * space. Handlers follow the stamp only while it has focus.
     */
    public void updateDrawing() {
        if (stampImageView != null) {
            Matrix matrix = new Matrix(stampMatrix);
            matrix.postConcat(screenScaleMatrix);

            stampImageView.setImageMatrix(matrix);
            stampImageView.invalidate();

            // 핸들러 위치 업데이트
            if (hasFocus && focusImageView != null) {
                stampHandler.updateHandlerPosition(this);
            }
        }
    }

    /**
     * Returns a copy, so callers cannot change the stamp's transform through it.
     */
    public Matrix getStampMatrix() {
        return new Matrix(stampMatrix);
    }

    /**
     * Restores a saved placement: moves center to the saved center in canvas units, zooms each
     * axis by the saved-to-current ratio (for example, current 2 and saved 3 give 1.5), then
     * rotates absolutely to the saved degree and notifies the listener. The zoom still passes
     * through applyZoomLimit.
     */
    public void translate(StampSaveInstance info) {
        if (info != null) {
            move(new PointF(info.centerX - center.x, info.centerY - center.y), true);
            zoom(1 / (zoomLevel.x / info.zoomLevelX), 1 / (zoomLevel.y / info.zoomLevelY));
            rotateAbs(info.degree);
        }
    }

    /**
     * Uses the stamp's own rect unless either dimension is smaller than the limited rect from
     * FocusRectCalculator, in which case the limited rect is returned, so a very small stamp still
     * gets a minimum-size area for focus and hit tests. Absolute values are compared because
     * mirrored zoom yields negative widths or heights.
     */
    public RectF getFocusRect(boolean applyScale) {
        RectF rect = applyScale ? getScaledRect() : getRect();
        RectF limitRect = applyScale ? getScaledLimitedRect() : getLimitedRect();

        float w = Math.abs(rect.width());
        float h = Math.abs(rect.height());
        float limitW = Math.abs(limitRect.width());
        float limitH = Math.abs(limitRect.height());

        return w >= limitW && h >= limitH ? rect : limitRect;
    }

    public RectF getFocusRectWithOutBorder(boolean applyScale) {
        return getFocusRect(applyScale);
    }

    /**
     * Unrotated rect in canvas coordinates, built from center, image size and zoom level;
     * getScaledRect also maps it through the screen-scale matrix.
     */
    public RectF getRect() {
        return FocusRectCalculator.getRect(center, new Size(imageWidth, imageHeight), zoomLevel);
    }

    public float getCenterX() {
        return center.x;
    }

    public float getCenterY() {
        return center.y;
    }

    public float getAngle() {
        return absRotateAngle;
    }

    public RectF getScaledRect() {
        return FocusRectCalculator.getScaledRect(center, new Size(imageWidth, imageHeight), zoomLevel, screenScaleMatrix);
    }

    protected RectF getLimitedRect() {
        return FocusRectCalculator.getLimitedRect(parentLayout.getContext(), center, new Size(imageWidth, imageHeight), zoomLevel, screenScaleMatrix);
    }

    public RectF getScaledLimitedRect() {
        return FocusRectCalculator.getScaledLimitedRect(parentLayout.getContext(), center, new Size(imageWidth, imageHeight), zoomLevel, screenScaleMatrix);
    }

    /**
     * The focus view shares the animation only while this stamp has focus.
     */
    public void setAnimation(Animation animation) {
        if (stampImageView != null) {
            stampImageView.startAnimation(animation);
            
            if (hasFocus && focusImageView != null) {
                focusImageView.startAnimation(animation);
            }
        }
    }

    public void clearAnimation() {
        if (stampImageView != null) {
            stampImageView.clearAnimation();
        }

        if (focusImageView != null) {
            focusImageView.clearAnimation();
        }
    }

    /**
     * Draws with the view's current image matrix, which already includes the screen scale; save
     * and restore keep the canvas transform unchanged for later drawing.
     */
    public void drawStamp(Canvas canvas) {
        if (stampImageView != null) {
            Drawable drawable = stampImageView.getDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.concat(stampImageView.getImageMatrix());
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * Copies the view's image matrix and adapts it through calcMatrix, then replaces the canvas
     * matrix with setMatrix instead of concatenating. The bitmap is drawn with anti-aliasing and
     * filtering only when it exists and is not recycled, and restoreToCount returns the canvas to
     * its earlier state.
     */
    public void drawStamp(Canvas canvas, float cameraScale, float transX, float transY, int displayOrientation, int exifOrientation, boolean flip) {
        if (stampImageView == null) {
            return;
        }

        int saveCount = canvas.save();

        Matrix m = new Matrix(stampImageView.getImageMatrix());

        calcMatrix(canvas, cameraScale, transX, transY, displayOrientation, exifOrientation, flip, m);

        canvas.setMatrix(m);
        Drawable drawable = stampImageView.getDrawable();
        Bitmap bitmap = null;
        if (drawable != null && drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setFilterBitmap(true);
                canvas.drawBitmap(bitmap, 0, 0, p);
            }
        }
        canvas.restoreToCount(saveCount);
    }

    /**
     * Appends a translation, a scale about the origin, and a rotation by display minus EXIF
     * orientation around the point at half the shorter side. For 90 or 180 degrees it then shifts
     * by the difference between the sides; for example, a 1080x1920 canvas gives a pivot of 540.5
     * and a shift of 840, so 90 degrees adds (840, 0). With flip, it mirrors around the canvas
     * center, vertically when the rotation is 90 and EXIF is nonzero, and horizontally otherwise.
     */
    public static void calcMatrix(Canvas canvas, float cameraScale, float transX, float transY, int displayOrientation, int exifOrientation, boolean flip, Matrix m) {
        float smaller = Math.min(canvas.getWidth(), canvas.getHeight());
        float cX = 0.5f * smaller + 0.5f;
        // 스케일링은 left, top 기준
        m.postTranslate(transX, transY);
        m.postScale(cameraScale, cameraScale);
        int rotation = (displayOrientation - exifOrientation) % 360;
        m.postRotate(rotation, cX, cX); // 회전축은 중심 좌표 사용

        float differ = Math.max(canvas.getWidth(), canvas.getHeight()) - smaller;
        if (rotation == 90) {
            m.postTranslate(differ, 0);
        } else if (rotation == 180) {
            m.postTranslate(0, differ);
        }
        if (flip) {
            if (rotation == 90 && exifOrientation != 0) {
                m.postScale(1, -1, canvas.getWidth() * 0.5f + 0.5f, canvas.getHeight() * 0.5f + 0.5f);
            } else {
                m.postScale(-1, 1, canvas.getWidth() * 0.5f + 0.5f, canvas.getHeight() * 0.5f + 0.5f);
            }
        }
    }

    /**
     * Image size times zoom, truncated to int; the result is negative on a mirrored axis.
     */
    public int getEffectiveWidth() {
        return (int) (imageWidth * zoomLevel.x);
    }

    public int getEffectiveHeight() {
        return (int) (imageHeight * zoomLevel.y);
    }

    public int getParentWidth() {
        return parentLayout.getWidth();
    }

    public int getParentHeight() {
        return parentLayout.getHeight();
    }

    private ResourceType getResourceType() {
        return ResourceType.STAMP;
    }

    /**
     * Fetches the unedited image at originalImgUrl. Downloadable stamps try the memory cache and
     * then the file cache, adding a file hit to the memory cache; other stamps use MyStampHelper.
     * When nothing is found, it falls back to the bitmap tagged on the view, which is null after
     * destroy.
     */
    public SafeBitmap getOriginalStampBitmap() {
        SafeBitmap originalBitmap;

        if (stampItem.isDownloadableItem) {
            BeanContainer container = BeanContainerImpl.instance();
            ImageMemoryCacherImpl imageMemoryCacher = (ImageMemoryCacherImpl) container.getBean("bigImageMemoryCacher", MemoryCacheHandler.class);
            originalBitmap = imageMemoryCacher.getSafeBitmapFromCache(originalImgUrl);

            if (originalBitmap != null) {
                return originalBitmap;
            }

            ImageFileCacher fileCacher = getResourceType().getImageFileCacher(stampItem.getDownloadType());
            originalBitmap = fileCacher.getNotNullSafeBitmapFromCache(originalImgUrl, null, null);
            if (originalBitmap.getBitmap() != null) {
                imageMemoryCacher.addSafeBitmapToCache(originalImgUrl, originalBitmap);
                return originalBitmap;
            }
        } else {
            originalBitmap = MyStampHelper.getMyStampBitmap(originalImgUrl, false);
            if (originalBitmap != null) {
                return originalBitmap;
            }
        }
        originalBitmap = getStampBitmap();

        return originalBitmap;
    }

    public SafeBitmap getStampBitmap() {
        return stampImageView == null ? null : (SafeBitmap) stampImageView.getTag(R.id.safe_bitmap_tag);
    }

    public float getStampItemScale() {
        return stampItem.getEffectiveScale();
    }

    public PictureSize getStampItemImageSize() {
        return new PictureSize(stampItem.getEffectiveWidth(), stampItem.getEffectiveHeight());
    }

    public void setTextStampBitmap(SafeBitmap safeBitmap, boolean textChanged) {
        setStampBitmap(safeBitmap, stampItem.getEffectiveScale(), textChanged);
    }

    public void setStampBitmap(SafeBitmap safeBitmap) {
        setStampBitmap(safeBitmap, stampItem.getEffectiveScale(), false);
    }

    /**
     * A null bitmap clears the view. Otherwise the bitmap is shown, added to the shared memory
     * cache under its uri, and this call's reference is released; the stamp's form is then updated
     * from the bitmap's uri, size and scale.
     */
    public void setStampBitmap(SafeBitmap safeBitmap, float scale, boolean textChanged) {
        if (safeBitmap == null) {
            ImageCacheHelper.releaseBitmapInImageView(stampImageView);

        } else {
            BeanContainer container = BeanContainerImpl.instance();
            ImageMemoryCacherImpl imageMemoryCacher = container.getBean("bigImageMemoryCacher", ImageMemoryCacherImpl.class);
            ImageCacheHelper.setSafeBtimapInImageView(safeBitmap, stampImageView);
            imageMemoryCacher.addSafeBitmapToCache(safeBitmap.uri, safeBitmap);
            safeBitmap.release();

            updateStampForm(safeBitmap.uri, safeBitmap.getWidth(), safeBitmap.getHeight(), scale, textChanged);
        }
    }

    public void updateStampForm(String imageUri, int imageWidth, int imageHeight, float scale, boolean textChanged) {
        updateStampForm(imageUri, imageWidth, imageHeight, scale, textChanged, false);
    }

    public void updateStampFormForUndo(String imageUri, int imageWidth, int imageHeight, float scale) {
        updateStampForm(imageUri, imageWidth, imageHeight, scale, true, true);
    }

    /**
     * Acts only when textChanged is true and the uri, size or scale differs from the item. The
     * zoom is rescaled by new over old scale before setNewStampItem overwrites the item; for
     * example, zoom 1.2 with the scale going from 0.5 to 1.0 gives 2.4. stampMatrix is then
     * rebuilt from scratch in the same order as in the Builder, keeping center and angle. The undo
     * path skips the redraw.
     */
    private void updateStampForm(String imageUri, int imageWidth, int imageHeight, float scale, boolean textChanged, boolean forUndo) {
        if (textChanged) {
            if (!stampItem.imageUri.equals(imageUri)
                    || stampItem.getEffectiveWidth() != imageWidth
                    || stampItem.getEffectiveHeight() != imageHeight
                    || stampItem.getEffectiveScale() != scale) {
                this.imageWidth = imageWidth;
                this.imageHeight = imageHeight;

                zoomLevel.set(zoomLevel.x * (scale / this.stampItem.getEffectiveScale()), zoomLevel.y * (scale / this.stampItem.getEffectiveScale()));
                stampMatrix.reset();
                stampMatrix.postScale(zoomLevel.x, zoomLevel.y);
                // Subtracting half the scaled size, plus 0.5, puts the image center on center; for
                // example, width 200 at zoom 1.5 with center.x 500 gives 349.5.
                stampMatrix.postTranslate(center.x - (0.5f * this.imageWidth * zoomLevel.x + 0.5f), center.y - (0.5f * this.imageHeight * zoomLevel.y + 0.5f));
                stampMatrix.postRotate(absRotateAngle, center.x, center.y);

                setNewStampItem(imageUri, scale, imageWidth, imageHeight);

                if (!forUndo) {
                    updateDrawing();
                }
            }
        }
    }

    protected void updateStampForm(int width, int height, float scale) {
        updateStampForm(stampItem.imageUri, width, height, scale, true, false);
    }

    /**
     * Top-left corner of the unrotated scaled image, using the same formula as the matrix
     * translation.
     */
    public PointF getTranslate() {
        PointF pt = new PointF();
        pt.x = center.x - (0.5f * imageWidth * zoomLevel.x + 0.5f);
        pt.y = center.y - (0.5f * imageHeight * zoomLevel.y + 0.5f);

        return pt;
    }

    /**
     * Sets both imgUrl and originalImgUrl, so any earlier edited image URL is replaced by the new
     * one.
     */
    public void setNewStampItem(String imageUri, float scale, int imageWidth, int imageHeight) {
        imgUrl = imageUri;
        originalImgUrl = imageUri;
        stampItem.imageUri = imageUri;
        stampItem.setScale(scale);
        stampItem.setWidth(imageWidth);
        stampItem.setHeight(imageHeight);
    }

    public DetailProperties getImageProperties() {
        return decoImageProperties;
    }

    public void setImageProperties(DetailProperties properties) {
        decoImageProperties = properties;
    }

    public void setTextInfo(TextInfo textInfo) {
        this.textInfo = textInfo;
    }

    public void setTextInfoType(TextColorCtrl.ColorPickerType type) {
        textInfo.type = type;
    }

    public float getPrevRotateAngle() {
        return prevRotateAngle;
    }

    /**
     * Clears both rotation baselines so the next gesture starts fresh.
     */
    public void onRotateEnd() {
        prevRotateAngle = 0;
        firstMultiTouchAngle = 0;
    }

    /**
     * Called from rotateAbs when applyToListener is true, with the requested degree rather than
     * the normalized one.
     */
    public interface OnRotateListener {
        public void onRotate(StampObject stamp, float degree);
    }

    public boolean isFocusableOnFindRemainedStamp() {
        return isVisible;
    }

    private OnRotateListener onRotateListener;

    public void setOnRotateListener(OnRotateListener listener) {
        onRotateListener = listener;
    }

    /**
     * Registered for the stamp view in the constructor when the item is downloadable; a failed
     * load returns at once.
     */
    private class StampBigImageDownloadListener implements ImageDownloaderSimpleListener.OnLoadCompletedListener {
        private boolean runAnimation;

        @Override
        public void onPreReserved(boolean isLoadedImageFile) {
        }

        @Override
        public void onLoadCompleted(boolean isSuccess, SafeBitmap safeBitmap) {
            if (!isSuccess) {
                return;
            }

            if (runAnimation) {
            }
        }

        @Override
        public void onBeginOfTask() {
        }
    }

    /**
     * Carries saved state from a StampSaveInstance together with the parent, handler and position;
     * build creates the StampObject and finishes its setup.
     */
    public static class Builder {
        private float savedRotateAngle = 0;
        private Stamp savedStampItem;
        private DetailProperties savedDecoImageProperties;
        private String savedImgUrl;
        private PointF savedZoomLevel;
        private float savedScreenScale;
        private EditType savedType;
        public TextInfo savedtextInfo;
        private PointF tickZoomLevel;
        private ViewGroup parentLayout;
        private StampTransformHandler.StampHandler stampHandler;
        private Matrix scaleMatrix;
        private Point coord;
        public boolean savedIsManualEditStamp = false;

        public long savedGeneratedTime = 0;

        public Builder(StampSaveInstance savedStampInfo, ViewGroup parentLayout, StampTransformHandler.StampHandler stampHandler, Point coord) {
            this.savedStampItem = savedStampInfo.stampItem;
            this.savedIsManualEditStamp = savedStampInfo.isManualEditStamp;

            this.savedDecoImageProperties = new DetailProperties(savedStampInfo.detailProperties);
            this.savedImgUrl = savedStampInfo.imageUri;
            this.savedZoomLevel = new PointF(savedStampInfo.zoomLevelX, savedStampInfo.zoomLevelY);

            this.savedScreenScale = savedStampInfo.screenScale;
            this.savedRotateAngle = savedStampInfo.degree;
            this.savedType = savedStampInfo.type;
            this.savedtextInfo = new TextInfo(savedStampInfo.textInfo);

            float tickZoomLevelX = savedStampInfo.tickZoomLevelX;
            float tickZoomLevelY = savedStampInfo.tickZoomLevelY;

            // A saved tick zoom is kept only when both components are nonzero; otherwise build
            // falls back to the computed zoom level.
            if (tickZoomLevelX != 0 && tickZoomLevelY != 0) {
                tickZoomLevel = new PointF(tickZoomLevelX, tickZoomLevelY);
            }

            this.parentLayout = parentLayout;
            this.stampHandler = stampHandler;
            this.coord = coord;
        }

        public Builder setGeneratedTime(long generatedTime) {
            savedGeneratedTime = generatedTime;
            return this;
        }

        /**
         * Must be called before build, which copies and inverts this matrix.
         */
        public Builder screenScaleMatrix(Matrix scaleMatrix) {
            this.scaleMatrix = scaleMatrix;
            return this;
        }

        /**
         * A generation time is assigned when none was given, then the object is constructed, which
         * adds its view to the parent. The zoom starts from the initial zoom; with
         * useScreenSizeRatio it is rescaled by saved over current screen scale, so an initial 1
         * with a saved scale of 2 and a current scale of 1 becomes 2.
         */
        public StampObject build(boolean useCache, boolean runAnimation, boolean useScreenSizeRatio) {
            if(savedGeneratedTime == 0) {
                savedGeneratedTime = SystemClock.elapsedRealtime();
            }

            StampObject stampObj = constructStampObject(this);

            stampObj.absRotateAngle = savedRotateAngle;
            stampObj.screenScaleMatrix.set(scaleMatrix);

            float computedStampScaleX = stampObj.zoomLevel.x;
            float computedStampScaleY = stampObj.zoomLevel.y;

            if (useScreenSizeRatio) {
                float currentScreenScale = stampObj.getScreenScale();
                computedStampScaleX = computedStampScaleX / currentScreenScale * savedScreenScale;
                computedStampScaleY = computedStampScaleY / currentScreenScale * savedScreenScale;
            }

            // A saved zoom of (0, 0) means none was stored and the computed value stays. Otherwise
            // the ratio of the saved zoom to the initial zoom is multiplied in; for example,
            // initial 0.5 and saved 1.5 give a ratio of 3, so without the screen ratio the zoom
            // becomes 1.5.
            if (!savedZoomLevel.equals(0, 0)) {
                savedZoomLevel = new PointF(savedZoomLevel.x / stampObj.zoomLevel.x, savedZoomLevel.y / stampObj.zoomLevel.y);
                computedStampScaleX *= savedZoomLevel.x;
                computedStampScaleY *= savedZoomLevel.y;
            }

            stampObj.zoomLevel.set(computedStampScaleX, computedStampScaleY);
            stampObj.tickZoomLevel.set(tickZoomLevel != null ? tickZoomLevel : stampObj.zoomLevel);

            // center is mapped through the inverse of the screen-scale matrix into the canvas
            // space that stampMatrix uses.
            Matrix invertedMatrix = new Matrix();
            scaleMatrix.invert(invertedMatrix);

            float[] pts = { stampObj.center.x, stampObj.center.y };
            invertedMatrix.mapPoints(pts);
            stampObj.center.set(pts[0], pts[1]);

            Matrix m = stampObj.stampMatrix;

            // 1. 스탬프 전체 매트릭스 = 각 줌 레벨만큼 스케일 조정.
            // 2. 중심 좌표를 기준으로 좌표 이동
            // 3. 회전 각도
            m.postScale(stampObj.zoomLevel.x, stampObj.zoomLevel.y);
            m.postTranslate(stampObj.center.x - (0.5f * stampObj.imageWidth * stampObj.zoomLevel.x + 0.5f),
                    stampObj.center.y - (0.5f * stampObj.imageHeight * stampObj.zoomLevel.y + 0.5f));
            m.postRotate(stampObj.absRotateAngle, stampObj.center.x, stampObj.center.y);

            stampObj.stampMatrix.set(m);

            // The matrix is applied before the URL is chosen and the image is loaded, so the view
            // already has its placement when the bitmap arrives.
            stampObj.updateDrawing();
            stampObj.isManualEditStamp = savedIsManualEditStamp;
            stampObj.originalImgUrl = savedStampItem.getImageUrl();
            // The saved edited URL is used only for a manually edited stamp with a non-blank saved
            // URL; otherwise imgUrl is the item's URL, which originalImgUrl always takes.
            setImgUrl(stampObj, savedIsManualEditStamp && !StringUtils.isBlank(savedImgUrl));
            stampObj.decoImageProperties = savedDecoImageProperties;
            // Loading comes after imgUrl and the detail properties are set, because startDownload
            // and setStampImageFromCache read them.
            loadBitmap(useCache, runAnimation, stampObj);

            stampObj.textInfo = savedtextInfo;
            stampObj.generatedTime = savedGeneratedTime;

            return stampObj;
        }

        /**
         * Factory hook so subclasses can build their own StampObject type from this Builder.
         */
        protected StampObject constructStampObject(Builder builder) {
            return new StampObject(this);
        }

        /**
         * Downloadable stamps that were not manually edited go through startDownload. Other stamps
         * load through MyStampHelper, except beauty-face stamps, which load nothing here.
         */
        private void loadBitmap(boolean useCache, boolean runAnimation, StampObject stampObj) {
            if (savedStampItem.isDownloadableItem && !savedIsManualEditStamp) {
                stampObj.startDownload(useCache, runAnimation);
            } else {
                if (savedType != EditType.BEAUTY_FACE) {
                    stampObj.loadMyStampBitmap();
                }
            }
        }

        private void setImgUrl(StampObject stampObj, boolean isManualEditStickerExist) {
            if (isManualEditStickerExist) {
                stampObj.imgUrl = savedImgUrl;
            } else {
                stampObj.imgUrl = savedStampItem.getImageUrl();
            }
        }
    }
}

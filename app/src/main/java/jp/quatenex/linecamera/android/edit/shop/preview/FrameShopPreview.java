/*
 * Shows a pull-down preview of a shop frame drawn over the user's filtered photo, or over the
 * frame's gradient background when no photo is loaded. The caller first calls initPreview, which
 * binds the container's views and listeners. Each openFramePreview then marks the load RUNNING and
 * asks FrameMaker to build the frame through a download listener taken from the bean container.
 * When the frame bitmap arrives, FrameBigImageDownloadListener hands it to a background task that
 * runs combineBitmap and puts the result in the image view before returning to IDLE. One
 * ValueAnimator animates the container height open and reversed shut, and a finished close
 * releases the bitmaps.
 */
package jp.quatenex.linecamera.android.edit.shop.preview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.CameraImageCacheHelper;
import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.helper.ErrorCodeHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.helper.ImageDownloaderListenerWithFileCache;
import jp.quatenex.common.android.utils.helper.ImageDownloaderSimpleListener;
import jp.quatenex.common.android.utils.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.RoundedGradientBgHelper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.widget.RecycledSafeImageView;
import jp.quatenex.linecamera.android.edit.frame.FrameMaker;
import jp.quatenex.linecamera.android.edit.model.ShopTabGroupStrategy;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameRenderingType;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;

@SuppressLint("ClickableViewAccessibility")
public class FrameShopPreview {

    private static final LogObject LOG = new LogObject("FrameShopPreview");

    /**
     * Both preview bounds come from the same height maximum, so the default preview is square
     * before aspect ratio or photo size adjusts it.
     */
    private static final int STATIC_WIDTH = FrameShopPreviewHelper.STATIC_PREVEIW_HEIGHT_MAX_DP;
    private static final int STATIC_HEIGHT = FrameShopPreviewHelper.STATIC_PREVEIW_HEIGHT_MAX_DP;
    /**
     * Upward flings report negative vertical velocity in pixels per second, so only an upward
     * fling faster than 300 px/s passes the check in onFling.
     */
    private static final int FLING_EVENT_MIN_VELOCITY = -300;

    private Activity owner;
    /**
     * Guards every filtered-photo load: without a saved file, filteredImage stays null and the
     * preview falls back to the gradient background.
     */
    private boolean hasSavedFilteredPhotoFile;
    private ShopTabGroupStrategy strategy;
    private FrameMaker frameMaker;
    private AspectRatioType aspectRatioType;
    private EditMode editMode;

    private HandyAsyncTaskEx asyncLoadPreview;
    private RecycledSafeImageView dummyFrameView;
    private RecycledSafeImageView previewImageView;
    private SafeBitmap filteredImage;
    private SafeBitmap combinedImage;
    private GestureDetector gestureDetector;
    /**
     * Null before the first open; RUNNING from openFramePreview until the combine task finishes or
     * the frame download fails.
     */
    private FrameLoadState frameLoadState;
    private Frame frameSelected;
    private Size displaySize;
    private ValueAnimator valueAnimator;
    /**
     * Set by previewAnimation so that the animator's end listener releases bitmaps only after a
     * close, not after an open.
     */
    private boolean needToRelease;
    private View previewContainer;
    private View progressBar;
    private OnApplyFrameSelectedListener onApplyFrameSelectedListener;
    /**
     * Stays null until the first openFramePreview; previewInitialized uses it to tell whether any
     * preview has been opened.
     */
    private ListView listView;

    public interface OnApplyFrameSelectedListener {
        void apply(Frame frame);
    }

    /**
     * Tracks whether a frame preview is being built, so a second open is ignored while the first
     * one's combine task is still pending.
     */
    private enum FrameLoadState {
        IDLE,
        RUNNING;
        public static boolean isRunning(FrameLoadState frameLoadState) {
            return RUNNING.equals(frameLoadState);
        }
    }

    public FrameShopPreview(Activity owner, boolean hasSavedFilteredPhotoFile, ShopTabParam shopTabParam) {
        this.owner = owner;
        this.hasSavedFilteredPhotoFile = hasSavedFilteredPhotoFile;
        this.aspectRatioType = shopTabParam.getAspectRatioType();
        this.editMode = shopTabParam.editMode;
        // Static dimensions act as the fallback display size, in case setDisplayInfo fails and
        // keeps them.
        this.displaySize = new Size(STATIC_WIDTH, STATIC_HEIGHT);
        setDisplayInfo(owner);
        this.frameMaker = new FrameMaker();
        this.gestureDetector = new GestureDetector(this.owner, gestureListener);
        // Long press is turned off so that only scroll and fling gestures reach gestureListener.
        this.gestureDetector.setIsLongpressEnabled(false);

        loadPhotoIfNecessary();
        // Must follow setDisplayInfo-independent field setup; the animator has to exist before any
        // open or close call reaches previewAnimation.
        previewAnimationInit();
    }

    /**
     * Starts a background load of the filtered photo only when a saved file exists, the strategy
     * is DEFAULT, and no usable bitmap is already held. A load triggered before initPreview sees a
     * null strategy and is skipped.
     */
    private void loadPhotoIfNecessary() {
        if (hasSavedFilteredPhotoFile &&
                isFilterdPhotoShowMode() &&
                !isValidBitmap(filteredImage)) {
            loadFilteredImage();
        }
    }

    /**
     * Frames whose section meta is missing or shows an expiry warning are not previewed; instead
     * the preview is collapsed.
     */
    public void openFramePreview(Context previewContext, Frame selectedFrame, ListView listView, OnApplyFrameSelectedListener onApplyFrameSelectedListener) {
        if (!isValidFrameDownloadDate(selectedFrame)) {
            previewAnimation(false);
            return;
        }
        // While an earlier combine task is still unfinished the request is dropped. Before that
        // task is created, during the download, isLoadingPreview reports false and a new open is
        // accepted.
        if (!isLoadingPreview()) {
            frameLoadState = FrameLoadState.RUNNING;
            frameSelected = selectedFrame;
            this.onApplyFrameSelectedListener = onApplyFrameSelectedListener;
            this.listView = listView;
            loadPhotoIfNecessary();
            // Frame rendering is asynchronous; the result arrives later through
            // FrameBigImageDownloadListener.
            setFrameOnPreview(previewContext, frameSelected);
            previewAnimation(true);
            setProgressVisibility(View.VISIBLE);
        }
    }

    public void closeFramePreview() {
        previewAnimation(false);
    }

    /**
     * Fills displaySize with the screen size in pixels, using Display.getSize on API 13 and up and
     * the older getWidth and getHeight below it. On any exception the static defaults remain.
     */
    private void setDisplayInfo(Activity owner) {
        try {
            Display display = owner.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                this.displaySize.width = size.x;
                this.displaySize.height = size.y;
            } else {
                this.displaySize.width = display.getWidth();
                this.displaySize.height = display.getHeight();
            }
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    public void setOnApplyFrameSelected(OnApplyFrameSelectedListener onApplyFrameSelectedListener) {
        this.onApplyFrameSelectedListener = onApplyFrameSelectedListener;
    }

    /**
     * Must run before openFramePreview, because the progress bar, image views and container used
     * there are assigned here.
     */
    public void initPreview(ShopTabGroupStrategy strategy, FrameLayout previewContainer) {
        this.strategy = strategy;
        initViewContent(previewContainer, this.strategy);
    }

    private void initViewContent(FrameLayout previewContainer, ShopTabGroupStrategy strategy) {

        ImageButton closeBtn = (ImageButton) previewContainer.findViewById(R.id.btn_quit);
        // Skins the close button and gives the apply button a deep-copied background, so the style
        // change does not affect other views that share the drawable.
        ResType.IMAGE.apply(closeBtn, StyleGuide.SIMPLE_FG);

        View applyBtn = previewContainer.findViewById(R.id.btn_apply);
        ResType.BG.apply(applyBtn, Option.DEEPCOPY, StyleGuide.P1_01);

        this.progressBar = previewContainer.findViewById(R.id.frame_preview_progress);
        this.previewImageView = (RecycledSafeImageView) previewContainer.findViewById(R.id.frame_preview_image_view);
        this.dummyFrameView = (RecycledSafeImageView) previewContainer.findViewById(R.id.dummy_frame_image);
        this.previewContainer = previewContainer;

        closeBtn.setOnClickListener(clickListener);
        applyBtn.setOnClickListener(clickListener);
        // Both the container and the image view route touches to the gesture detector, so a fling
        // anywhere on the preview can close it.
        this.previewContainer.setOnTouchListener(touchListener);
        this.previewImageView.setOnTouchListener(touchListener);

        if (isFilterdPhotoShowMode()) {
            loadFilteredImage();
        }
    }

    /**
     * Only the DEFAULT strategy shows the user's photo under the frame; other strategies always
     * draw the frame over its gradient background.
     */
    private boolean isFilterdPhotoShowMode() {
        return (strategy == ShopTabGroupStrategy.DEFAULT);
    }

    /**
     * Runs when a close animation ends. It frees the filtered photo, the bitmaps held by both
     * image views, and the camera image memory cache.
     */
    public void release() {
        if (filteredImage != null) {
            filteredImage.release();
        }
        ImageCacheHelper.releaseBitmapInImageView(dummyFrameView);
        ImageCacheHelper.releaseBitmapInImageView(previewImageView);
        CameraImageCacheHelper.clearMemoryCache(false);
    }

    /**
     * Returns false when either the id or the selected frame is null; otherwise it compares the id
     * with the frame's name.
     */
    public boolean matchOnSelectedFrame(String elementId) {
        return (elementId != null && this.frameSelected != null)
            ? elementId.equals(this.frameSelected.getName()) : false;
    }

    public boolean matchOnSelectedFrame(long sectionId) {
        return (this.frameSelected != null) && this.frameSelected.getSectionId() == sectionId;
    }

    private boolean previewInitialized() {
        return listView != null;
    }

    /**
     * Opening requires a valid selected frame, while closing needs only an initialized preview.
     * The list is stretched to full height in both directions.
     */
    private void previewAnimation(boolean isOpenPreview) {
        if (previewInitialized() && (!isOpenPreview || isValidFrameDownloadDate(frameSelected))) {
            listView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            listView.requestLayout();
            needToRelease = !isOpenPreview;
            if (isOpenPreview) {
                // A start only from height 0 keeps a repeated open on an already expanded preview
                // from restarting the animation.
                if (previewContainer.getLayoutParams().height == 0) {
                    valueAnimator.start();
                }
            } else {
                // Reversing runs from the current height back to 0, so a close during an opening
                // animation collapses from wherever it is.
                valueAnimator.reverse();
            }
        }
    }

    /**
     * The animated value is written straight into the container's layout height. It runs from 0
     * (hidden) to STATIC_HEIGHT (fully shown).
     */
    private void previewAnimationInit() {
        valueAnimator = ValueAnimator.ofInt(0, STATIC_HEIGHT);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                previewContainer.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                previewContainer.requestLayout();
            }
        });
        valueAnimator.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(needToRelease) {
                    release();
                }
            }
        });
    }

    /**
     * Width is derived from the fixed height. For example, THREE_TO_FOUR with a height of 400
     * gives 400/4*3 = 300. NINE_TO_SIXTEEN follows the screen's proportions, so a 1080x1920
     * display with a height of 400 gives 400/1920*1080 = 225. Any other type, or null, keeps the
     * square default.
     */
    private Size getPreviewSizeOnAspectRatioType() {
        float width = STATIC_WIDTH;
        float height = STATIC_HEIGHT;

        if (AspectRatioType.ONE_TO_ONE.equals(aspectRatioType)) {
            // nothing to do
        } else if (AspectRatioType.THREE_TO_FOUR.equals(aspectRatioType)) {
            width = (height / 4) * 3;
        } else if (AspectRatioType.NINE_TO_SIXTEEN.equals(aspectRatioType)) {
            int displayWidth = displaySize.width;
            int displayHeight = displaySize.height;
            width = (height / displayHeight) * displayWidth;
        }
        return new Size((int) width, (int) height);
    }

    /**
     * Replaces any width or height below 1 with the static default, so later bitmap creation never
     * receives a zero or negative size.
     */
    private void validateBitmapSizeValue(Size size) {
        if (size.width < 1) size.width = STATIC_WIDTH;
        if (size.height < 1) size.height = STATIC_HEIGHT;
    }

    private boolean isLoadingPreview() {
        return FrameLoadState.isRunning(frameLoadState)
            && asyncLoadPreview != null
            && asyncLoadPreview.getStatus() != AsyncTask.Status.FINISHED;
    }

    /**
     * Picks the size at which the frame is requested and combined. The loaded photo's own
     * dimensions come first, then the aspect-ratio size, then the static square. The result always
     * passes through validateBitmapSizeValue.
     */
    public Size getEffectiveSize() {
        Size frameBitmapSize = new Size(STATIC_WIDTH, STATIC_HEIGHT);

        if (filteredImage != null) {
            Bitmap photoBmp = filteredImage.getBitmap();
            if (photoBmp != null) {
                frameBitmapSize.width = photoBmp.getWidth();
                frameBitmapSize.height = photoBmp.getHeight();
            }
        } else if (aspectRatioType != null) {
            Size size = getPreviewSizeOnAspectRatioType();
            frameBitmapSize.width = size.width;
            frameBitmapSize.height = size.height;
        }
        validateBitmapSizeValue(frameBitmapSize);

        return frameBitmapSize;
    }

    /**
     * Lists every frame and sticker URL needed at the effective size. It returns true only if each
     * URL is already cached as a file, and true for an empty list. A false result means a network
     * download is ahead, which is why the progress bar is shown then.
     */
    private boolean existFrameImagesInFileCacher(Frame selectedFrame) {
        Size sz = getEffectiveSize();
        FrameRenderingType frameRenderingType = selectedFrame.getRenderingType();
        List<String> downloadFrameUrlList =  frameRenderingType.getFrameUrlList(selectedFrame, sz.width, sz.height, false);
        downloadFrameUrlList.addAll(frameRenderingType.getStickerUrlList(selectedFrame, false));

        ImageFileCacher imageFileCacher = ResourceType.FRAME.getImageFileCacher(ResourceType.LocationType.REMOTE);
        boolean isFileExist = true;
        for (String url : downloadFrameUrlList) {
            if (!imageFileCacher.existsAsFile(url)) {
                isFileExist = false;
                break;
            }
        }
        return isFileExist;
    }

    private void setProgressVisibility(int progressVisibility) {
        progressBar.setVisibility(progressVisibility);
    }

    /**
     * The combine runs on a background thread while the result handling runs in onResult. The
     * frame source bitmap is released as soon as it has been drawn into the combined image.
     */
    private void makeCombinedPreviewImage(final SafeBitmap frameOrigImg) {
        asyncLoadPreview = new HandyAsyncTaskEx(
            new HandyAsyncCommandEx() {

                @Override
                public boolean executeExceptionSafely() throws Exception {
                    Bitmap photoBmp = null;

                    if (filteredImage != null) {
                        photoBmp = filteredImage.getBitmap();
                    }

                    // frameSelected is read when the task runs, not when it was created, so the
                    // frame name in the cache key matches the current selection.
                    String frameUrl = frameSelected.getImageUrl();
                    combinedImage = new SafeBitmap(combineBitmap(frameSelected, photoBmp, frameOrigImg.getBitmap()), "prev_" + frameUrl);
                    frameOrigImg.release();
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    if (result) {
                        ImageCacheHelper.setSafeBtimapInImageView(combinedImage, previewImageView);
                    } else {
                        // A failure reaches here when executeExceptionSafely throws, and the user
                        // sees a temporary-error toast with the error code suffix.
                        CustomToastHelper.showWarn(owner, R.string.exception_temporal_toast, ErrorCodeHelper.getErrorCodeSuffix(e));
                    }
                    if (combinedImage != null) {
                        combinedImage.release();
                    }
                    setProgressVisibility(View.GONE);
                    sendNClickEventLog("previewselect");
                    // Returning to IDLE here is what lets the next openFramePreview proceed.
                    frameLoadState = FrameLoadState.IDLE;
                }
            }
        );
        asyncLoadPreview.executeOnMultiThreaded();
    }

    /**
     * A null frame only resets the state to IDLE. Otherwise it turns on download error toasts for
     * the given context and attaches extraListener to the shared frame download listener for
     * dummyFrameView. It then asks FrameMaker to render the frame at the effective size into that
     * view.
     */
    private void setFrameOnPreview(Context previewContext, Frame selectedFrame) {
        if(selectedFrame == null) {
            frameLoadState = FrameLoadState.IDLE;
        } else {
            BeanContainer beanContainer = BeanContainerImpl.instance();
            OnDownloadExceptionListenerImpl exceptionListener = beanContainer.getBean(OnDownloadExceptionListenerImpl.class);
            exceptionListener.enableErrorToast(previewContext);

            ImageDownloaderListenerWithFileCache downloadListener = beanContainer.getBean("frameOrigImageDownloaderListener", ImageDownloaderListenerWithFileCache.class);
            downloadListener.setExtraListener(dummyFrameView, extraListener);

            Size sz = getEffectiveSize();
            frameMaker.makeOriginal(dummyFrameView, selectedFrame, sz.width, sz.height);
        }
    }

    /**
     * Treats a null wrapper, a null bitmap and a recycled bitmap alike as unusable.
     */
    private boolean isValidBitmap(SafeBitmap frameImg) {
        return frameImg != null && frameImg.getBitmap() != null && !frameImg.getBitmap().isRecycled();
    }

    /**
     * A BitmapDrawable returns its existing bitmap rather than a new one. Other drawables are
     * drawn into a new ARGB_8888 bitmap of the given size, and the method returns null when that
     * allocation runs out of memory.
     */
    public Bitmap drawableToBitmap(final Drawable drawable, final int width, final int height) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = null;
        try {
            bitmap = BitmapEx.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError e) {
            LOG.warn(e);
        }
        return bitmap;
    }

    /**
     * Receives the result of FrameMaker's frame download and drives the preview from download to
     * combine.
     */
    private class FrameBigImageDownloadListener implements ImageDownloaderSimpleListener.OnLoadCompletedListener {

        @Override
        public void onBeginOfTask() {
            // This check runs on the download path, so the progress bar change is posted to the
            // image view's UI thread instead of being made directly.
            final boolean existFile = existFrameImagesInFileCacher(frameSelected);

            if (!existFile) {
                previewImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public void onPreReserved(boolean preReserverResult) {

        }

        @Override
        public void onLoadCompleted(boolean result, SafeBitmap safeBitmap) {
            // dummyFrameView only serves as the download target. Its bitmap is freed whether the
            // load succeeds or fails, and on success the result continues through safeBitmap.
            ImageCacheHelper.releaseBitmapInImageView(dummyFrameView);

            if (!result) {
                frameLoadState = FrameLoadState.IDLE;
                previewImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        setProgressVisibility(View.GONE);
                    }
                });
            } else {
                makeCombinedPreviewImage(safeBitmap);
            }
        }
    }

    /**
     * Canvas size follows the same priority as getEffectiveSize: photo dimensions, then aspect
     * ratio, then the static square. Layers are drawn bottom to top: the gradient background only
     * when there is no photo, then the photo at the origin, then the frame scaled without
     * filtering to the full canvas.
     */
    private Bitmap combineBitmap(Frame frame, Bitmap photoBmp, Bitmap frameBmp) {
        int width = STATIC_WIDTH;
        int height = STATIC_HEIGHT;
        if (photoBmp != null) {
            width = photoBmp.getWidth();
            height = photoBmp.getHeight();
        } else if (aspectRatioType != null) {
            Size size = getPreviewSizeOnAspectRatioType();
            width = size.width;
            height = size.height;
        }
        Bitmap combinedBitmap = BitmapEx.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combinedBitmap);

        if (photoBmp == null && frameSelected != null) {
            Drawable bg = RoundedGradientBgHelper.getDrawable(frameSelected.getBackgroundColorStart(),
                    frameSelected.getBackgroundColorEnd(), 0);
            Bitmap bgBitmap = drawableToBitmap(bg, width, height);
            if (bgBitmap != null) {
                canvas.drawBitmap(bgBitmap, 0, 0, null);
                // The temporary background bitmap is recycled right after drawing, because the
                // canvas keeps its own pixels.
                bgBitmap.recycle();
            }
        }
        if (photoBmp != null)
            canvas.drawBitmap(photoBmp, 0, 0, null);

        if (frameBmp != null) {
            Bitmap frameBitmap = BitmapEx.createScaledBitmap(frameBmp, width,
                    height, false);
            canvas.drawBitmap(frameBitmap, 0, 0, null);
            // The scaled copy is recycled once drawn; the original frameBmp is left for the caller
            // to release.
            frameBitmap.recycle();
        }

        return combinedBitmap;
    }

    private void sendNClickEventLog(String param) {
        NStatHelper.sendEvent(editMode, getNClickAreaCode(), param, getNClickDocId());
    }

    /**
     * A frame counts as valid only when its section meta exists and does not call for an expiry
     * warning.
     */
    private boolean isValidFrameDownloadDate(Frame frame) {
        SectionMeta sectionMeta = frame.getSectionMeta();
        return sectionMeta != null && !sectionMeta.needToShowExpireWarnning();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Apply forwards the selected frame to the listener without closing the preview, while
            // quit collapses it. Each choice logs its own event.
            if (v.getId() == R.id.btn_apply) {
                notifyFrameApplyOnDeco();
                sendNClickEventLog("previewok");
            } else if (v.getId() == R.id.btn_quit) {
                closeFramePreview();
                sendNClickEventLog("previewcancel");
            }
        }
    };

    private void notifyFrameApplyOnDeco() {
        if (onApplyFrameSelectedListener != null && frameSelected != null)
            onApplyFrameSelectedListener.apply(frameSelected);
    }

    /**
     * Uses the selected frame's name as the document id, and an empty string when nothing is
     * selected.
     */
    private String getNClickDocId() {
        String nclickDocId = "";
        if (frameSelected != null)
            nclickDocId = frameSelected.name;
        return nclickDocId;
    }

    private String getNClickAreaCode() {
        return "cmr_frm";
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch, so taps and scrolls on the preview do not reach
            // the views beneath it.
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {

            // Scrolls are consumed without action; only a fling can close the preview.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {

            if (velocityY < FLING_EVENT_MIN_VELOCITY) {
                // The close goes through animationHandler instead of running inline, so the
                // preview is collapsed and logged on the handler's thread after gesture handling
                // returns.
                animationHandler.sendEmptyMessage(FLING_MSG_PREVIEW_CLOSE);
            }
            return true;
        }
    };

    private static final int FLING_MSG_PREVIEW_CLOSE = 1;
    /**
     * Bound to the looper of the thread that builds this object, which is where fling-triggered
     * closes are carried out.
     */
    private Handler animationHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == FLING_MSG_PREVIEW_CLOSE) {
                closeFramePreview();
                sendNClickEventLog("previewcancel");
            }
        }
    };

    /**
     * Loads the saved filtered photo off the main thread. On success it re-renders the selected
     * frame so that the preview is sized to and combined with the photo. If nothing is selected
     * yet, setFrameOnPreview just resets the state to IDLE.
     */
    private void loadFilteredImage() {
        if (hasSavedFilteredPhotoFile) {
            HandyAsyncTaskEx orig = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

                @Override
                public boolean executeExceptionSafely() throws Exception {
                    filteredImage = new FrameShopPreviewHelper().loadFilteredImageBitmapOnFile();
                    return isValidBitmap(filteredImage);
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    if (result) {
                        setFrameOnPreview(owner, frameSelected);
                    }
                }
            });

            orig.executeOnMultiThreaded();
        }
    }

    /**
     * A single listener instance is reused for every frame load; setFrameOnPreview reattaches it
     * each time.
     */
    private FrameBigImageDownloadListener extraListener = new FrameBigImageDownloadListener();
}

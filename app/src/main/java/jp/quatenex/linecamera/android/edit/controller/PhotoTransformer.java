/*
 * Drives the crop, rotate, flip and zoom stage of photo editing. A TransformImageView shows the
 * source bitmap under a matrix the user manipulates, a CropView holds the crop rectangle, and a
 * static ImageView (stagePhotoView) shows a rendered composite once an edit settles. Each gesture
 * or button follows the same cycle: cancel any queued capture, hide the stage photo and overlays,
 * and animate the matrix or crop rect. runCaptureTask then snapshots the matrix and crop rect and
 * queues a capture on a background HandlerThread, whose result is posted back to the main thread.
 * The flags isCropAnimation, isCropProcess, isTransformProcess and isReserveCaptureWait together
 * make isCropAnimation() refuse new flips and rotations. setFrameController and
 * setTransformController must be called before initPhotoViewMatrix or setCropMode, because both of
 * those use the two controllers.
 */
package jp.quatenex.linecamera.android.edit.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity.CombineMode;
import jp.quatenex.linecamera.android.common.attribute.EditCtrlHolder;
import jp.quatenex.linecamera.android.common.util.ELog;
import jp.quatenex.linecamera.android.common.widget.TransformImageView;
import jp.quatenex.linecamera.android.common.widget.TransformImageView.Mode;
import jp.quatenex.linecamera.android.common.widget.TransformImageView.OnTouchable;
import jp.quatenex.linecamera.android.common.widget.TransformImageView.OnTransformListener;
import jp.quatenex.linecamera.android.common.widget.crop.AutoScale;
import jp.quatenex.linecamera.android.common.widget.crop.CropRatio;
import jp.quatenex.linecamera.android.common.widget.crop.CropView;
import jp.quatenex.linecamera.android.common.widget.crop.CropView.OnCropChangeListener;
import jp.quatenex.linecamera.android.common.widget.crop.CropViewMatrixHelper;
import jp.quatenex.linecamera.android.common.widget.crop.CurtainView;
import jp.quatenex.linecamera.android.common.widget.crop.utils.CropUtils;
import jp.quatenex.linecamera.android.edit.filter.FilterHelper;
import jp.quatenex.linecamera.android.edit.frame.FrameCtrl;
import jp.quatenex.linecamera.android.edit.frame.FrameCtrlImpl;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.Size;

/**
 * 写真のマット、ズーム、回転、クロップを管理する
 */
public class PhotoTransformer implements OnTransformListener {
    
    public static final int READY_FOR_FILTER_INIT = 1000;
    
    protected static final LogObject LOG = new LogObject("PhotoTransformer");

    private EditCtrlHolder editCtrlHolder;
    private EditModel editModel;
    private OnStateChangedListener nextBtnChanger;
    private Context context;
    private FrameCtrlImpl frameController;
    private TransformCtrlImpl transformController;
    private ImageView stagePhotoView;
    private CropView cropView;
    private TransformImageView transImageView;
    private CropViewMatrixHelper cropViewMatrixHelper;
    private CurtainView curtainView;
    /**
     * Background thread that runs capture; it is started in the constructor and quit in onDestroy.
     */
    private final HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper, so MESSAGE_CAPTURE messages and the composite building in
     * capture run off the main thread.
     */
    private final Handler imageHandler;
    
    /**
     * Baseline crop rect and matrix set by initPhotoViewMatrix and changeImage; reset, isEdited
     * and isEditedForResetButton compare against them.
     */
    private RectF initCropRect = new RectF();
    private Matrix initMatrix = new Matrix();
    /**
     * Recomputed on each runCaptureTask; getScale divides the view scale by it, so a zoom equal to
     * the fill scale is reported as 1.0.
     */
    private float fillScale = 1.0f;
    /**
     * Bitmap the transform view shows and the composite is built from; onDestroy nulls it.
     */
    private Bitmap cropSourceImage;
    private boolean isCropProcess;
    private boolean isTransformProcess;
    /**
     * Set when a fit/fill toggle, auto crop or tab-change animation begins and cleared when that
     * animation ends or by cancelBlock.
     */
    private boolean isCropAnimation;
    boolean isFlipped;
    private boolean cropMode;
    private boolean autoCrop;
    /**
     * When reserveCapture is true at the end of the tab-change animation, a capture is run;
     * isReserveCaptureWait keeps isCropAnimation() true during the delay before it.
     */
    private boolean isReserveCaptureWait;
    private boolean reserveCapture;
    /**
     * Result of cropView.cancelCropAnimation in cancelBlock; resumeBlock does its work only when
     * this is true.
     */
    private boolean blockedAnimation;
    /**
     * Image matrix recorded when the auto-crop fill animation completes; while non-null, reset and
     * isEditedForResetButton use it in place of initMatrix. changeImage clears it.
     */
    private Matrix autoCropMatrix;
    /**
     * Replaced by updateRotateInfo whenever the image or crop rect changes, which discards the
     * scale factors of earlier rotations.
     */
    private RotateInfo rotateInfo;
    
    /**
     * Read and cleared only by sendNStatEvent, so each flag yields at most one event per time it
     * is set.
     */
    private boolean pinched;
    private boolean rotated;
    
    /**
     * Half the deco area size, fixed at construction; it is the pivot for flip and for the
     * crop-rect rounding scale in init. For example, a 1080x1440 area gives (540, 720).
     */
    private final int centerX;
    private final int centerY;
    
    private final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    
    /**
     * Last settled state, copied from the views by runCaptureTask.
     */
    private RectF currentCropRect = new RectF();
    private Matrix currentMatrix = new Matrix();
    
    /**
     * Snapshot taken by saveState and compared by isDecoChanged; both are also kept across
     * instance-state saves.
     */
    private RectF prevCropRect = new RectF();
    private Matrix previewMatrix = new Matrix();
    private int prevBackgroundColor = DEFAULT_BACKGROUND_COLOR;
    
    /**
     * Mirrors the rect from the latest onChangedRatio callback.
     */
    RectF cropImageRect = new RectF();
    
    // ハンドラ.
    private Handler handler = new Handler();
    
    /* 画像の生成メッセージ */
    final public int MESSAGE_CAPTURE = 1024;
    
    /** 回転時のスケールの補正係数 */
    private float ROTATE_ACCURACY = 0.003f;
    
    /**
     * Looks up the views through editCtrlHolder, registers this object as the transform listener
     * and starts the capture thread. editModel must already report its deco area size, because
     * centerX and centerY are taken from it here.
     */
    public PhotoTransformer(Context context, EditCtrlHolder editCtrlHolder) {
        this.context = context;
        this.editCtrlHolder = editCtrlHolder;
        this.editModel = editCtrlHolder.getEditModel();
        this.nextBtnChanger = editCtrlHolder.getOnStateChangedListener();
        this.stagePhotoView = (ImageView) editCtrlHolder.findViewById(R.id.picture_image);
        this.cropView = (CropView) editCtrlHolder.findViewById(R.id.picture_cropview);
        this.transImageView = (TransformImageView) editCtrlHolder.findViewById(R.id.picture_trans);
        this.transImageView.setTransformListener(this);
        this.transImageView.setOnTouchable(new OnTouchable() {
            @Override
            public boolean isBlocked() {
                // Touches on the transform view are ignored while the crop view is animating.
                return cropView.isCorpAnimation();
            }
        });
        this.cropViewMatrixHelper = new CropViewMatrixHelper(cropView);
        this.curtainView = (CurtainView) editCtrlHolder.findViewById(R.id.picture_curtain);
        this.prevBackgroundColor = editModel.getImageBackgroundColor();
        this.centerX = editModel.getDecoAreaSize().width / 2;
        this.centerY = editModel.getDecoAreaSize().height / 2;
        
        handlerThread = new HandlerThread("ImageTransform Thread");
        handlerThread.start();
        imageHandler = new ImageHandler(handlerThread.getLooper());
    }
    
    // フィット/フィルを切り替える
    public AutoScale toggleFitFill() {
        // isCropAnimation stays true until cropListener.onFitFillAnimation reaches progress 1.0,
        // which clears it and runs a capture; until then flip and rotate do nothing.
        isCropAnimation = true;
        cancelCaptureTask();
        AutoScale mode = cropView.toggleFitFill();
        stagePhotoView.setVisibility(View.INVISIBLE);
        return mode;
    }
    
    // 自動クロップの設定
    public void setAutoCrop(boolean autoCrop) {
        this.autoCrop = autoCrop;
    }

    // 最初の写真のマットを設定
    public boolean initPhotoViewMatrix(Bitmap cropSourceImage) {
        // The order matters: the crop view is initialised first, because init and getTempCropRect
        // read its rects.
        this.cropSourceImage = cropSourceImage;
        int viewWidth = editModel.getDecoAreaSize().width;
        int viewHeight = editModel.getDecoAreaSize().height;
        CropRatio ratio = CropRatio.FREE;
        // The crop view gets the deco area as its view bounds and the full bitmap as its image
        // bounds, starting with the FREE ratio.
        cropView.initialize (
                new RectF(0,0, viewWidth, viewHeight),
                new RectF(0, 0, cropSourceImage.getWidth(), cropSourceImage.getHeight()),
                curtainView,
                ratio);
        
        Matrix matrix = new Matrix();
        // The 15dp margin matches the padding setCropMode puts on the stage photo in crop mode.
        init(matrix, viewWidth, viewHeight, GraphicUtils.dipsToPixels(15));
        transImageView.setImageBitmap(cropSourceImage);
        transImageView.setImageMatrix(matrix);
        initMatrix.set(matrix);
        currentMatrix.set(matrix);
        previewMatrix.set(matrix);
        
        // One crop rect becomes the initial, current and previous state, so isEdited and
        // isDecoChanged start out false for the rect.
        initCropRect.set(cropView.getTempCropRect(ratio));
        currentCropRect.set(initCropRect);
        transImageView.setTickBounds(initCropRect);
        
        prevCropRect.set(initCropRect);
        editModel.setCroppedImageSize(initCropRect);
        updateTick();

        // The frame is laid out on the full rect, rounded by CropUtils, rather than on the crop
        // rect.
        RectF fullRect = cropView.getTempFullRect(ratio);
        CropUtils.roundRect(fullRect, fullRect);
        frameController.updateFrameView(fullRect);
        // Height is passed first, matching RotateInfo's parameter order.
        updateRotateInfo(cropSourceImage.getHeight(), cropSourceImage.getWidth());
        return true;
    }
    
    /**
     * Swaps in a new bitmap without touching the previous-state snapshot or the frame; it also
     * clears the flip flag and the auto-crop baseline, so reset falls back to initMatrix.
     */
    public void changeImage(Bitmap cropSourceImage) {
        this.cropSourceImage = cropSourceImage;
        // The old bitmap is released from the stage view through ImageCacheHelper before the new
        // one is set.
        ImageCacheHelper.releaseImageView(stagePhotoView);
        stagePhotoView.setImageBitmap(cropSourceImage);
        transImageView.setImageBitmap(cropSourceImage);

        isFlipped = false;
        int viewWidth = editModel.getDecoAreaSize().width; 
        int viewHeight = editModel.getDecoAreaSize().height;
        Matrix matrix = new Matrix();
        
        init(matrix, viewWidth, viewHeight, GraphicUtils.dipsToPixels(15));
        transImageView.setImageBitmap(cropSourceImage);
        transImageView.setImageMatrix(matrix);
        initMatrix.set(matrix);
        currentMatrix.set(matrix);
        autoCropMatrix = null;
        // The crop view's image rect is updated after init, and updateTick then maps its corners
        // through the matrix just copied into currentMatrix.
        cropView.setImageRect(new RectF(0,0, cropSourceImage.getWidth(), cropSourceImage.getHeight()));
        updateTick();
        
        initCropRect.set(cropView.getTempCropRect(CropRatio.FREE));
        currentCropRect.set(initCropRect);
        transImageView.setTickBounds(currentCropRect);
        updateRotateInfo(cropSourceImage.getHeight(), cropSourceImage.getWidth());
    }

    /**
     * A new RotateInfo has both scale factors at zero, so the next rotate recomputes them from the
     * new rect.
     */
    private void updateRotateInfo(float rectHeight, float rectWidth) {
        this.rotateInfo = new RotateInfo(rectHeight, rectWidth, editModel.getDecoAreaSize());
    }

    /**
     * Fits the bitmap, centred, into the deco area inset by margin on each side, then scales up
     * slightly so the crop rect's fractional size is covered.
     */
    private void init(Matrix matrix, int viewWidth, int viewHeight, int margin) {
        RectF deco = new RectF(margin, margin, viewWidth - margin, viewHeight- margin);
        RectF content = new RectF(0, 0, cropSourceImage.getWidth(), cropSourceImage.getHeight());
        matrix.setRectToRect(content, deco, Matrix.ScaleToFit.CENTER);
        
        float rectWidth = cropView.getCropRect().width();
        float rectHeight = cropView.getCropRect().height();

        // クロップ枠の端数分だけ拡大する
        float scaleX = 1f;
        float scaleY = 1f;
        // Example: a crop width of 300.4 gives ceil 301, a difference of 0.6 and scaleX = 1 + 0.6
        // / 300.4, about 1.002. A whole-number size gives a difference of zero, so no division
        // happens and the scale stays 1.
        float wdiffer = (float)(Math.ceil(rectWidth) - rectWidth);
        float hdiffer = (float)(Math.ceil(rectHeight) - rectHeight);
        if(wdiffer != 0) {
            scaleX = 1.0f + (wdiffer/rectWidth);
        }
        if(hdiffer != 0) {
            scaleY = 1.0f + (hdiffer/rectHeight);
        }
        // The larger factor is applied uniformly about the deco centre, so both axes are covered
        // and the aspect ratio is kept.
        float scale = Math.max(scaleX, scaleY);
        if (scale != 1f) {
            matrix.postScale(scale, scale, centerX, centerY);
        }
    }
    
    public void cancelCropAnimation() {
        cropView.cancelCropAnimation();
    }
    
    /**
     * flip and rotate check this and do nothing while any of the four flags is set.
     */
    public boolean isCropAnimation() {
        return isCropAnimation || isCropProcess || isTransformProcess || isReserveCaptureWait;
    }
    
    public boolean isAnimation() {
        return cropView.isAnimating();
    }
    
    /**
     * Does anything only when a stamp is shown or the brush layer has edits. Outside crop mode an
     * identity matrix is applied; in crop mode the helper fills in the crop view's scale.
     */
    private void changeStampZoom(boolean cropMode) {
        if (!editCtrlHolder.getStampCtrl().isAllStampHidden() || editCtrlHolder.getBrushController().isEdited() ) {
            Matrix matrix = new Matrix();
            if (cropMode) {
                cropViewMatrixHelper.updateStampScaleMatrix(matrix);
            }
            editCtrlHolder.getStampCtrl().applyScale(matrix);
            editCtrlHolder.getBrushController().zoomImmediatelyAll(matrix);
        }
    }
    
    // 回転やクロップ用のタブのON/OFF 
    public void setCropMode(boolean cropMode) {
        // Acts only on a real change, so repeated calls with the same value are ignored.
        if (this.cropMode != cropMode) {
            // Stamp interception is turned off in crop mode, so touches reach the transform view
            // instead of the stamps.
            editCtrlHolder.getTouchInterceptableLayout().setStampIntercept(!cropMode);
            changeStampZoom(cropMode);
            this.cropMode = cropMode;
            int margin = cropMode ? GraphicUtils.dipsToPixels(15) : 0;
            if (cropMode) {
                stagePhotoView.setPadding(margin, margin, margin, margin);
                cropView.bringToFront();
                cropView.setOnCropChangeListener(cropListener);
                transImageView.setVisibility(View.VISIBLE);
                // Auto crop waits one second, then forces fill. isCropAnimation stays true until
                // the resulting fit/fill animation reports progress 1.0, and that completion
                // records autoCropMatrix.
                if (autoCrop) {
                    isCropAnimation = true;
                    cropView.setAutoCrop(true);
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            stagePhotoView.setVisibility(View.INVISIBLE);
                            cropView.setCropMode(cropMode);
                            cropView.forceFill();
                            cropView.startOutlineAnimation();
                        }
                    }, 1000);
                } else {
                    // The argument is inverted: startTabChangeAnimation(false) is the path for
                    // entering crop mode.
                    startTabChangeAnimation(false);
                }
                // Refreshed on every entry into crop mode, on both the auto-crop and the plain
                // path.
                transformController.refreshControlButtons();
            } else {
                // Leaving crop mode hides the transform view at once and animates the stage photo
                // padding back to zero.
                transImageView.setVisibility(View.GONE);
                cropView.setCropMode(cropMode);
                cropView.setOnClickListener(null);
                startTabChangeAnimation(true);
            }
        }
    }
    
    /**
     * A cropMode argument of true means leaving crop mode, with padding animated from the margin
     * to 0. false means entering it: padding goes from 0 to the margin, the transform view is
     * hidden, and it fades in when the animation ends.
     */
    private void startTabChangeAnimation(final boolean cropMode) {
        final int margin = GraphicUtils.dipsToPixels(15);
        int from = margin;
        int to = 0;
        if (!cropMode) {
            from = 0;
            to = margin;
            transImageView.setVisibility(View.INVISIBLE);
        }
        
        // Overlays are hidden and the curtain closed for the 300 ms animation; the end listener
        // shows the overlays and opens the curtain again.
        hideView(false);
        curtainView.close();
        
        ValueAnimator scaleAnimator = ValueAnimator.ofInt(from, to);
        scaleAnimator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer)animation.getAnimatedValue();
                stagePhotoView.setPadding(value, value, value, value);
                stagePhotoView.invalidate();
            }
        });
        scaleAnimator.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // On entry to crop mode the transform view fades in over 200 ms while the crop
                // grid animates.
                if (!cropMode) {
                    transImageView.setVisibility(View.VISIBLE);
                    ObjectAnimator animtor = ObjectAnimator.ofFloat(transImageView, "alpha", new float[]{0f, 1f});
                    animtor.setDuration(200);
                    animtor.start();
                    cropView.setCropMode(true);
                    cropView.startGridAnimation();
                }
                isCropAnimation = false;
                showView(false);
                curtainView.open();
                // The frame is re-laid on the crop rect after each tab change, in both directions.
                frameController.updateFrameView(cropView.getCropRect());
                if (reserveCapture) {
                    reserveCapture = false;
                    int delayTime = 0;
                    // Below Jelly Bean the reserved capture is delayed by 1000 ms, and
                    // isReserveCaptureWait keeps isCropAnimation() true until it runs.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        delayTime = 1000;
                        isReserveCaptureWait = true;
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runCaptureTask();
                            isReserveCaptureWait = false;
                        }
                    }, delayTime);
                }
            }
        });
        scaleAnimator.setDuration(300);
        scaleAnimator.start();
        isCropAnimation = true;
    }
    
    @Override
    public void onTab() {
        // A single tap toggles the background colour between white and black.
        updateBackground();
    }
    
    @Override
    public void onDoubleTab() {
        // Posted to the main handler, so the fit/fill toggle runs after the current touch callback
        // has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                transformController.toggleFitFill();
            }
        });
    }
    
    @Override
    public void onFirstMoveEvent() {
        // Acts only in crop mode. A queued capture is dropped, and the stage photo is hidden while
        // the user drags the raw image.
        if (editModel.isCropMode()) {
            cancelCaptureTask();
            // Runs on the stage view before the gesture; capture applies a result only while the
            // view is still linked with the id read in runCaptureTask.
            FilterHelper.imageViewUpdateLindId(stagePhotoView);
            stagePhotoView.setVisibility(View.INVISIBLE);
            cropView.setShowGridLine(true);
            cropView.stopCropAnimation();
        }
    }
    
    @Override
    public void onTransformEnd() {
        // If the crop view has no paused animation to resume, the capture runs now and the grid is
        // hidden; otherwise the capture is left to the crop listener callbacks.
        sendNStatEvent();
        if (!cropView.resumeCropAnimation()) {
            runCaptureTask();
            cropView.setShowGridLine(false);
        }
    }
    
    public void flip() {
        // 反転処理を行う。
        if (!isCropAnimation()) {
            // isTransformProcess is cleared in capture's main-thread step, or by onFinishAnimation
            // or cancelBlock.
            isTransformProcess = true;
            cancelCaptureTask();
            // The flag is toggled before the animation runs; runCaptureTask and the fit/fill
            // animation read it when computing scales.
            isFlipped = !isFlipped;
            
            // The flip animation is only visual, with fillAfter; the real mirroring is applied to
            // the matrix when it ends.
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.flip);
            AnimationListener animListener = new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    hideView(true);
                    cropView.hideOutline();
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {}
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    Matrix matrix = transImageView.getImageMatrix();
                    // Mirroring about centerX maps x to 2 * centerX - x. With centerX at 540, a
                    // point at x = 100 moves to 980.
                    matrix.postScale(-1, 1, centerX, centerY); //水平方向の反転
                    
                    transImageView.setImageMatrix(matrix);
                    transImageView.invalidate();
                    transImageView.clearAnimation();
                    editCtrlHolder.getFx2Ctrl().flip();
                    runCaptureTask();
                    
                    frameController.updateFrameView(cropView.getCropRect());
                    cropView.startOutlineAnimation();
                }
            };
            
            anim.setFillAfter(true);
            anim.setAnimationListener(animListener);
            transImageView.startAnimation(anim);
        }
    }
    
    // 画像を回転する
    public void rotate() {
        // Rotates 90 degrees. The crop view receives a rect with width and height swapped and
        // settles on its own new crop rect, and the image is scaled to match. The first rotation
        // after a RotateInfo reset computes the factor; later rotations alternate between it and
        // its inverse.
        if (!isCropAnimation()) {
            isTransformProcess = true;
            cancelCaptureTask();
            final RectF beforeRect = new RectF();
            beforeRect.set(cropView.getCropRect());
            
            // A rect with the old crop rect's width and height swapped, at the origin.
            RectF after = new RectF(0,0,cropView.getCropRect().height(), cropView.getCropRect().width());
            cropView.rotate(after);
            
            // The crop rect after cropView.rotate, compared with the swapped rect to get the zoom
            // factor.
            RectF newCropRect = cropView.getCropRect();
            LOG.debug("before rotate scale: " + transImageView.getScale());
            
            float _scale = 1f;
            if (!rotateInfo.isInited()) {
                float beforeWidth = after.width();
                float beforeHeight = after.height();
                float afterWidth = newCropRect.width();
                float afterHeight = newCropRect.height();
                
                // Example: a swapped rect of 600x800 and a new crop rect of 675x900 give 1.125 on
                // both axes, so _scaleRotate is 1.125.
                float widthScale = afterWidth / beforeWidth;
                float heightScale = afterHeight / beforeHeight;
                float _scaleRotate = widthScale > heightScale ? widthScale : heightScale;
                // An exact 1 is used unchanged. Otherwise the factor is nudged by ROTATE_ACCURACY,
                // up or down depending on isFitHeight and on whether the image grows.
                if (_scaleRotate == 1) {
                    _scale = _scaleRotate;
                } else {
                    // Continuing the example: the factor is greater than 1, so if isFitHeight is
                    // false _scale becomes 1.128.
                    boolean isExtends = _scaleRotate > 1;
                    if (rotateInfo.isFitHeight) {
                        if(!isExtends) {
                            _scale = _scaleRotate + ROTATE_ACCURACY;
                        } else {
                            _scale = _scaleRotate - ROTATE_ACCURACY;
                        }
                    } else {
                        if (isExtends ) {
                            _scale = _scaleRotate + ROTATE_ACCURACY;
                        } else {
                            _scale = _scaleRotate - ROTATE_ACCURACY;
                        }
                    }
                }

                // scaleReturn starts as the exact reciprocal, for example 1 / 1.128, about 0.8865.
                rotateInfo.scaleRotate = _scale;
                rotateInfo.scaleReturn = 1 / _scale;
                float afterScale = transImageView.getScale() * _scale;
                float returnScale = afterScale * rotateInfo.scaleReturn;

                // If multiplying the current scale by the two factors does not give the current
                // scale back exactly in float, scaleReturn is recomputed as current / afterScale,
                // so rotating back aims at the current view scale.
                if (returnScale != transImageView.getScale()) {
                    rotateInfo.scaleReturn = transImageView.getScale() / afterScale;
                }
                // With rotated true, the next rotate gets scaleReturn from getScale.
                rotateInfo.rotated = true;
            } else {
                // getScale is read before the flag is toggled, so the factors alternate: rotate,
                // return, rotate, and so on.
                _scale = rotateInfo.getScale();
                rotateInfo.rotated = !rotateInfo.rotated;
            }
            LOG.debug("after rotate scale: " + transImageView.getScale() * _scale);
            // The logical scale kept by the transform view is updated at once, separately from the
            // matrix change made when the animation starts.
            transImageView.setScale(transImageView.getScale() * _scale);

            hideView(true);
            
            // The view animation turns from 90 degrees to 0 about its centre, while the matrix
            // itself is turned -90 degrees at the start, so the picture appears to swing from its
            // old orientation into the new one.
            RotateAnimation rotateAnim = new RotateAnimation(90,0,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
            rotateAnim.setFillAfter(true);
            rotateAnim.setDuration(300);
            
            // A final copy of the factor, for use in the listener.
            final float f = _scale;
            AnimationListener animListener = new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    cropView.hideOutline();
                    Matrix matrix = transImageView.getImageMatrix();
                    // Rotation and scale pivot on the centre of the crop rect as it was before the
                    // rotation.
                    matrix.postRotate(-90, beforeRect.centerX(), beforeRect.centerY());
                    matrix.postScale(f, f, beforeRect.centerX(), beforeRect.centerY());
                    
                    transImageView.setImageMatrix(matrix);
                    transImageView.invalidate();
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {}
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    transImageView.clearAnimation();
                    runCaptureTask();
                    
                    // The model gets the rotated crop rect, and the fx2 controller gets the same
                    // scale factor the matrix received.
                    editModel.setCroppedImageSize(cropView.getCropRect());
                    editCtrlHolder.getFx2Ctrl().rotate(f);
                    frameController.updateFrameView(cropView.getCropRect());
                    cropView.startOutlineAnimation();
                }
            };
            rotateAnim.setAnimationListener(animListener);
            AnimationSet animSet = new AnimationSet(false);
            animSet.setFillAfter(true);
            animSet.addAnimation(rotateAnim);
            transImageView.startAnimation(animSet);
        }
    }
    
    /**
     * Changes the crop ratio. The logical scale goes back to 1 and the flip flag is cleared; the
     * capture then comes from the crop listener callbacks, and runCaptureTask clears
     * isCropProcess.
     */
    public void setRatio(final CropRatio ratio) {
        setIsCropProcess(true);
        transImageView.setScale(1.0f);
        isFlipped = false;
        cancelCaptureTask();
        cropView.setCropRatio(ratio);
        hideView(true);
        // Only the FREE ratio makes the frame visible again right away.
        if(ratio == CropRatio.FREE) {
            frameController.setFrameVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Runs on the capture thread: the composite is built there, then applied on the main thread.
     */
    private void capture(final int linkId) {
        // The composite is built from cropSourceImage with CombineMode.CROP by editCtrlHolder.
        final Bitmap combineImg = editCtrlHolder.getCombineImage(cropSourceImage, CombineMode.CROP);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A result whose link id no longer matches the stage view is dropped, and
                // isTransformProcess is then left unchanged.
                if (FilterHelper.isImageViewLinkedWithLinkId(stagePhotoView, linkId)) {
                    showView(true);
                    isTransformProcess = false;
                    // Stamp and brush scaling is applied again for the current mode before they
                    // are shown over the new composite.
                    changeStampZoom(cropMode);
                    stagePhotoView.setVisibility(View.VISIBLE);
                    stagePhotoView.setImageBitmap(combineImg);
                    transformController.changeBitmap(combineImg);
                    nextBtnChanger.onStateChanged();
                    editCtrlHolder.onChangeCropArea();
                }
            }
        });
    }
    
    /**
     * Sends at most one pinch and one rotate event through NStatHelper, tagged with the edit mode
     * and the area code of the edit type, and clears each flag it sends.
     */
    private void sendNStatEvent() {
        if (pinched) {
            NStatHelper.sendEvent(editModel.getEditMode(), editModel.getEditType().nStatAreaCode, "pinch");
            pinched = false;
        }
        if (rotated) {
            NStatHelper.sendEvent(editModel.getEditMode(), editModel.getEditType().nStatAreaCode, "rotate");
            rotated = false;
        }
    }

    public void updateBackground() {
        int current = editModel.getImageBackgroundColor();
        // Any colour other than white becomes white, and white becomes black.
        if (current == Color.WHITE) {
            current = Color.BLACK;
        } else {
            current = Color.WHITE;
        }
        curtainView.setBackgroundColor(current);
        editModel.setImageBackgroundColor(current);
        stagePhotoView.setVisibility(View.INVISIBLE);
        // The new colour reaches the composite only through the capture; the stage photo stays
        // hidden until that capture is applied.
        runCaptureTask();
        nextBtnChanger.onStateChanged();
    }
    
    private void setIsCropProcess(boolean isCropProcess) {
        this.isCropProcess = isCropProcess;
    }
    
    /**
     * Callbacks from the CropView; this listener is registered when crop mode is entered.
     */
    OnCropChangeListener cropListener = new OnCropChangeListener() {
        
        // Shared between onCropAnimationStart and onCropFinished; it is lowered when the zoom
        // would pass the view's maximum scale.
        float computedScale;
        // Start matrix captured on the first progress callback. Each frame applies the helper to a
        // fresh copy of it rather than adding to the last frame, and it is set to null at
        // completion so the next animation captures a new one.
        private Matrix fitFillAnimationMatrix;
        
        @Override
        public void onFitFillAnimation(float progressRate) {
            if( fitFillAnimationMatrix == null ) {
                fitFillAnimationMatrix = new Matrix(transImageView.getImageMatrix());
            }
            Matrix matrixToScaleAndMove = new Matrix();
            matrixToScaleAndMove.preConcat(fitFillAnimationMatrix);
            // The helper writes this frame's scale and move into the copy, with the flip taken
            // into account, and returns the scale factor for the whole animation.
            float newScale = cropViewMatrixHelper.updateFitFillAnimationMatrix(matrixToScaleAndMove, progressRate, isFlipped);
            transImageView.setImageMatrix(matrixToScaleAndMove);
            transImageView.invalidate();
            // Completion is detected by progressRate equal to 1.0. The final scale is then folded
            // into the logical scale and a capture runs.
            if( progressRate == 1.0f ) {
                // Only the first completion after auto crop is enabled records autoCropMatrix,
                // because the flag is cleared here.
                if( autoCrop ) {
                    autoCrop = false;
                    autoCropMatrix = new Matrix();
                    autoCropMatrix.set(transImageView.getImageMatrix());
                }
                transImageView.setScale(transImageView.getScale() * newScale);
                fitFillAnimationMatrix = null;
                
                isCropAnimation = false;
                runCaptureTask();
            }
        }

        @Override
        public void onCropAnimationStart(final RectF prevRect, final RectF nextRect) {
            
            // The larger of the width and height ratios is used. For example, 400x300 going to
            // 600x300 gives 1.5 and 1.0, so 1.5.
            float scale1 = nextRect.width() / prevRect.width();
            float scale2 = nextRect.height() / prevRect.height();
            computedScale = scale1 > scale2 ? scale1 : scale2;
            final float centerX = prevRect.centerX();
            final float centerY = prevRect.centerY();
            final Matrix prevMatrix = new Matrix(transImageView.getImageMatrix());
            
            // Runs from 0.05 to 1 over 200 ms. Each frame scales the start matrix by 1 +
            // (computedScale - 1) * value about the old centre and moves it the same fraction of
            // the way to the new centre; with 1.5 at value 0.5 the scale is 1.25.
            ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.05f, 1);
            scaleAnimator.setDuration(200);
            scaleAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    boolean isFinish = false;
                    float value = (Float) animation.getAnimatedValue();
                    Matrix newMatrix = new Matrix();
                    newMatrix.preConcat(prevMatrix);
                    float imageScale = 1 + (computedScale - 1) * value;
                    // If this frame would pass the maximum scale, computedScale is lowered to max
                    // / current.
                    if (transImageView.getScale() * imageScale > transImageView.getMaxScale()) {
                        computedScale = transImageView.getMaxScale() / transImageView.getScale();
                        // On the first frame, whose value is the start value 0.05, the animation
                        // is abandoned and the capped scale is applied at once.
                        if(value == 0.05f) {
                            setIsCropProcess(false);
                            // Listeners are removed before cancel, because cancelling an Animator
                            // calls onAnimationEnd, which would otherwise call onCropFinished a
                            // second time.
                            animation.removeAllListeners();
                            animation.cancel();
                            onCropFinished(computedScale);
                            return;
                        }
                        isFinish = true;
                    }
                    // The shift is the offset between the two centres times the progress value.
                    float dx = (nextRect.centerX() - centerX) * value;
                    float dy = (nextRect.centerY() - centerY) * value;
                    newMatrix.postScale(imageScale, imageScale, centerX, centerY);
                    newMatrix.postTranslate(dx, dy);
                    
                    transImageView.setImageMatrix(newMatrix);
                    transImageView.invalidate();
                    
                    // In this later-frame case, cancel fires the end listener, which finishes with
                    // the capped computedScale.
                    if (isFinish) {
                        setIsCropProcess(false);
                        animation.cancel();
                    }
                }
            });
            scaleAnimator.addListener(new EndAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onCropFinished(computedScale);
                }
            });
            scaleAnimator.start();
        }
        
        // Applies the final factor to the logical scale and schedules a capture 250 ms later.
        // removeCallbacks makes repeated finishes collapse into one capture.
        private void onCropFinished(float computedScale) {
            transImageView.setScale(transImageView.getScale() * computedScale);
            handler.removeCallbacks(postCapture);
            handler.postDelayed(postCapture, 250);
        }
        
        private Runnable postCapture = new Runnable() {
            @Override
            public void run() {
                // The capture runs only when no touch transform is in progress; otherwise it is
                // left to the end of the gesture.
                if (transImageView.getMode() == Mode.NONE) {
                    runCaptureTask();
                }
            }
        };
        
        @Override
        public void onChangedRatio(CropRatio ratio, RectF cropRect, boolean immediately) {
            cropImageRect.set(cropRect);
            editModel.setCroppedImageSize(cropRect);
            
            // An immediate change, or one made while the crop view animates, only records the
            // rect; the animation path produces the capture.
            if (!immediately && !cropView.isAnimating()) {
                updateRotateInfo(cropRect.height(), cropRect.width());
                //枠の更新
                frameController.updateFrameView(cropView.getCropRect());
                runCaptureTask();
            }
        }

        @Override
        public void onCropStart() {
            // Marks the crop as in progress, which holds off flip and rotate until runCaptureTask
            // clears it.
            setIsCropProcess(true);
            transformController.disableResetButton();
            hideView(true);
            cropView.setShowGridLine(true);
            cancelCaptureTask();
        }

        @Override
        public void onCropFinish(RectF cropRect) {
            // A new RotateInfo makes the next rotate compute its factor for the new rect.
            updateRotateInfo(cropRect.height(), cropRect.width());
            transformController.updateFitButton(AutoScale.FIT);
            editModel.setCroppedImageSize(cropRect);
            //枠の更新
            frameController.updateFrameView(cropView.getCropRect());
        }

        @Override
        public void onFinishAnimation() {
            // Clears the flag set by flip and rotate.
            isTransformProcess = false;
        }
    };
    
    public void reset() {
        // The auto-crop result, when present, is the reset baseline instead of the initial fit.
        Matrix resetMatrix = autoCropMatrix != null ? autoCropMatrix : initMatrix;
        transImageView.setImageMatrix(resetMatrix);
        // The crop-process flag holds off flip and rotate until the capture that follows the crop
        // view's reset.
        setIsCropProcess(true);
        transImageView.setScale(1.0f);
        stagePhotoView.setVisibility(View.INVISIBLE);
        cropView.reset();
    }
    
    public void setFrameController(FrameCtrl frameController) {
        // The controller is cast to FrameCtrlImpl, so any other FrameCtrl implementation throws
        // ClassCastException here.
        this.frameController = (FrameCtrlImpl) frameController;
    }
    
    public void setTransformController(TransformCtrlImpl transformController) {
        this.transformController = transformController;
    }

    /**
     * Copies the current background, matrix and crop rect as the reference for isDecoChanged.
     */
    public void saveState() {
        prevBackgroundColor = editModel.getImageBackgroundColor();
        previewMatrix.set(currentMatrix);
        prevCropRect.set(currentCropRect);
    }
    
    public boolean isDecoChanged() {
        boolean result = true;
        // Returns false only when the crop rect and the matrix almost equal, and the background
        // color equals, the state stored by saveState.
        if (CropUtils.almostEqual(prevCropRect, currentCropRect)) {
            if (CropUtils.almostEqual(previewMatrix, currentMatrix)) {
                result = prevBackgroundColor != editModel.getImageBackgroundColor();
            } else if (prevBackgroundColor != editModel.getImageBackgroundColor()) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Returns false only when the crop rect matches initCropRect and the current matrix matches
     * the reset baseline (autoCropMatrix if set, else initMatrix); the background colour does not
     * change the result.
     */
    public boolean isEditedForResetButton() {
        boolean result = true;
        if(CropUtils.almostEqual(initCropRect, currentCropRect)) {
            Matrix checkMatrix = autoCropMatrix != null ? autoCropMatrix : initMatrix;
            if (CropUtils.almostEqual(checkMatrix, currentMatrix)) {
                result = false;
            } else if (DEFAULT_BACKGROUND_COLOR != editModel.getImageBackgroundColor()) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Returns false only when the rect and matrix match their initial values and no auto-crop
     * matrix was recorded. onSaveInstanceState uses it to decide whether the composite must be
     * rebuilt on restore.
     */
    public boolean isEdited() {
        boolean result = true;
        if(CropUtils.almostEqual(initCropRect, currentCropRect)) {
            if (CropUtils.almostEqual(initMatrix, currentMatrix)) {
                if (autoCropMatrix == null) {
                    result = false;
                }
            } else if (DEFAULT_BACKGROUND_COLOR != editModel.getImageBackgroundColor()) {
                result = true;
            }
        }
        return result;
    }
    
    public void getTransforms(Matrix matrix, Size size) {
        // The output is currentMatrix followed by the helper's transform for the crop rect, so it
        // maps bitmap coordinates into the output space.
        Matrix tempMatrix = new Matrix(currentMatrix);
        Matrix scaleMatrix = cropViewMatrixHelper.getPureTransMatrix(currentCropRect);
        RectF rect = new RectF();
        rect.set(currentCropRect);
        scaleMatrix.mapRect(rect);
        tempMatrix.postConcat(scaleMatrix);
        matrix.set(tempMatrix);
        // The crop rect mapped through the helper gives the size, truncated to int; a mapped width
        // of 1199.7 gives 1199.
        size.set((int)rect.width(), (int)rect.height());
    }
    
    public float getScale() {
        // Zoom relative to fill, floored to two decimals. For example, 1.3 / 1.2 = 1.0833 becomes
        // 108.33, is floored to 108 and returns 1.08.
        return (float) (Math.floor(transImageView.getScale() / fillScale * 100.0f) / 100.0);
    }
    
    public CropRatio getCropRatio() {
        return cropView.getCropRatio();
    }
    
    public Bitmap getCropSourceImage() {
        return cropSourceImage;
    }
    
    /**
     * Does its work only when cancelBlock actually stopped a crop animation. It then restores the
     * overlays, curtain and frame and captures after 300 ms.
     */
    public void resumeBlock() {
        if (blockedAnimation) {
            reserveCapture = false;
            showView(false);
            curtainView.open();
            frameController.updateFrameView(cropView.getCropRect());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runCaptureTask();
                }
            }, 300);
        }
    }
    
    public void cancelBlock() {
        // Clears three of the flags read by isCropAnimation(); isReserveCaptureWait is left
        // unchanged.
        blockedAnimation = cropView.cancelCropAnimation();
        isTransformProcess = false;
        isCropAnimation = false;
        setIsCropProcess(false);
    }

    /**
     * Re-enables save and shows stamps and brush strokes; the stage photo is shown only when
     * asked.
     */
    private void showView(boolean showStagePhoto) {
        editCtrlHolder.setSaveButtonEnable(true);
        if(showStagePhoto) {
            stagePhotoView.setVisibility(View.VISIBLE);
        }
        editCtrlHolder.getStampCtrl().showAll();
        editCtrlHolder.getBrushController().showAll();
    }
    
    public void hideView(boolean hideStagePhoto) {
        // Unlike showView, this also hides the frame.
        editCtrlHolder.setSaveButtonEnable(false);
        if(hideStagePhoto) {
            stagePhotoView.setVisibility(View.INVISIBLE);
        }
        frameController.setFrameVisibility(View.INVISIBLE);
        editCtrlHolder.getStampCtrl().hideAll();
        editCtrlHolder.getBrushController().hideAll();
    }
    
    public void onDestroy() {
        // Quitting the looper discards capture messages still queued on the background thread.
        handlerThread.quit();
        transImageView.setImageBitmap(null);
        cropSourceImage = null;
    }
    
    private void cancelCaptureTask() {
        // Removes only queued, not-yet-handled captures; one already running is not stopped, and
        // its result is filtered by the link id check in capture.
        imageHandler.removeMessages(MESSAGE_CAPTURE);
    }
    
    // 画像の四隅の位置をクロップビューに渡す
    private void updateTick() {
        // The corners of the crop view's image rect are listed in the order top-left, top-right,
        // bottom-left, bottom-right, as x,y pairs, and then mapped into view space through
        // currentMatrix.
        float[] mv = new float[]{cropView.getImageRect().left, cropView.getImageRect().top, cropView.getImageRect().right, cropView.getImageRect().top, cropView.getImageRect().left,cropView.getImageRect().bottom, cropView.getImageRect().right, cropView.getImageRect().bottom};
        currentMatrix.mapPoints(mv);
        ArrayList<PointF> point = new ArrayList<PointF>();
        point.add(new PointF(mv[0], mv[1]));
        point.add(new PointF(mv[2], mv[3]));
        point.add(new PointF(mv[4], mv[5]));
        point.add(new PointF(mv[6], mv[7]));
        cropView.setTickPoints(point);
    }
    
    // 写真の生成を要請.
    private void runCaptureTask() {
        // The matrix has to be copied first, because updateTick maps the corners through
        // currentMatrix.
        currentMatrix.set(transImageView.getImageMatrix());
        // The fill scale is taken relative to initMatrix with the current flip state, and getScale
        // then divides by it.
        fillScale = cropViewMatrixHelper.getFillScale(initMatrix, isFlipped);
        LOG.debug("fillScale: " + fillScale);
        updateTick();
        currentCropRect.set(cropView.getCropRect());
        transImageView.setTickBounds(currentCropRect);
        // Clearing pending requests first leaves at most one capture queued.
        cancelCaptureTask();
        setIsCropProcess(false);
        
        Message message = imageHandler.obtainMessage();
        message.what = MESSAGE_CAPTURE;
        // The stage view's link id is passed along so the result can be checked against it when it
        // comes back.
        message.arg1 = FilterHelper.getLinkIdFromImageView(stagePhotoView);
        
        imageHandler.sendMessage(message);
    }
    
    /**
     * Bundle keys for the current and previous states, the ratio, the cropped rect and the edited
     * flag.
     */
    private final String KEY_PREVIEW_MATRIX = "PHOTO.TRANS.KEY_PREVIEW_MATRIX";
    private final String KEY_PREVIEW_BACKGROUND = "PHOTO.TRANS.KEY_PREVIEW_BACKGROUND";
    private final String KEY_PREVIEW_RECT = "PHOTO.TRANS.KEY_PREVIEW_RECT";
    private final String KEY_CURRENT_MATRIX = "PHOTO.TRANS.KEY_CURRENT_MATRIX";
    private final String KEY_CURRENT_BACKGROUND = "PHOTO.TRANS.KEY_CURRENT_BACKGROUND";
    private final String KEY_CURRENT_RECT = "PHOTO.TRANS.KEY_CURRENT_RECT";
    private final String KEY_RATIO = "PHOTO.TRANS.KEY_RATIO";
    private final String KEY_CROPPED_IMAGE_RECT = "PHOTO.CROPPED.IMAGE.RECT";
    private final String KEY_IS_SAVE_CROP_IMAGE = "PHOTO.KEY_IS_SAVE_CROP_IMAGE";
    
    /**
     * Saves both the current and the previous (saveState) triples, so isDecoChanged gives the same
     * result after restore.
     */
    public void onSaveInstanceState(Bundle outState) {
        CropUtils.saveMatrix(outState, KEY_CURRENT_MATRIX, currentMatrix);
        outState.putParcelable(KEY_CURRENT_RECT, currentCropRect);
        outState.putInt(KEY_CURRENT_BACKGROUND, editModel.getImageBackgroundColor());
        
        CropUtils.saveMatrix(outState, KEY_PREVIEW_MATRIX, previewMatrix);
        outState.putParcelable(KEY_PREVIEW_RECT, prevCropRect);
        outState.putInt(KEY_PREVIEW_BACKGROUND, prevBackgroundColor);
        
        outState.putSerializable(KEY_RATIO, cropView.getCropRatio());
        outState.putParcelable(KEY_CROPPED_IMAGE_RECT, editModel.getCroppedImageRect());
        //画像が編集されている場合、保存。
        if (isEdited()) {
            outState.putBoolean(KEY_IS_SAVE_CROP_IMAGE, true);
        }
    }
    
    /**
     * Restores matrices, rects and colours. An edited image has its composite rebuilt on a
     * background task; an unedited one reuses cropSourceImage after 1000 ms.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ELog.d("onRestoreInstanceState");
        Matrix tempMatrix = new Matrix();
        CropUtils.loadMatrix(savedInstanceState, KEY_CURRENT_MATRIX, tempMatrix);
        currentMatrix.set(tempMatrix);
        // The field is replaced by the restored object rather than copied into, and prevCropRect
        // below is handled the same way.
        currentCropRect = savedInstanceState.getParcelable(KEY_CURRENT_RECT);
        CropRatio ratio = (CropRatio) savedInstanceState.getSerializable(KEY_RATIO);
        int backgroundColor = savedInstanceState.getInt(KEY_CURRENT_BACKGROUND, DEFAULT_BACKGROUND_COLOR);
        editModel.setImageBackgroundColor(backgroundColor);
        curtainView.setBackgroundColor(backgroundColor);
        
        previewMatrix = new Matrix();
        CropUtils.loadMatrix(savedInstanceState, KEY_PREVIEW_MATRIX, previewMatrix);
        prevCropRect = savedInstanceState.getParcelable(KEY_PREVIEW_RECT);
        prevBackgroundColor = savedInstanceState.getInt(KEY_PREVIEW_BACKGROUND, DEFAULT_BACKGROUND_COLOR);

        // 切り取り位置を教える。
        RectF cropped = savedInstanceState.getParcelable(KEY_CROPPED_IMAGE_RECT);
        // The cropped rect goes back to the model before the matrix is applied to the transform
        // view.
        editModel.setCroppedImageSize(cropped);
        transImageView.setImageMatrix(tempMatrix);
        transImageView.invalidate();
        
        if (savedInstanceState.getBoolean(KEY_IS_SAVE_CROP_IMAGE)) { //編集中
            // The composite is rebuilt off the main thread; onResult gets the bitmap, or null if
            // building failed.
            HandyAsyncTaskEx taskEx = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
                
                private Bitmap bitmap;
                private long loadingDuration;
                
                @Override
                public boolean executeExceptionSafely() throws Exception {
                    loadingDuration = System.currentTimeMillis();
                    // Built from the holder's crop source image, not from this object's field.
                    bitmap = editCtrlHolder.getCombineImage(editCtrlHolder.getCropSourceImage(), CombineMode.CROP);
                    return bitmap != null;
                }
                
                @Override
                public void onResult(boolean success, Exception e) {
                    // On failure the bitmap is null, and postRestore then skips changeBitmap.
                    stagePhotoView.setImageBitmap(bitmap);
                    loadingDuration = System.currentTimeMillis() - loadingDuration;
                    LOG.debug("loading duration: " + loadingDuration);
                    // The restore is held back until at least 1000 ms after loading began. For
                    // example, a 300 ms load is followed by a 700 ms delay. If loading takes 1000
                    // ms or more, postRestore is called without delay.
                    long durationMinimum = 1000;
                    if (loadingDuration < durationMinimum) {
                        long durationDelay = durationMinimum - loadingDuration;
                        postRestore(ratio, durationDelay, bitmap);
                    } else {
                        postRestore(ratio, 0, bitmap);
                    }
                }
                
            });
            taskEx.executeOnMultiThreaded();
        } else { //未編集
            // The unedited path uses a fixed 1000 ms delay with the bitmap held in this object.
            postRestore(ratio, 1000, cropSourceImage);
        }
    }
    
    /**
     * After the delay, applies the crop view model, marks the thumbnail for update and refreshes
     * the ratio UI. The bitmap goes to the transform controller only when it is non-null, and
     * filter thumbnails are refreshed only for the FILTER edit type.
     */
    private void postRestore(final CropRatio ratio, long delay, final Bitmap bitmap) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cropView.applyModel();
                editModel.setIsNeedToUpdateThumbnail(true);
                transformController.updateRatioUI(ratio);
                if(bitmap != null) {
                    transformController.changeBitmap(bitmap);
                    if (editModel.getEditType() == EditType.FILTER) {
                        editCtrlHolder.getFilterCtrl().updateThumbnailIfNecessary();
                    }
                }
            }
        }, delay);
    }
    
    /**
     * Runs on the capture thread; MESSAGE_CAPTURE goes to capture with the link id, and any other
     * message is ignored.
     */
    private class ImageHandler extends Handler {
        public ImageHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MESSAGE_CAPTURE:
                    capture(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the zoom factor for a 90-degree rotation and its inverse, plus which one the next
     * rotation uses.
     */
    private static class RotateInfo {
        /** true: 回転したばかりの状態。falseは逆順 */
        boolean rotated;
        /** 回転時に掛けるスケール係数 */
        float scaleRotate;
        /** 元に戻すときに掛けるスケール係数 */
        float scaleReturn;
        /** true: 画像の縦横比が表示領域より縦長 */
        final boolean isFitHeight;

        public RotateInfo(float rectHeight, float rectWidth, Size decoAreaSize) {
            // Example: a 600-wide, 900-tall rect gives 1.5, and a 1080x1440 deco area gives about
            // 1.333, so isFitHeight is true.
            final float scale = rectHeight / rectWidth;
            final float decoAreaScale = (float)decoAreaSize.height / decoAreaSize.width;
            this.isFitHeight = scale > decoAreaScale;
        }
        
        public boolean isInited() {
            // Both factors stay 0 until the first rotate after construction sets them.
            return (scaleRotate != 0) & (scaleReturn != 0);
        }

        public float getScale() {
            // rotated true means the last step was the forward rotation, so the inverse factor
            // comes next.
            return rotated ? scaleReturn : scaleRotate;
        }
    }

}

/*
 * A custom View that shades everything outside a crop frame and draws a thirds grid, a frame
 * outline and bitmap handles. Touch lets the user resize the frame by a handle or drag it.
 * CropModel does the geometry, while CropView keeps the live cropRect, pushes it to a CurtainView
 * through setCurtain and reports changes to an OnCropChangeListener. Each animation records a
 * start time; onDraw works out the elapsed time, interpolates, and in crop mode calls invalidate
 * again while any hasXxx flag is set. onDraw draws nothing until imageRect is set, unless curtain
 * mode is on.
 */
package jp.quatenex.linecamera.android.common.widget.crop;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.widget.crop.utils.CropUtils;

public class CropView extends View {

	private final boolean DEBUG = false;
	
	/**
	 * Set by reset() and cleared when the layout animation finishes; while true, onTouchEvent
	 * swallows touches without acting on them.
	 */
	private boolean isResetProcess;
	
	/**
	 * Most callbacks are fired from the draw loop, so they run on the UI thread once per frame;
	 * onChangedRatio is also sent on every frame of a layout animation.
	 */
	public interface OnCropChangeListener {
		
		public void onChangedRatio(CropRatio ratio, RectF newRect, boolean isTakePicture);
		public void onCropStart();
		public void onCropFinish(RectF newRect);
		public void onFitFillAnimation(float value);
		public void onCropAnimationStart(RectF from, RectF to);
		public void onFinishAnimation();
	}

	/**
	 * viewRect is the area painted with the shade; cropRect is the live frame in view coordinates
	 * and is mutated in place by interpolation; cropImageRect is the last target passed to crop or
	 * rotate.
	 */
	RectF viewRect;
	RectF imageRect;
	RectF cropRect;
	RectF cropImageRect;
	private CurtainView curtainView;
	
	private Bitmap leftTopIcon;
	private Bitmap leftTopIconTab;
	private Bitmap rightTopIcon;
	private Bitmap rightTopIconTab;
	private Bitmap widthIcon;
	private Bitmap widthIconTab;
	private Bitmap heightIcon;
	private Bitmap heightIconTab;
	private int circleRadius;
	
	/**
	 * Defaults that setup() replaces with skin colours: bgColor gives the opaque shade outside
	 * crop mode, and shadowColor the translucent one inside it.
	 */
	private int shadowColor = Color.parseColor("#f5f5f5");
	private int bgColor = Color.parseColor("#f5f5f5");
	
	private int lineColor = Color.BLUE;
	private final Paint shadowPaint = new Paint();
	private final Paint outlinePaint = new Paint();
    private final Paint gridLinePaint = new Paint();
    private final Paint gridOutLinePaint = new Paint();
    /**
     * Its alpha is used when drawing the handle bitmaps, so hideOutline and the outline animation
     * fade the handles through it.
     */
    private final Paint circlePaint = new Paint();
    /**
     * Dash of 5 px drawn and 10 px skipped, applied to the outline while a gesture is active.
     */
    private DashPathEffect outlineDashEffect = new DashPathEffect(new float[] {5, 10}, 0);

	public RectF testRect = new RectF();
	private final Paint testPaint = new Paint();
	private final Paint testPaint2 = new Paint();
	public float[] lines = null;
	
	private CropModel cropModel;
	
	private CropRatio cropRatio = CropRatio.FREE;
	
	private Mode state = Mode.NONE;
	
	/**
	 * Times in milliseconds. Each animation waits OFFSET ms after its start, then interpolates
	 * over DURATION ms. The grid, for example, waits 300 ms, fades in over the first 15% (225 ms),
	 * holds until 70% (1050 ms) and fades out over the last 450 ms.
	 */
	private final int LAYOUT_DURATION = 150;
	private final int LAYOUT_OFFSET = 50;
	private final int CROP_DURATION = 200;
	private final int CROP_OFFSET = 1500;
	private final int GRID_DURATION = 1500;
	private final int GRID_OFFSET = 300;
	private final int OUTLINE_DURATION = 200;
	private final int OUTLINE_OFFSET = 300;
	private final float TIME_FADE_IN = 0.15f;
	private final float TIME_FADE_OUT = 0.7f;
	private final int GRID_LINE_ALPHA = 160;
	
	/**
	 * Ratio that reset() goes back to; it is set by the four-argument initialize or by
	 * setOriginalRadio.
	 */
	private CropRatio originalRadio;
	
	/**
	 * prevRect is where the crop animation starts and animationCropRect is where it ends.
	 * reserveCrop stays true from crop() until the animation completes, so resumeCropAnimation can
	 * restart it after a stop.
	 */
	private AnimationParam cropAnimation;
	boolean isStartCropAnimation;
	private boolean reserveCrop;
	private RectF animationCropRect;
	private RectF prevRect;

	private boolean hasLayoutAnimation;
	private boolean hasCropAnimation;
	private boolean hasGridAnimation;
	private boolean hasOutlineAnimation;
	private boolean hasFitFillAnimation;
	private boolean showGridLine;
	private boolean cropMode;
	private boolean autoCrop;
	
	/**
	 * Set by startOutlineAnimation; while it is true, the end of the outline fade reports
	 * onFinishAnimation instead of starting a grid animation.
	 */
	private boolean blockGridAnimaiton;
	
    private CropModel.Anchor selectedAnchor;
    
	/**
	 * No-op default so that callbacks can be invoked before a listener is registered.
	 */
	private OnCropChangeListener cropListener = new NullOnCropChangeListener();
	
	private AnimationParam fitFillAnimation;
	private AnimationParam layoutAnimation;
	private AnimationParam gridAnimation;
	private AnimationParam outlineAnimation;
	
	/**
	 * Toggled between FIT and FILL; the view only reports it and the fit/fill progress, and leaves
	 * its own frame unchanged.
	 */
	AutoScale autoScale = AutoScale.FIT;
	
	/**
	 * Start and target of the layout animation. The start is captured on the first animated frame,
	 * and the target is a copy so that later writes to animationCropRect do not move it.
	 */
	private RectF layoutPrevRect = null;
	private RectF layoutAnimationCropRect = null;
	
	/**
	 * Tolerance in ms: isCorpAnimation treats the crop animation as running from 50 ms before it
	 * starts moving to 50 ms after it ends.
	 */
	private int tick = 50;
    /**
     * Touch-down point. Deltas in MOVE are measured from here, not from the previous move event,
     * so the model gets the total offset since the finger went down.
     */
    private PointF prev = new PointF();
    
    /**
     * The frame stored when crop mode is left, and restored when it is entered again.
     */
    private RectF prevCropRect;
    
	/**
	 * Holds the listener that View would normally keep. onTouchEvent passes each event on to it
	 * and ignores its return value.
	 */
	private OnTouchListener touchListener;
    
    public PointF p1, p2, p3, p4;
    
    /**
     * offset is the delay in ms before interpolation begins, and duration is its length. The
     * caller sets startTime right after construction.
     */
    private class AnimationParam {
    	
    	private final int offset;
    	private final int duration;
    	private long startTime;
    	
    	public AnimationParam(int offset, int duration) {
			this.offset = offset;
			this.duration = duration;
		}
	}
    
	/**
	 * NONE is idle. The first handle grab moves to CROP, and releasing it moves to MOVE, where a
	 * new down either grabs a handle again or drags the frame. State goes back to NONE when the
	 * crop animation completes.
	 */
	public static enum Mode {
		NONE, CROP, MOVE;
	}
	
	public CropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}
	
	/**
	 * Renders the drawable at its intrinsic size into a new ARGB bitmap; Bitmap.createBitmap
	 * throws if that width or height is not positive.
	 */
	private Bitmap getBitmapDrawable(Drawable drawable) {
		Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		drawable.setBounds(0,  0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bm;
	}
	
	public CropView(Context context, AttributeSet attrs) {
	    super(context, attrs);
		setup(context);
	}

	public CropView(Context context) {
		super(context);
		setup(context);
	}
	
	@SuppressWarnings("deprecation")
	private void setup(Context context) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
		    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	    Resources resources = context.getResources();
	    
	    // Diagonally opposite corners share one image pair (see drawAnchor), so four pairs cover
	    // eight handles.
	    leftTopIcon = getBitmapDrawable(SkinStyleHelper.buildScaleButtonDrawable(resources, R.drawable.camera_album_btn_bg_layer00_skin_flat, R.drawable.camera_album_btn_scale01_layer01_skin_flat, false));
	    leftTopIconTab = getBitmapDrawable(SkinStyleHelper.buildScaleButtonDrawable(resources, R.drawable.camera_album_btn_bg_layer00_skin_flat, R.drawable.camera_album_btn_scale01_layer01_skin_flat, true));
		rightTopIcon = getBitmapDrawable(SkinStyleHelper.buildScaleButtonDrawable(resources, R.drawable.camera_album_btn_bg_layer00_skin_flat, R.drawable.camera_album_btn_scale02_layer01_skin_flat, false));
		rightTopIconTab = getBitmapDrawable(SkinStyleHelper.buildScaleButtonDrawable(resources, R.drawable.camera_album_btn_bg_layer00_skin_flat, R.drawable.camera_album_btn_scale02_layer01_skin_flat, true));
		widthIcon = getBitmapDrawable(SkinStyleHelper.buildScaleButtonDrawable(resources, R.drawable.crop_handle_v_layer00_skin_flat, false));
		widthIconTab = getBitmapDrawable(SkinStyleHelper.buildScaleButtonDrawable(resources, R.drawable.crop_handle_v_layer00_skin_flat, true));
		heightIcon = getBitmapDrawable(SkinStyleHelper.buildScaleButtonDrawable(resources, R.drawable.crop_handle_h_layer00_skin_flat, false));
		heightIconTab = getBitmapDrawable(SkinStyleHelper.buildScaleButtonDrawable(resources, R.drawable.crop_handle_h_layer00_skin_flat, true));
		
		circleRadius = GraphicUtils.dipsToPixels(7.5f);
	     
	    shadowColor = SkinHelper.getColorFromAttr(R.attr.color_fg02_10);
	    bgColor = SkinHelper.getColorFromAttr(R.attr.color_bg01_03);
	    lineColor = SkinHelper.getColorFromAttr(R.attr.color_fg01_01);
	    
	    // The shade starts opaque in bgColor; setCropMode(true) switches it to shadowColor and
	    // fades its alpha from 0 to 210.
	    shadowPaint.setColor(bgColor);
	    
	    outlinePaint.setColor(lineColor);
	    outlinePaint.setStrokeWidth(3f);
	    outlinePaint.setStyle( Paint.Style.STROKE );
	    outlinePaint.setAntiAlias(true);

        gridLinePaint.setColor(Color.WHITE);
        gridLinePaint.setStrokeWidth( 2f );
        gridLinePaint.setStyle( Paint.Style.STROKE );
        gridLinePaint.setStrokeJoin( Paint.Join.BEVEL );
        gridLinePaint.setAntiAlias( true );
        gridLinePaint.setAlpha(GRID_LINE_ALPHA);
        
        gridOutLinePaint.setColor(Color.parseColor("#20000000"));
        gridOutLinePaint.setStrokeWidth( 0.5f );
        gridOutLinePaint.setStyle( Paint.Style.STROKE );
        gridOutLinePaint.setStrokeJoin( Paint.Join.BEVEL );
        gridOutLinePaint.setAntiAlias( true );
        gridOutLinePaint.setAlpha(GRID_LINE_ALPHA);
        
        testPaint.setColor(Color.BLACK);
        testPaint.setStyle( Paint.Style.STROKE );
	    
        testPaint2.setColor(Color.BLUE);
        testPaint2.setAlpha(128);
        testPaint2.setStyle( Paint.Style.FILL );
        }
	
	/**
	 * Drops the model so that the next onDraw rebuilds it from the view's current size and
	 * padding, then applies the current cropRatio.
	 */
	public void initialize(RectF imageRect, CurtainView curtainView) {
		this.imageRect = imageRect;
		this.curtainView = curtainView;
		this.cropModel = null;
		invalidate();
	}
	
	
	/**
	 * Builds the model from the given view rect. If cropRect is still null, changeRatio sets the
	 * frame at once; otherwise it animates from the current frame to the new one.
	 */
	public void initialize(RectF rect, RectF imageRect, CurtainView curtainView, CropRatio cropRatio) {
		this.viewRect = rect;
		this.imageRect = imageRect;
		this.curtainView = curtainView;
		this.originalRadio = cropRatio;
		cropModel = new CropModel(rect, imageRect, getPaddingTop());
		changeRatio(cropRatio);
		invalidate();
	}
	
	/**
	 * Needs the model to exist, meaning after the four-argument initialize or the first draw.
	 */
	public void setImageRect(RectF imageRect) {
		this.imageRect = imageRect;
		cropModel.setImageRect(this.imageRect);
	}
	
	/**
	 * Restores the original ratio, clears the model's image crop and rotation, and animates the
	 * frame to the result with a grid flash. Touches stay blocked until the layout animation
	 * clears isResetProcess.
	 */
	public void reset() {
		cropRatio = originalRadio;
		isResetProcess = true;
		cropModel.resetCropImageRect();
		cropModel.setIsRotated(false);
		animationCropRect = cropModel.apply(cropRatio, cropMode);
		updateInitRect(animationCropRect);
		startLayoutAnimation();
		startGridAnimation();
		invalidate();
	}

	public CropRatio getOriginalRaitio() {
		return originalRadio;
	}
	
	public void setOriginalRadio(CropRatio radio) {
		originalRadio = radio;
	}
	
	/**
	 * Copies the start rect so the caller's object stays separate. Clearing isStartCropAnimation
	 * makes onCropAnimationStart fire again on the first moving frame.
	 */
	public void crop(RectF prevRect, RectF afterCropRect) {
		this.prevRect = new RectF();
		this.prevRect.set(prevRect);
		isStartCropAnimation = false;
		this.crop(afterCropRect);
	}
	
	
	/**
	 * Asks the model for the frame that fits cropImageRect and schedules the crop animation toward
	 * it, which stays still for CROP_OFFSET (1500 ms) before moving.
	 */
	private void crop(RectF afterCropRect) {
		reserveCrop = true;
		cropImageRect = afterCropRect;
		animationCropRect = cropModel.crop(cropImageRect);
		updateInitRect(animationCropRect);
		startCropAnimation();
		invalidate();
	}

	/**
	 * Toggles rotation and replaces the frame at once, with no animation, updating the curtain in
	 * the same step.
	 */
	public void rotate(RectF newRect) {
		cropModel.setIsRotated(!cropModel.isRotated());
		cropImageRect = newRect;
		cropRect = cropModel.rotate(cropImageRect);
		curtainView.setCurtain(cropRect);
		updateInitRect(cropRect);
		invalidate();
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		touchListener = l;	
	}
	
	public void setOnCropChangeListener(OnCropChangeListener listener) {
		this.cropListener = listener;
	}

	/**
	 * Rotation is cleared after setCropRatio because setCropRatio recomputes the frame from the
	 * model first.
	 */
	private void changeRatio(CropRatio newRatio) {
		autoScale = AutoScale.FIT;
		setCropRatio(newRatio, false);
		if (cropModel != null) {
			cropModel.setIsRotated(false);	
		}
	}
	
	/**
	 * FREE keeps the current frame, only switching the model's ratio and autoScale to FILL, and
	 * reports the live cropRect rather than a copy. Any other ratio resets the image crop and
	 * computes a new frame.
	 */
	public void setCropRatio(CropRatio newRatio) {
		if (newRatio == CropRatio.FREE) {
			autoScale = AutoScale.FILL;
			cropRatio = CropRatio.FREE;
			cropModel.setCropRatio(CropRatio.FREE);
			invalidate();
			cropListener.onChangedRatio(newRatio, cropRect, false);
		} else {
			changeRatio(newRatio);
		}
	}
	
	/**
	 * Flips FIT and FILL, then reports progress from 0 to 1 through onFitFillAnimation and flashes
	 * the grid.
	 */
	public AutoScale toggleFitFill() {
		switch (autoScale) {
		case FIT:
			autoScale = AutoScale.FILL;
			break;
			
		case FILL:
			autoScale = AutoScale.FIT;
			break;
		}
		startFitFillAnimation();
		startGridAnimation();
		invalidate();
		return autoScale;
	}
	
	
	/**
	 * Same as the FILL branch of toggleFitFill, but without the grid flash.
	 */
	public void forceFill() {
		autoScale = AutoScale.FILL;
		startFitFillAnimation();
		invalidate();
	}

	/**
	 * Reflects the layout animation alone; crop, grid, outline and fit/fill animations do not
	 * count here.
	 */
	public boolean isAnimating() {
		return hasLayoutAnimation;
	}

	private void updateInitRect(RectF newRect) {
		RectF newInitRect = new RectF();
		newInitRect.set(newRect);
	}

	/**
	 * Does nothing but store the ratio while the model is null. With no frame yet, the new one is
	 * set directly; otherwise it becomes the target of a layout animation, and the listener
	 * receives a copy of the frame as it is before the animation.
	 */
	private void setCropRatio(CropRatio newRatio, boolean isTakePicture) {
		cropRatio = newRatio;
		if (cropModel != null) {
			cropModel.resetCropImageRect();
			if (cropRect == null) {
				cropRect = cropModel.apply(newRatio, cropMode);
				updateInitRect(cropRect);	
			} else {
				animationCropRect = cropModel.apply(newRatio, cropMode);
				updateInitRect(animationCropRect);
				startLayoutAnimation();
			}
			RectF newRect = new RectF();
			newRect.set(cropRect);
			cropListener.onChangedRatio(newRatio,newRect, isTakePicture);
			invalidate();
		}
	}

	public RectF getTempFullRect(CropRatio cropRatio) {
		return cropModel.getTempFullRect(cropRatio);
	}
	
	public RectF getTempCropRect(CropRatio cropRatio) {
		return cropModel.getTempCropRect(cropRatio);
	}

	/**
	 * Waits 50 ms, then runs for 200 ms.
	 */
	private void startFitFillAnimation() {
		hasFitFillAnimation = true;
		fitFillAnimation = new AnimationParam(50, 200);
		fitFillAnimation.startTime = System.currentTimeMillis();
	}

	private void startLayoutAnimation() {
		hasLayoutAnimation = true;
		layoutAnimation = new AnimationParam(LAYOUT_OFFSET, LAYOUT_DURATION);
		layoutAnimation.startTime = System.currentTimeMillis();
		layoutAnimationCropRect = new RectF(animationCropRect);
		
	}

	/**
	 * Linear interpolation from the captured start to the target. For example, at runtime 125 ms,
	 * coef = (125 - 50) / 150 = 0.5, so a left edge going from 0 to 100 is drawn at 50. After 200
	 * ms the frame snaps to the target and the curtain is updated.
	 */
	private void drawLayoutAnimation(long time) {
		if (hasLayoutAnimation) {
			// Captured on the first draw after the start, so the animation begins from whatever
			// the frame is on that frame.
			if (layoutPrevRect == null) {
				layoutPrevRect = new RectF();
				layoutPrevRect.set(cropRect);	
			}
			long runtime = time - layoutAnimation.startTime;
				if (runtime >= layoutAnimation.offset) {
					if (runtime > layoutAnimation.offset + layoutAnimation.duration) {
						hasLayoutAnimation = false;
						isResetProcess = false;
						// set() copies into the existing object, so references already passed to
						// the listener follow the final frame.
						cropRect.set(layoutAnimationCropRect);
						curtainView.setCurtain(cropRect);
						layoutAnimationCropRect = null;
						layoutPrevRect = null;
					} else {
						float coef = (float)(runtime - layoutAnimation.offset) / layoutAnimation.duration;						
						float left = layoutPrevRect.left + ((layoutAnimationCropRect.left - layoutPrevRect.left) * coef);
						float top = layoutPrevRect.top + ((layoutAnimationCropRect.top - layoutPrevRect.top) * coef);
						float right = layoutPrevRect.right + ((layoutAnimationCropRect.right - layoutPrevRect.right) * coef);
						float bottom = layoutPrevRect.bottom + ((layoutAnimationCropRect.bottom - layoutPrevRect.bottom) * coef);
						cropRect.set(left, top, right, bottom);
					}
				}
				// Sent on every frame while the animation is active, including the delay frames
				// before the frame moves.
				cropListener.onChangedRatio(cropRatio, cropRect, false);	
		}
	}

	/**
	 * Sets the grid, outline and handle alphas to zero; they stay hidden until a grid or outline
	 * animation or setShowGridLine sets alpha again.
	 */
	public void hideOutline() {
		hasGridAnimation = false;
        gridLinePaint.setAlpha(0);
        gridOutLinePaint.setAlpha(0);
        this.circlePaint.setAlpha(0);
        this.outlinePaint.setAlpha(0);
        invalidate();
	}
	
	/**
	 * Hides the outline and handles, then fades them in from alpha 0 to 255 after a 300 ms wait,
	 * over 200 ms.
	 */
	public void startOutlineAnimation() {
		blockGridAnimaiton = true;
		
		this.circlePaint.setAlpha(0);
        this.outlinePaint.setAlpha(0);
		hasOutlineAnimation = true;
		outlineAnimation = new AnimationParam(OUTLINE_OFFSET, OUTLINE_DURATION);
		outlineAnimation.startTime = System.currentTimeMillis();
		invalidate();
	}
	
	/**
	 * At runtime 400 ms, coef = (400 - 300) / 200 = 0.5, so alpha is 127. At the end, alpha is 255
	 * and autoCrop is cleared, which lets the shade and grid draw again.
	 */
	private void drawOutlineAnimation(long time) {
		if (hasOutlineAnimation) {
			long runtime = time - outlineAnimation.startTime;
			int alpha = 0;
			if (runtime < outlineAnimation.offset) {
				alpha = 0;
			} else if (runtime > outlineAnimation.offset + outlineAnimation.duration) {
				alpha = 255;
				hasOutlineAnimation = false;
				autoCrop = false;
				if (! blockGridAnimaiton) {
					startGridAnimation();
					blockGridAnimaiton = false;
				} else {
					cropListener.onFinishAnimation();
				}
				invalidate();
			} else  {
				float coef = (float)(runtime - outlineAnimation.offset) / outlineAnimation.duration;
				alpha = (int) (255 * coef);
			}
			this.outlinePaint.setAlpha(alpha);
			this.circlePaint.setAlpha(alpha);
		}
	}

	public void startGridAnimation() {
		hasGridAnimation = true;
		gridAnimation = new AnimationParam(GRID_OFFSET, GRID_DURATION);
		gridAnimation.startTime = System.currentTimeMillis();
	}

	/**
	 * autoCrop hides the grid whatever the animation state. When no grid animation is running, the
	 * alphas are left as they are, so a grid shown by setShowGridLine(true) stays visible.
	 */
	private void drawGridAnimation(long time) {
		if (autoCrop) {
			gridLinePaint.setAlpha(0);
	        gridOutLinePaint.setAlpha(0);	
		} else {
			if (hasGridAnimation) {			
				long runtime = time - gridAnimation.startTime;
				int alpha = 0;

				if (runtime < gridAnimation.offset) {
					alpha = 0; 
				} else if (runtime > gridAnimation.offset + gridAnimation.duration) {
					alpha = 0;
					hasGridAnimation = false;
					cropListener.onFinishAnimation();
				} else {
					// Examples: runtime 400 ms gives coef 0.067, which is in the fade-in, so alpha
					// = 0.067 / 0.15 * 160 = 71. Runtime 1650 ms gives coef 0.9, so scale = 0.2 /
					// 0.3 = 0.667 and alpha = 53.
					float coef = (float)(runtime - gridAnimation.offset) / gridAnimation.duration;
					if (coef < TIME_FADE_IN) {
						alpha = (int) ((coef / TIME_FADE_IN) * GRID_LINE_ALPHA); 
					} else if (coef < TIME_FADE_OUT) {
						alpha = GRID_LINE_ALPHA;
					} else {
						coef = coef - TIME_FADE_OUT;
						float scale = coef / (1 - TIME_FADE_OUT);
						alpha = (int) (GRID_LINE_ALPHA * (1 - scale));
					}
				}
		        gridLinePaint.setAlpha(alpha);
		        gridOutLinePaint.setAlpha(alpha);
			}
		}
	}
	
	/**
	 * True when the elapsed time is between 1450 ms and 1750 ms. During most of the 1500 ms wait
	 * it returns false, so touches still reach the gesture code, and a handle grab then stops the
	 * pending animation.
	 */
	public boolean isCorpAnimation() {
    	if (hasCropAnimation && cropAnimation != null) {
    		long time = System.currentTimeMillis() - cropAnimation.startTime;
    		if (time + tick >= cropAnimation.offset && time - tick <= cropAnimation.offset + cropAnimation.duration) {
    			return true;
    		}
    	}
    	return false;
    }
	
	public void startCropAnimation() {
		hasCropAnimation = true;
		cropAnimation = new AnimationParam(CROP_OFFSET, CROP_DURATION);
		cropAnimation.startTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns false when no crop animation is pending. While the rect still waits, it moves the
	 * start time back so that the next frame has runtime = CROP_OFFSET + 100. That gives coef =
	 * 100 / 200 = 0.5, so the rect jumps halfway to its target at once and finishes within about
	 * 100 ms.
	 */
	public boolean cancelCropAnimation() {
		if (! hasCropAnimation) {
			return false;
		} else {
			long now = System.currentTimeMillis();
		    long delta = now - cropAnimation.startTime;
	        if (delta < CROP_OFFSET) {
	        	// move the start back so the crop animation begins right away
		        cropAnimation.startTime = now - CROP_OFFSET - 100L;
	        }
	        return true;
		}
	}
	
	/**
	 * Pushes the frame, possibly halfway through the animation, to the curtain and drops the start
	 * and target rects. reserveCrop is left set, so resumeCropAnimation can commit again from
	 * here.
	 */
	public void stopCropAnimation() {
		curtainView.setCurtain(cropRect);
		hasCropAnimation = false;
		prevRect = null;
		animationCropRect = null;
	}
	
	/**
	 * Re-commits with a rect of the current frame's size at the origin, which restarts the full
	 * 1500 ms delay.
	 */
	public boolean resumeCropAnimation() {
		if (! reserveCrop) {
			return false;
		}
		crop(new RectF(0, 0, cropRect.width(), cropRect.height()));	
		return true;
	}
	
	/**
	 * The start rect is captured lazily when the private crop was used. For example, at runtime
	 * 1600 ms, coef = (1600 - 1500) / 200 = 0.5.
	 */
	private void drawCropAnimation(long time) {
		if (hasCropAnimation) {
			if (prevRect == null) {
				prevRect = new RectF();
				prevRect.set(cropRect);
				isStartCropAnimation = false;
			}
			
			long runtime = time - cropAnimation.startTime;
			
			if (runtime >= cropAnimation.offset) {
				if (runtime > cropAnimation.offset + cropAnimation.duration) {
					// cropRect becomes the model's returned rect object itself, not a copy. The
					// grid then fades out, the gesture state goes back to NONE and the listener
					// gets onCropFinish.
					cropRect = animationCropRect;
					setShowGridLine(false);
					stopCropAnimation();
					reserveCrop = false;

					state = Mode.NONE;
		    		selectedAnchor = CropModel.Anchor.NONE;
					cropListener.onCropFinish(cropRect);
				} else {
					float coef = (float)(runtime - cropAnimation.offset) / cropAnimation.duration;
					float left = prevRect.left + ((animationCropRect.left - prevRect.left) * coef);
					float top = prevRect.top + ((animationCropRect.top - prevRect.top) * coef);
					float right = prevRect.right + ((animationCropRect.right - prevRect.right) * coef);
					float bottom = prevRect.bottom + ((animationCropRect.bottom - prevRect.bottom) * coef);
					cropRect.set(left, top, right, bottom);
					
					curtainView.setCurtain(cropRect);
					
					// Fires once per animation, on the first frame that moves, not during the
					// delay.
					if (! isStartCropAnimation) {
						isStartCropAnimation = true;
						cropListener.onCropAnimationStart(prevRect, animationCropRect);	
					}
				}
			} 
		}
		
	}

	/**
	 * true shows the grid at full alpha with no animation. false starts a grid animation with no
	 * delay, backdated by 1000 ms: coef 0.667 lies in the hold phase, so the grid fades out about
	 * 50 ms later and is gone about 500 ms after the call.
	 */
	public void setShowGridLine(boolean flag) {
		hasGridAnimation = false;
		showGridLine = flag;
		if (flag) {
			gridLinePaint.setAlpha(GRID_LINE_ALPHA);
	        gridOutLinePaint.setAlpha(GRID_LINE_ALPHA);	
		} else {
			hasGridAnimation = true;
			gridAnimation = new AnimationParam(0, GRID_DURATION);
			gridAnimation.startTime = System.currentTimeMillis() - 1000L;
		}
		invalidate();
	}

	/**
	 * While true, the shade and grid are not drawn; the end of the outline animation clears it.
	 */
	public void setAutoCrop(boolean flag) {
		autoCrop = flag;
	}

	/**
	 * Entering crop mode fades the translucent shade in over 200 ms. Leaving it restores the
	 * opaque shade. Entering with no stored frame recomputes one through setCropRatio and returns
	 * early.
	 */
	public void setCropMode(boolean flag) {
		cropMode = flag;
		
		if (cropMode) {
			shadowPaint.setColor(shadowColor);
			ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
			valueAnimator.setDuration(CROP_DURATION);
			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float value = (Float)animation.getAnimatedValue();
					int alpha = (int) (210 * value);
					shadowPaint.setAlpha(alpha);
					invalidate();
				}
			});
			valueAnimator.start();
		} else {
			shadowPaint.setColor(bgColor);
			shadowPaint.setAlpha(255);
		}
		if (cropMode) {
			if (prevCropRect == null) {
				cropRect = null;
				setCropRatio(cropRatio, true);
				return;
			} else {
				cropRect = prevCropRect;
			}
		} else {
			// The frame is moved to the origin and scaled so the matching side grows by twice the
			// top padding, then centred on the other axis. For example, a 600x800 frame in a
			// 1080x1920 view with padding 60 is scaled by 720/600 = 1.2 to 720x960 and placed at y
			// = (1920 - 960) / 2 = 480, x = 0.
			prevCropRect = cropRect;
			
			RectF rect = new RectF();
			rect.set(cropRect);
			
			int offset = getPaddingTop();
			// The frame counts as fit-by-height when its height-to-width ratio is larger than the
			// view's.
			boolean isFitHeight = rect.height() / rect.width() > viewRect.height() / viewRect.width();
			float scale = 1f;
			if (isFitHeight) {
				scale = ((rect.height() + offset * 2) / rect.height());
			} else {
				scale = ((rect.width() + offset * 2) / rect.width());
			}
			Matrix matrix = new Matrix();
			matrix.postTranslate(-prevCropRect.left, -prevCropRect.top);
			matrix.postScale(scale, scale);
			matrix.mapRect(rect);
			float x = 0f;
			float y = 0f;
			Matrix matrix2 = new Matrix();
			if (isFitHeight) {
				x = (getWidth() - rect.width()) /2;
			} else {
				y = (getHeight() - rect.height()) /2;
			}
			matrix2.postTranslate(x, y);
			matrix2.mapRect(rect);
			
			cropRect = new RectF();
			CropUtils.roundRect(cropRect, rect);
		}
		// Both the entering-with-stored-frame and leaving paths report a copy of the frame with
		// isTakePicture true.
		curtainView.setCurtain(cropRect);
		RectF newRect = new RectF();
		newRect.set(cropRect);
		cropListener.onChangedRatio(cropRatio, newRect, true);
		invalidate();
	}
	
	public CropModel.Anchor getSelectedAnchor() {
		return selectedAnchor;
	}

	/**
	 * Returns false outside crop mode so touches fall through to views below. The return value is
	 * true while a gesture state is active.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!cropMode) {
			return false;
		}
		// consume touches while resetting or animating the crop
		if (isResetProcess || isCorpAnimation()) {
			return true;
		}
		
		if (touchListener != null) {
			touchListener.onTouch(this, event);			
		}
		
        float x = event.getX();
        float y = event.getY();
        
        switch (event.getActionMasked()) {
        	case MotionEvent.ACTION_DOWN: {
        		prev = new PointF(x, y);
        	    if (state == Mode.NONE) {
        		    // Syncs the model with the live frame before hit-testing, since animations may
        		    // have changed cropRect.
        		    cropModel.applyCropRect(cropRect);
        		    if( cropModel.selectEdge( x, y ) ) {
        		    	selectedAnchor = cropModel.getCurrentState();
        		    	stopCropAnimation();
        	            state = Mode.CROP;
        	            cropListener.onCropStart();
        		    }
        	    } else if (state == Mode.MOVE) {
            		if( cropModel.selectEdgeInMove( x, y ) ) {
            			stopCropAnimation();
	                    state = Mode.CROP;
	                }
            		// In MOVE, the anchor is read from the model and the animation is stopped
            		// whether or not selectEdgeInMove hit a handle.
            		selectedAnchor = cropModel.getCurrentState();
            		stopCropAnimation();
            	}
        	    break;
        	}
        	
        case MotionEvent.ACTION_UP:
        	// Releasing after a resize turns CROP into MOVE. Releasing in CROP or MOVE commits the
        	// frame through crop(), which schedules the delayed animation to the model's fitted
        	// frame. A release in NONE changes nothing.
        	if (state == Mode.CROP) {
        		state = Mode.MOVE;
        		cropModel.reset();
        		cropModel.updateMoveRect(cropRect);
        		crop(new RectF(0, 0, cropRect.width(), cropRect.height()));
        	} else if (state == Mode.MOVE) {
        		cropModel.updateMoveRect(cropRect);
        		crop(new RectF(0, 0, cropRect.width(), cropRect.height()));
        	}
        	
        	break;

        case MotionEvent.ACTION_MOVE:

	        // Resizing passes the absolute finger position to the model; moving passes the offset
	        // from the down point.
	        if( state == Mode.CROP) {
		        cropRect = cropModel.cropCurrentSelection(cropRatio, x, y);
		        curtainView.setCurtain(cropRect);
	        } else 	if (state == Mode.MOVE) {
	    		float xGap = x - prev.x;
	    		float yGap = y - prev.y;
		        cropRect = cropModel.moveCurrentSelection(xGap, yGap);
		        curtainView.setCurtain(cropRect);
	        }
	        break;
        }
        
        invalidate();

        return state != Mode.NONE;
	}

	/**
	 * Draws the shade alone, with no grid or handles, creating viewRect from the view size on
	 * first use.
	 */
	private void drawCurtainMode(Canvas canvas) {
		if (viewRect == null) {
			viewRect = new RectF(0, 0, getWidth(), getHeight());
		}
		canvas.save();
        canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
        canvas.drawRect(viewRect, shadowPaint);
        canvas.restore();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long time = System.currentTimeMillis();
	    if (isInEditMode()) {
	        return;
	    }
	    
	    if (curtainMode) {
	    	drawCurtainMode(canvas);
	    } else if (imageRect == null) {
	    	return;
	    }
		else {
		    
		    // Lazily builds the model for views set up with the two-argument initialize.
		    if (cropModel == null) {
		    	viewRect = new RectF(0, 0, getWidth(), getHeight());
		    	cropModel = new CropModel(viewRect, imageRect, getPaddingTop());
		    	changeRatio(cropRatio);
		    }
		    canvas.save();
		    drawFitFillAnimation(time);
		    drawCropAnimation(time);
		    drawLayoutAnimation(time);
		    if (! autoCrop) {
			    // Clipping with DIFFERENCE paints the shade only outside the frame.
			    canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
			    canvas.drawRect(viewRect, shadowPaint);	
		    }
		    
	        canvas.restore();
	        if (cropMode) {
	        	drawGridAnimation(time);
	        	drawLine(canvas, cropRect);
	        	drawOutlineAnimation(time);
	        	
	        	drawEdge(canvas, cropRect);
	        	if (cropRatio ==  CropRatio.FREE) {
		        	drawCenterCursor(canvas, cropRect);
	        	}
	        	if (hasAnimation()) {
		        	invalidate();
	        	}
	        }
		}
        
	}
	
	/**
	 * Ignored until the model exists.
	 */
	public void setTickPoints(List<PointF> tick) {
		if (cropModel != null) {
			this.cropModel.setTick(tick);	
		}
    }

	private void drawDebug(Canvas canvas) {
		if(p1 != null) {
		canvas.drawCircle(p1.x, p1.y, 10 , testPaint2);
		canvas.drawCircle(p2.x, p2.y, 10 , testPaint2);
		canvas.drawCircle(p3.x, p3.y, 10 , testPaint2);
		canvas.drawCircle(p4.x, p4.y, 10 , testPaint2);
		}
	}

	/**
	 * Reports nothing during the 50 ms delay, then coef values such as (150 - 50) / 200 = 0.5, and
	 * 1f once at the end before clearing the flag.
	 */
	private void drawFitFillAnimation(long time) {
		if (hasFitFillAnimation) {
			long runtime = time - fitFillAnimation.startTime;
			if (runtime < fitFillAnimation.offset) {
			} else if (runtime > fitFillAnimation.offset + fitFillAnimation.duration) {
				cropListener.onFitFillAnimation(1f);
				hasFitFillAnimation = false;
				
			} else  {
				float coef = (float)(runtime - fitFillAnimation.offset) / fitFillAnimation.duration;
				cropListener.onFitFillAnimation(coef);
				
			}
		}
	}
	

    protected Mode getState() {
    	return state;
    }
    
    private boolean hasAnimation() {
    	return hasFitFillAnimation || hasGridAnimation || hasLayoutAnimation || hasCropAnimation || hasOutlineAnimation;
    }
    
    /**
     * Draws rule-of-thirds lines; a 300x600 frame at the origin gets vertical lines at x = 100 and
     * 200, and horizontal lines at y = 200 and 400.
     */
    private void drawLine(Canvas canvas, RectF s) {
   	    float w = s.width();
        float h = s.height();
        float w2 = w / 3.0f;
        float h2 = h / 3.0f;
        float y1 = s.top;
        float y2 = s.top + h;
        float x1 = s.left + w2;
        drawXLine(canvas, y1, y2, x1);
        x1 += w2;
        drawXLine(canvas, y1, y2, x1);
        
        float x2 = s.left;
        float x3 = s.left + w;
        float y = s.top + h2;
        drawYLine(canvas, x2, x3, y);
        y += h2;
        drawYLine(canvas, x2, x3, y);
    }
    
    private float outLineGap = 0.75f; 
    
    private void drawYLine(Canvas canvas, float x1, float x2, float y) {
        canvas.drawLine( x1, y - outLineGap, x2, y - outLineGap, gridOutLinePaint );
        canvas.drawLine( x1, y + outLineGap, x2, y + outLineGap, gridOutLinePaint );
    	canvas.drawLine( x1, y, x2, y, gridLinePaint );
    }
    
    private void drawXLine(Canvas canvas, float y1, float y2, float x) {
    	canvas.drawLine( x - outLineGap, y1, x - outLineGap, y2, gridOutLinePaint );
    	canvas.drawLine( x + outLineGap, y1, x + outLineGap, y2, gridOutLinePaint );
    	canvas.drawLine( x, y1, x, y2, gridLinePaint );
    }
    
    private void drawEdge(Canvas canvas, RectF s) {
    	// 선택 모션일때만 점선으로.
		if (state != Mode.NONE) {
			outlinePaint.setPathEffect(outlineDashEffect);					
		} else {
		    outlinePaint.setPathEffect(null);
		}
        canvas.drawRect( s, outlinePaint );
        
        // Corner coordinates come as x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left.
        float[] points = CropUtils.getCornersFromRect(s);
        drawAnchor(CropModel.Anchor.TOP_LEFT, canvas, points[0], points[1]);
        drawAnchor(CropModel.Anchor.TOP_RIGHT, canvas, points[2], points[3]);
        drawAnchor(CropModel.Anchor.BOTTOM_RIGHT, canvas, points[4], points[5]);
        drawAnchor(CropModel.Anchor.BOTTOM_LEFT, canvas, points[6], points[7]);
    }
    
    /**
     * Edge midpoints come as x,y pairs in the order left, top, right, bottom.
     */
    private void drawCenterCursor(Canvas canvas, RectF s) {
    	float[] points = CropUtils.getCentersFromRect(s);
        drawAnchor(CropModel.Anchor.LEFT, canvas, points[0], points[1]);
        drawAnchor(CropModel.Anchor.TOP, canvas, points[2], points[3]);
        drawAnchor(CropModel.Anchor.RIGHT, canvas, points[4], points[5]);
        drawAnchor(CropModel.Anchor.BOTTOM, canvas, points[6], points[7]);
    }
    
    /**
     * A handle shows its pressed bitmap when it is the selected anchor and no crop animation is
     * running; the bitmap is centred on the given point.
     */
    private void drawAnchor(CropModel.Anchor anchor, Canvas canvas, float x, float y) {
    	boolean isPressed = anchor == selectedAnchor && ! hasCropAnimation;
    	
    	Bitmap bm = null;
    	switch (anchor) {
		case TOP_LEFT:
    	case BOTTOM_RIGHT:
    		bm = isPressed ? leftTopIconTab : leftTopIcon;
			break;
    	case TOP_RIGHT:
    	case BOTTOM_LEFT:
    		bm = isPressed ? rightTopIconTab : rightTopIcon;
			break;
    	case LEFT:
    	case RIGHT:
    		bm = isPressed ? heightIconTab : heightIcon;
			break;
    	case TOP:
    	case BOTTOM:
    		bm = isPressed ? widthIconTab : widthIcon;
			break;
		default:
			break;
		}
    	
        int w = bm.getWidth() / 2;
        int h = bm.getHeight() / 2;
        canvas.drawBitmap(bm, x - w, y - h, circlePaint);
    }

	/**
	 * Switches to the opaque shade around the given rect, using that object directly as cropRect.
	 * From then on, onDraw draws only this curtain.
	 */
	public void startCurtainMode(RectF rect) {
		shadowPaint.setColor(bgColor);
		shadowPaint.setAlpha(255);
		cropRect = rect;
		curtainMode = true;
		invalidate();
	}
	
	public CropRatio getCropRatio() {
		return cropRatio;
	}

	public RectF getCropRect() {
		return cropRect;
	}
	
	public RectF getImageRect() {
		return this.imageRect;
	}
	
	public void applyModel() {
		cropModel.applyCropRect(cropRect);
	}

	private boolean curtainMode;
	
	/**
	 * writeToParcel and the Parcel constructor must read and write fields in the same order.
	 */
	static class SavedState extends BaseSavedState {
		private boolean cropMode;
		private int shadowColor;
		private int shadowAlpha;
		private RectF cropRect;
		private RectF prevCropRect;
		private CropRatio cropRatio;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			cropRect = in.readParcelable(RectF.class.getClassLoader());
			prevCropRect = in.readParcelable(RectF.class.getClassLoader());
			cropRatio = (CropRatio)in.readSerializable();
			shadowColor = in.readInt();
			shadowAlpha = in.readInt();
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeParcelable(cropRect, flags);
			out.writeParcelable(prevCropRect, flags);
			out.writeSerializable(cropRatio);
			out.writeInt(shadowColor);
			out.writeInt(shadowAlpha);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	
	/**
	 * In crop mode the live frame is also saved as prevCropRect, so entering crop mode after a
	 * restore brings it back.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);

		savedState.cropRect = cropRect;
		if (cropMode) {
			savedState.prevCropRect = cropRect;
		} else {
			savedState.prevCropRect = prevCropRect;
		}
		savedState.cropRatio = cropRatio;
		savedState.cropMode = cropMode;
		savedState.shadowColor = shadowPaint.getColor();
		savedState.shadowAlpha = shadowPaint.getAlpha();
		
		return savedState;
	}
	
	/**
	 * Restores fields and shade paint alone, without redrawing, updating the curtain or touching
	 * the model.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
	        super.onRestoreInstanceState(state);
	        return;
	    }
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		cropRect = savedState.cropRect;
		prevCropRect = savedState.prevCropRect;
		cropRatio = savedState.cropRatio;
		cropMode = savedState.cropMode;
		shadowPaint.setColor(savedState.shadowColor);
		shadowPaint.setAlpha(savedState.shadowAlpha);
	}
	
	/**
	 * Default listener whose methods do nothing.
	 */
	private class NullOnCropChangeListener implements OnCropChangeListener {

		@Override
		public void onFitFillAnimation(float value) {
		}

		@Override
		public void onCropAnimationStart(RectF from, RectF to) {
		}

		@Override
		public void onChangedRatio(CropRatio ratio, RectF newRect, boolean isTakePhoto) {
		}

		@Override
		public void onCropStart() {
		}

		@Override
		public void onCropFinish(RectF newRect) {
		}

		@Override
		public void onFinishAnimation() {
		}
		
	}
	
}

/*
 * Draws a translucent cover over a preview and keeps a clear, feathered hole in it, either a
 * circle or a rotated band, showing the sharp region of an out-of-focus effect. One finger moves
 * the hole's centre, and a two-finger pinch resizes the hole (and rotates the band). Shared state
 * is one centre per blur type, the circle radius, the band rectangle and its rotation; onLayout
 * must run first to size the view and derive the min/max limits. When a finger lifts, the current
 * shape is normalised against the selectable area into a BlurModel for the listener, and
 * updateView applies such a model back. The cover stays opaque while touching, then holds and
 * fades out on a clock driven from drawForRenderer, which draws in this view's onDraw or on a
 * separate renderer view.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.nhn.android.common.image.filter.BlurType;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.attribute.StateRestorable;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.common.util.OrientationUtil;
import jp.quatenex.linecamera.android.edit.fx.model.BlurModel;
import jp.quatenex.linecamera.android.edit.helper.TickHelper;
import jp.quatenex.linecamera.android.shooting.controller.FocusDraggingChecker;
import jp.quatenex.linecamera.android.shooting.controller.TouchConsumable;

public class OutFocusView extends View implements StateRestorable, FocusDraggingChecker.FocusDraggingSupported {
	
	/**
	 * Milliseconds after the first touch during which small moves are ignored; see
	 * handleTouchActionMove.
	 */
	private final int TOUCH_WAIT = 200;
	/**
	 * A move farther than this from the down point passes the wait filter even inside TOUCH_WAIT.
	 */
	private final int MINIMUM_DISTANCE = GraphicUtils.dipsToPixels(50);
	private long firstTouchTime;
	/**
	 * Once past the wait filter, a single finger must be farther than this from its down point to
	 * start dragging the centre.
	 */
	private static final int FIRST_TOUCHDOWN_ESCAPE_AREA_RADIUS = GraphicUtils.dipsToPixels(10);

	
	/** cover 영역을 보여줄때는 이 시간만한 시간동안은 변화가 없움.  fade-out이 시작되지 않음 */
	static final int HOLD_DURATION = 500; 
	
	/** cover 영역을 사라지는 애니매이션 시간 전체 길이 */
	static final int FADE_OUT_DURATION = 1000; 

	/**
	 * Held while a finger is down. needToAnimate requires a positive begin time, so no fade runs
	 * and the cover keeps its touch alpha.
	 */
	static final long INVALID_ANIM_TIME = -1L;
	protected static final LogObject LOG = new LogObject("OutFocusView");
	
	/**
	 * Set to 60 dp in updateMinMaxValue; also used as the smallest band height.
	 */
	private int minCircleRadius;
	// min 값
	private int minLinearDistance;
	
	/**
	 * Told when a drag of the centre begins (drag or long press) and when the finger lifts.
	 */
	FocusDraggingChecker  focusChecker = new FocusDraggingChecker(this);
	
	// max 값, 원본 사이즈를 기준으로 두지 않고 레이아웃이 새로 잡힐때 다시 계산됨
	private int maxCircleRadius;
	/**
	 * The longer view side; setDistanceValue rejects band heights above it.
	 */
	private int maxLinearDistance;

	private Matrix maskMatrix = new Matrix();
	private Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);

	private RectF maskRectForCircle = new RectF();
	private RectF maskRectForLinear = new RectF();
	/**
	 * Band in local coordinates centred on the origin: top and bottom are ± half its height, and
	 * left and right reach two view widths each way. drawLinearMask rotates it and moves it to the
	 * focus centre.
	 */
	public RectF linearRect = new RectF();
	private RectF selectableAreaRect = new RectF();;
	
	private int left, top, right, bottom, viewWidth, viewHeight;
	  
	/**
	 * One centre per BlurType, indexed by ordinal, so circle and band keep separate positions.
	 * Save and restore assume exactly four entries (eight floats).
	 */
	public PointF[] focusCenterList = {
			new PointF(), new PointF(), new PointF(), new PointF()
	};
	
	private PointF touchPt = new PointF();
	private PointF touchPt2nd = new PointF();

	private float preDistance;

	private float preAngle;
	
	/**
	 * Degrees; setRotationForLinear stores only the integer part before normalising.
	 */
	public float rotationForLinear = 0f;
	
	private float marginLeft = 0f;
	private float marginTop = 0f;
	
	
	GestureControl gestureControl;
	
	/**
	 * Pixels. setCircleRadius clamps it to the min/max range, but the direct writes in updateView
	 * and onRestoreState do not.
	 */
	public float circleRadius = GraphicUtils.dipsToPixels(60);
	/**
	 * 0 means no fade and -1 means touching (see INVALID_ANIM_TIME); a positive value is the
	 * animation clock time when the hold-then-fade began.
	 */
	private long fadeOutAnimBeginTime = 0;
	
	/**
	 * Alpha of the cover paint, set directly while touching and interpolated from animBgFromAlpha
	 * to animBgToAlpha during the fade.
	 */
	private int currentAlphaForBg;
	private int animBgFromAlpha = 0;
	private int animBgToAlpha = 0;

	private Matrix circleGradientMatrix;
	private RadialGradient circleGradientShader;
	/**
	 * The circle mask is fully opaque out to 65% of the radius and then fades to transparent at
	 * the edge, giving a soft rim.
	 */
	private final float gradientFeather = 0.65f;
	private Paint circleShaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);

	private LinearGradient linearGradientShader;
	private Matrix linearGradientMatrix;
	private Paint linearShaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);

	private BlurType blurType = BlurType.OFF;
	private TouchMode touchMode = TouchMode.TOUCH_CLEARED ;
	
	private OnBlurChangeListener onBlurChangeListener = new NullOnBlurChangeListener();
	private View renderer;
	static boolean debugMode = false;
	
	/**
	 * Set after the first valid layout or a restore; onLayout calls reset only while it is false.
	 */
	boolean inited = false;
	/**
	 * Makes the next changed layout keep restored centres instead of recentring them; cleared
	 * after that layout.
	 */
	boolean isRestored = false;
	static float INITIAL_LENGTH_RATIO = .4375f;
	
	PointF firstTouchDownPoint = new PointF();
	int activePointerId = -1;
	private static final int INVALID_POINTER_ID = -1;
	
	final Handler handler = new Handler();
	/**
	 * Posted on ACTION_DOWN and removed by any move or lift. If the finger stays still long
	 * enough, the centre jumps to the down point and a drag begins.
	 */
	Runnable mLongPressed = new Runnable() {
		public void run() {
			setFocusCenter(firstTouchDownPoint.x, firstTouchDownPoint.y, "SINGLE_TOUCH_DOWN");
			focusChecker.handleOnBeginScrolling();
		}
	};
	
	// 사용자가 조작 중인지 여부 (onBeginTransaction ~ onEndTransaction)
	private boolean modifying = false;
	
	
	
	public interface OnBlurChangeListener {
		void onBlurChanged(BlurModel blurParam);
	}

	public interface OnCustomGestureListener {
		void onFirstTouchDown();
		void onOutFocusCenterChangedByUser();
		void onBeginTransaction();
		void onViewInited();
		void onAdjusted();
		void onFocusCenterChanged(boolean updateView);
		void onEndTransaction();
		void onTapUp();
		
	}
	/**
	 * Default no-op listener, so callbacks can be invoked without null checks until
	 * setOnCustomGestureListener replaces it.
	 */
	private OnCustomGestureListener gestureListener = new OnCustomGestureListener() {
		
		@Override
		public void onViewInited() {
		}
		
		@Override
		public void onTapUp() {	
		}
		
		@Override
		public void onFirstTouchDown() {	
		}
		
		@Override
		public void onOutFocusCenterChangedByUser() {	
		}
		
		@Override
		public void onFocusCenterChanged(boolean updateByFocusChange) {
		}
		
		@Override
		public void onEndTransaction() {
		}
		
		@Override
		public void onBeginTransaction() {
		}
		
		@Override
		public void onAdjusted() {
		}
	};
	
	/**
	 * When enabled, onTouchEvent hands each event to touchConsumable instead of moving the focus;
	 * setFadeOutAnimBeginTime turns it off while a fade runs or a finger is down.
	 */
	public static class GestureControl {
		public boolean enabled() {
			return !isGestureDetectorBlocked() && isGestureDetectorEnabled();
		}
		
		private boolean gestureDetectorBlocked = false;
		private boolean gestureDetectorEnabled = true;

		public boolean isGestureDetectorBlocked() {
			return gestureDetectorBlocked;
		}
		


		public boolean isGestureDetectorEnabled() {
			return gestureDetectorEnabled;
		}

		public void setGestureDetectorEnabled(boolean gestureDetectorEnabled) {
			this.gestureDetectorEnabled = gestureDetectorEnabled;
		}
		
		public TouchConsumable touchConsumable;
		
	}
	
	public void setOnBlurChangeListener(OnBlurChangeListener onBlurChangeListener) {
		this.onBlurChangeListener = onBlurChangeListener;
	}

	public RectF getSelectableAreaRect() {
		// Insets the layout bounds by the margins on every side. Example: right 1080, bottom 1920,
		// margins 40/0 give (40, 0, 1040, 1920). right and bottom are parent coordinates from
		// onLayout.
		int left = (int) marginLeft;
		int top = (int) marginTop;
		selectableAreaRect.set(left, top, right - left, bottom - top);
		return selectableAreaRect;
	}

	
	/**
	 * A type that hides the overlay also cancels any fade. With showFlag set, the listener gets
	 * the current params and a fresh hold-then-fade starts.
	 */
	public void setOutFocusType(BlurType outFocusViewType, boolean showFlag) {
		this.blurType = outFocusViewType;
		
		if(!outFocusViewType.isOutFocusViewVisible()) {
			setFadeOutAnimBeginTime(0);
		}
		
		updateAlphaForAnim();
		
		if(showFlag) {
			show();
		}
		
	}
	
	public void setBlurType(BlurType outFocusType) {
		setOutFocusType(outFocusType, true);
	}
	
	public void show() {
		// Reports the current shape, then restarts the fade from 0xd4 to 0 so the cover briefly
		// appears.
		notifyFocusParams(true);
		buildAlphaForAnimation(false);
		invalidateRenderer();
	}
	
	public BlurType getBlurType() {
		return blurType;
	}

	public void setFocusCenterFromGlobal(PointF globalFocusCenter) {
		// Converts screen coordinates to view coordinates. The false flag skips
		// onOutFocusCenterChangedByUser.
		int[] l = new int[2];
		getLocationOnScreen(l);
		int left = l[0];
		int top = l[1];
		setFocusCenter(globalFocusCenter.x - left, globalFocusCenter.y- top, "globalFocusCenter", false);
		invalidateRenderer();
	}


	public void setFocusCenter(PointF point) {
		setFocusCenter(point.x, point.y, "setFocusCenter");
	}
	
	
	public static void setDebug(boolean isDebugMode) {
		debugMode = isDebugMode;
	}

	public OutFocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OutFocusView(Context context) {
		super(context);
		init(context);
	}

	public OutFocusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Both mask paints use DST_OUT, so their opaque parts erase the cover and leave its centre
	 * clear. The gradients are defined in unit space, radius 1 around the origin or 0..1 along y,
	 * and buildShaderPaint maps them onto real sizes. MIRROR repeats the 0..1 ramp into -1..0,
	 * making the band symmetric about its centre line.
	 */
	private void init(Context context) {
		setClickable(true);
		bgPaint.setColor(debugMode? Color.GREEN : Color.WHITE);
		bgPaint.setAlpha(0);

		circleGradientMatrix = new Matrix();
		linearGradientMatrix = new Matrix();
		
		circleShaderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		linearShaderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		int[] colorsCircle = new int[] { 0xff000000, 0xff000000, 0x00000000 };
		int[] colorsLinear = new int[] { 0xff000000, 0xff000000, 0x00000000 };
		float[] anchorsCircle = new float[] { 0, gradientFeather, 1f };
		float[] anchorsLinear = new float[] { 0, 0.45f, 1f };
		
		circleGradientShader = new RadialGradient(0f, 0f, 1f, colorsCircle, anchorsCircle, Shader.TileMode.CLAMP);
		linearGradientShader  = new LinearGradient(0, 0, 0, 1f, colorsLinear, anchorsLinear, Shader.TileMode.MIRROR);
		
	}

	/**
	 * Moves the unit shader to the rect centre, then scales it by the half-size about that centre.
	 * Example: rect (0,0,120,120) moves it to (60,60) and scales it by 60, so the radial gradient
	 * spans a radius of 60. For a band with top -100 and bottom 100, y 0..1 maps to 0..100 and the
	 * mirror covers -100..0.
	 */
	private void buildShaderPaint(Matrix matrix, Shader shader, RectF rect, Paint paint) {
		matrix.reset();
		matrix.postTranslate(rect.centerX(), rect.centerY());
		matrix.postScale(rect.width() / 2f, rect.height() / 2f, rect.centerX(), rect.centerY());
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
	}

	/**
	 * Centres every focus point. Band half-height and circle radius start at 0.4375 of the width,
	 * e.g. 1080 px gives 472. The radius is clamped, so updateMinMaxValue must run first, as
	 * onLayout does.
	 */
	public void reset() {
		int length = (int) (viewWidth * INITIAL_LENGTH_RATIO);
		touchPt.x = viewWidth / 2; 
		touchPt.y = viewHeight / 2; 
		
		for(PointF point : focusCenterList) {
			point.x = touchPt.x;
			point.y = touchPt.y;
		}
		
		linearRect.set(-viewWidth * 2, -length, viewWidth * 2, length);
		rotationForLinear = 0f;
		
		setCircleRadius(length);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
		viewWidth = right - left;
		viewHeight = bottom - top;
		boolean valid = viewWidth > 0 && viewHeight > 0;

		// Min and max sizes are recomputed on every valid layout, but reset() runs only on the
		// first. The first changed layout after a restore keeps the restored centres; otherwise
		// they are recentred and trimmed.
		if(valid) {
			updateMinMaxValue();
			if(!inited) {
				reset();
				gestureListener.onViewInited();
				inited = true;
			}else {
				if(changed) {
					if(!isRestored) {
						for(PointF point : focusCenterList) {
							point.set(viewWidth / 2, viewHeight / 2);
							trimFocusCenter(point);
						}
					}
					isRestored = false;
					// Fires on every changed layout after the first, restored or not.
					gestureListener.onAdjusted();
				}
			}
		}

		super.onLayout(changed, l, t, r, b);
	}
	
	public void trimFocusCenter() {
		for(PointF point : focusCenterList) {
			trimFocusCenter(point);
		}
	}

	private void updateMinMaxValue() {
		// Max radius is 280/180 of half the shorter side. Example: 1080×1920 gives 1080*280/180/2
		// = 840; the band may grow up to 1920.
		minCircleRadius = GraphicUtils.dipsToPixels(60);
		
		if(viewWidth > viewHeight) {
			maxCircleRadius = (int) (viewHeight * 280 / 180f / 2);
		}else {
			maxCircleRadius = (int) (viewWidth * 280 / 180f / 2);
		}
		
		
		minLinearDistance = minCircleRadius;
		maxLinearDistance = Math.max(viewWidth, viewHeight);
	}
	
	/**
	 * Acts only on a real change. Becoming visible restarts the fade so the cover flashes in;
	 * hiding uses GONE.
	 */
	public void setVisibility(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		int currentVisibility = getVisibility();
		if(currentVisibility != visibility) {
			if(visible) {
				buildAlphaForAnimation(false);
			}
			setVisibility(visibility);
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		invalidateRenderer();
	}

	/**
	 * Inverse of buildBlurParam: restores pixel values from normalised ones against the current
	 * selectable area and replaces the stored PointF objects. The band height becomes the distance
	 * between its two contact points, and rotation comes from their direction. Example: top
	 * directly above bottom gives getAngle 0 and a rotation of 360, the same as 0. The band's left
	 * and right are left as they were.
	 */
	public void updateView(BlurModel blurModel) {
		if(blurModel.hasPreviousValue(BlurType.CIRCLE)){
			circleRadius = getOriginalRadius(blurModel.radiusForCircle, getSelectableAreaRect());
			focusCenterList[BlurType.CIRCLE.ordinal()] = getOriginalCircleCenter(blurModel.centerForCircle, getSelectableAreaRect());
		}
		
		if(blurModel.hasPreviousValue(BlurType.LINEAR)) {
			focusCenterList[BlurType.LINEAR.ordinal()] = getOriginalCircleCenter(blurModel.pointsForRect[0], getSelectableAreaRect());
			PointF top = getOriginalCircleCenter(blurModel.pointsForRect[1], getSelectableAreaRect());
			PointF bottom = getOriginalCircleCenter(blurModel.pointsForRect[2], getSelectableAreaRect());

			rotationForLinear = 360f - getAngle(top, bottom);
			float newDistance = GraphicUtils.getDistance(top, bottom);
			
			linearRect.top = -newDistance / 2f;
			linearRect.bottom = newDistance / 2f;
		}
		
		invalidate();
	}
    
	private void drawCircleMask(Canvas canvas) {
		
		// The gradient rect sits at the origin with side 2r; the canvas matrix then shifts it so
		// its centre lands on the focus centre.
		maskRectForCircle.set(0, 0, circleRadius * 2, circleRadius * 2);
		buildShaderPaint(circleGradientMatrix, circleGradientShader, maskRectForCircle, circleShaderPaint);
		
		maskMatrix.reset();

		PointF focusCenter = getFocusCenter();
		maskMatrix.setTranslate(focusCenter.x - circleRadius, focusCenter.y - circleRadius);
		canvas.setMatrix(maskMatrix);
		canvas.drawOval(maskRectForCircle, circleShaderPaint);
	}
	
	/**
	 * Returns 0 through the hold, then rises linearly to 1 over FADE_OUT_DURATION. Example: begin
	 * 10000 gives 0 up to 10500, 0.5 at 11000 and 1 from 11500.
	 */
	private float getNormalizedTime(long time, long fadeOutBegin) {
		final long endMills = fadeOutBegin + HOLD_DURATION + FADE_OUT_DURATION;
		long midMills = fadeOutBegin + HOLD_DURATION;
		if(time <= midMills) {
			return 0;
		}
		
		if(time >= endMills) {
			return 1;
		}
		 
		time -= midMills;
		return time / (float) ((endMills - fadeOutBegin) - HOLD_DURATION);
		
	}

	/**
	 * Runs on each draw and invalidates again, so frames keep coming until the fade reaches 1 and
	 * the begin time is reset to 0. Example: halfway, 212*(1-0.5)+0 gives alpha 106.
	 */
	private void updateAlphaForAnim() {
		if(needToAnimate()) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			float normalizedTime = getNormalizedTime(time, fadeOutAnimBeginTime);
			
			if(normalizedTime >= 1f) {
				setFadeOutAnimBeginTime(0);
			}
			currentAlphaForBg = (int)(animBgFromAlpha * (1f - normalizedTime) + animBgToAlpha * normalizedTime);
			LOG.debug("updateAlphaForAnim " + currentAlphaForBg);
			invalidateRenderer();
		}
	}

	private void setFadeOutAnimBeginTime(long beginTime) {
		LOG.debug("setFadeOutAnimBeginTime " + beginTime);
		this.fadeOutAnimBeginTime = beginTime;
		// External gestures come back only after the fade has ended and no touch is being handled.
		if(gestureControl != null) {
			gestureControl.setGestureDetectorEnabled(!needToAnimate() && !touching);
		}
	}

	private void drawLinearMask(Canvas canvas) {
		maskRectForLinear.set(linearRect);
		buildShaderPaint(linearGradientMatrix, linearGradientShader, maskRectForLinear, linearShaderPaint);

		maskMatrix.reset(); 

		PointF focusCenter = getFocusCenter();
		// Pre-concatenation rotates the origin-centred band first and then moves it, so it turns
		// about the focus centre.
		maskMatrix.preTranslate(focusCenter.x, focusCenter.y);
		maskMatrix.preRotate(rotationForLinear);
		canvas.setMatrix(maskMatrix);
		
		canvas.drawRect(maskRectForLinear, linearShaderPaint);
	}

	private boolean needToAnimate() {
		// Both -1 (touching) and 0 (idle) give false.
		return fadeOutAnimBeginTime > 0 && blurType.isOutFocusViewVisible();
	}

	/**
	 * The band's edge points on its normal at rotation ±90°, half the band height from the centre,
	 * returned as [x1, y1, x2, y2]. Example: rotation 0, centre (540,960), height 944 gives
	 * (540,488) and (540,1432).
	 */
	public int[] getContactLinesPoint() {
		PointF c = focusCenterList[BlurType.LINEAR.ordinal()];
		float radius = linearRect.height() / 2f;

		float radianTop = (float) Math.toRadians(rotationForLinear-90);
		float radianBottom = (float) Math.toRadians(rotationForLinear+90);

		int x1 = (int) Math.round(Math.cos(radianTop) * radius + c.x);
		int y1 = (int) Math.round(Math.sin(radianTop) * radius + c.y);
		
		int x2 = (int) Math.round(Math.cos(radianBottom) * radius + c.x);
		int y2 = (int) Math.round(Math.sin(radianBottom) * radius + c.y);

		return new int[]{x1, y1, x2, y2};
	}

	/**
	 * Touching keeps the cover at 0xd4 (212 of 255) with no animation. Release starts a hold and
	 * fade from 0xd4 to 0 at the current time.
	 */
	private void buildAlphaForAnimation(boolean touching) {
		if(touching) {
			setFadeOutAnimBeginTime(INVALID_ANIM_TIME);
			currentAlphaForBg = 0xd4;
		}else {
			setFadeOutAnimBeginTime(AnimationUtils.currentAnimationTimeMillis());
			animBgFromAlpha = 0xd4;
			animBgToAlpha = 0;
		}
	}

	private void calculateOnCircleMode(MotionEvent event) {
		 touchPt2nd.x = event.getX(1);
		 touchPt2nd.y = event.getY(1);

		 // The radius changes by the full change in finger spacing since the last event.
		 // preDistance moves on every event, so steps add up, and any part cut by the clamp is
		 // lost.
		 float distance = GraphicUtils.getTwoPointDistance(event);
		 float transDistance = (distance - preDistance);
		 preDistance = distance; 
		 
		 setCircleRadius(circleRadius + transDistance);
	}

	public void setCircleRadius(float circRadius) {
		circleRadius = Math.min(maxCircleRadius, Math.max(circRadius, minCircleRadius));
	}

	public void incrementRotation(float value) {
		setRotationForLinear(rotationForLinear + value);
	}

	public void setRotationForLinear(float rotationForLinear) {
		// The int cast drops the fraction before normalising, e.g. 12.7 is stored from 12.
		this.rotationForLinear = OrientationUtil.getNormalizedOrientation((int) rotationForLinear);
	}

	private void setDistanceValue(float value) {
		
        // Grows or shrinks the band by value on both sides, so the height changes by 2×value.
        // Out-of-range results are dropped whole rather than clamped. Example: height 944 and
        // value 10 give 964.
        RectF temp = new RectF(linearRect);
		temp.top -= value;
		temp.bottom += value;
		float sumDistance= temp.height();

		if(sumDistance < minLinearDistance ||sumDistance > maxLinearDistance) {
			return;
		}
		
		linearRect.set(temp);
	}
	
	private void calculateOnLinearMode(MotionEvent event) {
		// single touch
	   touchPt.x = event.getX(0);
	   touchPt.y = event.getY(0);

	   // second touch
	   float curX2nd = event.getX(1);
	   float curY2nd = event.getY(1);

	   touchPt2nd.x = curX2nd;
	   touchPt2nd.y = curY2nd;


	   // Rotation 
	   float angle = TickHelper.getNormalizedAngle(GraphicUtils.getAngle(touchPt.x, touchPt.y, touchPt2nd.x, touchPt2nd.y));
	   // Turning the fingers one way rotates the band by the same amount in the opposite sign
	   // convention of getAngle.
	   float deltaAngle = preAngle - angle;
	   float angleAfterRotation = TickHelper.getNormalizedAngle(rotationForLinear + deltaAngle);
	   
	   // When TickHelper reports the new angle near a tick (argument 3), the delta is adjusted
	   // toward it and preAngle is kept, so later motion is measured from the older angle until
	   // the fingers move past.
	   if (TickHelper.checkRotationTick(angleAfterRotation, 3f)) {
		   deltaAngle += TickHelper.getDeltaAngle(angleAfterRotation, 3f);
	   } else {
		   preAngle = angle;
	   }
	   incrementRotation(deltaAngle);

	   
		// distance
		float distance = GraphicUtils.getTwoPointDistance(event);
		float transDistance = distance - preDistance;
		preDistance = distance;

		setDistanceValue(transDistance);
	}

	public void setLayoutMarginValue(float marginLeft, float marginTop) {
		this.marginLeft = marginLeft;
		this.marginTop= marginTop;
	}

	private void trimFocusCenter(PointF focusCenter) {
		// Clamps into [margin, size - margin] on each axis. Example: marginTop 100 and height 1920
		// allow y from 100 to 1820.
		if (marginTop > focusCenter.y) {
			focusCenter.y = marginTop;
		} else if (viewHeight - marginTop < focusCenter.y) {
			focusCenter.y = viewHeight - marginTop;
		}

		if (marginLeft > focusCenter.x) {
			focusCenter.x = marginLeft;
		} else if (viewWidth - marginLeft < focusCenter.x) {
			focusCenter.x = viewWidth - marginLeft;
		}
	}

	public int[] getFocusParams() {
		// Slots 0–2 hold the circle's x, y and radius; slots 3–8 hold the band centre and its two
		// contact points. Only the active type's slots are filled and the rest stay 0, yet
		// buildBlurParam normalises all nine.
		int[] params = new int[9];
		
		PointF focusCenter = getFocusCenter();
		if(blurType.isCircle()) {
			params[0] = (int) focusCenter.x;
			params[1] = (int) focusCenter.y;
			params[2] = (int) circleRadius;
		}else {
			params[3] = (int) focusCenter.x;
			params[4] = (int) focusCenter.y;

			int[] ptb = getContactLinesPoint();
			params[5] = ptb[0];
			params[6] = ptb[1];
			params[7] = ptb[2];
			params[8] = ptb[3];
		}
		
		return params;
	}

	
	public void notifyFocusParams(boolean updateView) {
		// Sends a new normalised model each time; the updateView flag plays no part here.
		BlurModel param = buildBlurParam(blurType, getFocusParams(), getSelectableAreaRect());
		onBlurChangeListener.onBlurChanged(param);
		
	}

	private void handleTouchActionDown(MotionEvent event) {
		// SINGLE_FIRST_TOUCH_DOWN is neither a move, a multi-touch nor cleared, so setTouchMode
		// starts no transaction and leaves the fade alone.
		activePointerId = event.getPointerId(0);
		firstTouchTime = System.currentTimeMillis();
		firstTouchDownPoint.x = event.getX();
		firstTouchDownPoint.y = event.getY();
		setTouchMode(TouchMode.SINGLE_FIRST_TOUCH_DOWN, event);
		gestureListener.onFirstTouchDown();
	}
	
	private boolean isTouchBoundEscapeOut() {
		// Reads touchPt, so the caller must update it first.
		return FIRST_TOUCHDOWN_ESCAPE_AREA_RADIUS < GraphicUtils.getDistance(firstTouchDownPoint, touchPt);
	}

	@Override
	public PointF getFocusCenter() {
		return focusCenterList[blurType.ordinal()];
	}

	@Override
	public void onFocusCenterChanged(boolean updateByFocusChange) {
		gestureListener.onFocusCenterChanged(updateByFocusChange);	
	}
	
	public PointF getGlobalFocusCenter() {
		// Inverse of setFocusCenterFromGlobal: adds the view's screen offset to the active centre.
		int[] xy = new int[2];
		OutFocusView.this.getLocationOnScreen(xy);
		

		PointF center = focusCenterList[blurType.ordinal()];

		return new PointF(xy[0] + center.x, xy[1] + center.y);
	}
	
	private void setFocusCenter(float x, float y, String debug) {
		setFocusCenter(x, y, debug, true);
	}
	
	private void setFocusCenter(float x, float y, String debug, boolean updateView) {
		// Mutates the active type's stored point in place, then keeps it inside the margins.
		PointF focusCenter = getFocusCenter();
		focusCenter.x = x;
		focusCenter.y = y;
		
		trimFocusCenter(focusCenter);
		
		if(updateView) {
			gestureListener.onOutFocusCenterChangedByUser();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// With a renderer set, this view draws nothing itself, and the overlay appears only where
		// drawForRenderer is called.
		if (renderer == null) {
			drawForRenderer(canvas);
		}

		super.onDraw(canvas);
	}
	
	private void invalidateRenderer() {
		if (renderer == null) {
			invalidate();
		} else {
			renderer.invalidate();
		}
	}
	
	public void drawForRenderer(Canvas canvas) {
		// saveLayer gives the DST_OUT mask an offscreen layer holding only the cover, so erasing
		// makes the cover clear without touching content underneath. Visible types other than
		// CIRCLE and LINEAR get the full cover with no hole.
		if(blurType.isOutFocusViewVisible()) {
			updateAlphaForAnim();
			int sc = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
			bgPaint.setAlpha(currentAlphaForBg);
			canvas.drawPaint(bgPaint);
			
			switch(blurType) {
			case CIRCLE : drawCircleMask(canvas);
				break;
			case LINEAR : drawLinearMask(canvas);
				break;
			}
			canvas.restoreToCount(sc);	
		}
	}

	private void handleTouchActionMove(MotionEvent event) {
		// Before a drag starts, moves within 200 ms that are under 50 dp from the down point are
		// ignored. Later or larger moves start a drag once beyond 10 dp. Example: 30 dp at 120 ms
		// is ignored; 12 dp at 250 ms starts the drag.
		if (getTouchMode().isSingleTouchDown()) {
			PointF temp = new PointF(event.getX(), event.getY());
			long tick = System.currentTimeMillis() - firstTouchTime;
			
			float distance = GraphicUtils.getDistance(firstTouchDownPoint, temp);
			if(tick < TOUCH_WAIT && distance< MINIMUM_DISTANCE) {
				//ignore
			} else {
				// detect again
				touchPt.x = event.getX();
				touchPt.y = event.getY();
				
				if(isTouchBoundEscapeOut()) {
					setTouchMode(TouchMode.SINGLE_TOUCH_MOVE, event);
					setFocusCenter(event.getX(), event.getY(), "SINGLE_TOUCH_DOWN");
					focusChecker.handleOnBeginScrolling();
				}
			}
		} else {
			// MULTI_TOUCH_WITH_MOVE is both a move and a multi-touch, so the centre follows the
			// first pointer while the pinch is applied too.
			if (getTouchMode().isKindOfMove()) {
				setFocusCenter(event.getX(), event.getY(), "isKindOfMove");
				touchPt.x = event.getX();
				touchPt.y = event.getY();
			}
			
			if (getTouchMode().isMultiTouch() && event.getPointerCount() >= 2) {
				if(blurType.isCircle()) {
					calculateOnCircleMode(event);
				}else {
					calculateOnLinearMode(event);
				}
			}
		}
	}

	private void handleTouchActionUp(MotionEvent event) {
		activePointerId = -1;
		// A lift with no drag is a tap: the centre jumps to the tap point.
		if(TouchMode.SINGLE_FIRST_TOUCH_DOWN.equals(getTouchMode())) {
			setFocusCenter(event.getX(), event.getY(), "handleTouchActionUp");
			touchPt.x = event.getX();
			touchPt.y = event.getY();
		}
		// Clearing starts the fade and ends the transaction; the listener then gets the final
		// params.
		setTouchMode(TouchMode.TOUCH_CLEARED, event);
		gestureListener.onTapUp();
		notifyFocusParams(true);
		focusChecker.handleOnEndScrolling();
	}

	private void handleTouchActionPointerDown(MotionEvent event) {
		// Keeping the move flag lets the first finger keep dragging the centre during the pinch.
		if(getTouchMode().equals(TouchMode.SINGLE_TOUCH_MOVE)) {
			setTouchMode(TouchMode.MULTI_TOUCH_WITH_MOVE, event);
		}else {
			setTouchMode(TouchMode.MULTI_TOUCH, event);
		}

		int pointCount = event.getPointerCount();
		if (pointCount > 1) {
			touchPt.x = event.getX(0);
			touchPt.y = event.getY(0);
			touchPt2nd.x = event.getX(1);
			touchPt2nd.y = event.getY(1);

			// Baselines for the pinch, so the first move's rotation and size deltas start from
			// this moment.
			preAngle = GraphicUtils.getAngle(touchPt.x, touchPt.y, touchPt2nd.x, touchPt2nd.y);
			preDistance = GraphicUtils.getTwoPointDistance(event);
		}
	}
	
	
 /**
  * True only while onTouchEvent handles an event; setFadeOutAnimBeginTime reads it.
  */
 private boolean touching;
 
	/**
	 * Lets outside code drive the touch state: true acts like a drag, so the cover stays opaque
	 * and a transaction begins.
	 */
	public void setTouching(boolean touching) {
		setTouchMode(touching? TouchMode.SINGLE_TOUCH_MOVE : TouchMode.TOUCH_CLEARED);
		invalidateRenderer();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// If the overlay is hidden and gestures are blocked, the event goes to default handling.
		// If gestures are enabled, touchConsumable gets the first try. Otherwise, e.g. during a
		// fade when the detector is disabled, the view handles the touch itself.
		if(gestureControl != null) {
			if(!blurType.isOutFocusViewVisible() && gestureControl.isGestureDetectorBlocked()) {
				return super.onTouchEvent(event);
			}else if(gestureControl.enabled()) {
				return gestureControl.touchConsumable.onConsumeTouchEvent(event) ? true : super.onTouchEvent(event);
			}
		}
		
		touching = true;
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			handleTouchActionDown(event);
			// Any move or release cancels this, so a still press lasting 200 ms moves the centre to the first
			// down point.
			handler.postDelayed(mLongPressed, 200);
			break;
		case MotionEvent.ACTION_MOVE:
			handleTouchActionMove(event);
			handler.removeCallbacks(mLongPressed);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			handleTouchActionPointerDown(event);
			break;
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(mLongPressed);
			handleTouchActionUp(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			handleTouchActionPointerUp(event);
			break;
		}
		invalidateRenderer();
		
		 touching = false;
		return super.onTouchEvent(event);
	}

	private void handleTouchActionPointerUp(MotionEvent event) {
		   // Only a two-finger move-pinch drops back to one finger. If the first finger stays, the
		   // centre drag resumes through the single-touch path; if the first finger lifts, further
		   // moves are ignored. A plain MULTI_TOUCH stays as it is, and its moves skip the pinch
		   // once fewer than two pointers remain.
		   if(getTouchMode().equals(TouchMode.MULTI_TOUCH_WITH_MOVE) && event.getPointerCount() == 2) {
			   int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			   int pointerId = event.getPointerId(pointerIndex);
			   if (pointerId != activePointerId) {
				   // getX reads pointer index 0 of this event as the new reference point;
				   // firstTouchTime keeps the original down time, so the wait filter has usually
				   // expired.
				   firstTouchDownPoint.x = event.getX();
				   firstTouchDownPoint.y = event.getY();
				   setTouchMode(TouchMode.SINGLE_TOUCH_DOWN, event);
			   } else {
				   setTouchMode(TouchMode.TOUCH_DOWN_BUT_CANCELED, event);
			   }

		   }
	}

	public void setRenderer(View renderer) {
		this.renderer = renderer;
	}

	private TouchMode getTouchMode() {
		return touchMode;
	}

	/**
	 * The event is ignored.
	 */
	private void setTouchMode(TouchMode touchMode, MotionEvent e) {
		setTouchMode(touchMode);
	}
	
	public enum TouchMode {
		TOUCH_CLEARED	,
		TOUCH_DOWN_BUT_CANCELED,
		SINGLE_FIRST_TOUCH_DOWN,
		SINGLE_TOUCH_MOVE,
		SINGLE_TOUCH_DOWN,
		MULTI_TOUCH_WITH_MOVE,
		MULTI_TOUCH;
		
		public boolean isSingleTouchDown() {
			return this == SINGLE_FIRST_TOUCH_DOWN || this == SINGLE_TOUCH_DOWN;
		}
		public boolean isMultiTouch() {
			return this == MULTI_TOUCH || this == MULTI_TOUCH_WITH_MOVE;
		}
		public boolean isKindOfMove() {
			return this == SINGLE_TOUCH_MOVE || this == MULTI_TOUCH_WITH_MOVE;
		}
		
		public boolean isCleared() {
			return this == TOUCH_CLEARED;
		}
	};
	
	/**
	 * Entering a move or multi mode holds the cover opaque and fires onBeginTransaction once per
	 * gesture; the modifying flag stops a second call when a drag turns into a pinch. Clearing
	 * starts the fade and fires onEndTransaction, even after a plain tap that never began one.
	 * Setting the same mode again does nothing.
	 */
	public void setTouchMode(TouchMode touchMode) {
		if(this.touchMode != touchMode) {
			if(touchMode.isKindOfMove() || touchMode.isMultiTouch()) {
				buildAlphaForAnimation(true);
				if(!modifying) {
					gestureListener.onBeginTransaction();
				}
				modifying = true;
			}else if(touchMode.isCleared()) {
				buildAlphaForAnimation(false);
				modifying = false;
				gestureListener.onEndTransaction();
			}

			this.touchMode = touchMode;
		}
	}

	public void setOnCustomGestureListener(OnCustomGestureListener gestureListener) {
		this.gestureListener = gestureListener;
	}
	
	public void setGestureControl(GestureControl gestureControl) {
		this.gestureControl  = gestureControl;
	}
	
	private class NullOnBlurChangeListener implements OnBlurChangeListener {
		@Override public void onBlurChanged(BlurModel blurParam) {}
	}

	private final String KEY_FOCUS_CENTER_LIST = "OutFocusView.KEY_FOCUS_CENTER_LIST";
	private final String KEY_CIRCLE_RADIUS = "OutFocusView.KEY_CIRCLE_RADIUS";
	private final String KEY_OUT_FOCUS_TYPE = "OutFocusView.KEY_OUT_FOCUS_TYPE";
	
	private final String KEY_LAYOUT_LEFT = "OutFocusView.KEY_LAYOUT_LEFT";
	private final String KEY_LAYOUT_TOP = "OutFocusView.KEY_LAYOUT_TOP";
	private final String KEY_LAYOUT_RIGHT = "OutFocusView.KEY_LAYOUT_RIGHT";
	private final String KEY_LAYOUT_BOTTOM = "OutFocusView.KEY_LAYOUT_BOTTOM";
	private final String KEY_LAYOUT_VIEW_WIDTH = "OutFocusView.KEY_LAYOUT_VIEW_WIDTH";
	private final String KEY_LAYOUT_VIEW_HEIGHT = "OutFocusView.KEY_LAYOUT_VIEW_HEIGHT";
	private final String KEY_LINEAR_RECT = "OutFocusView.KEY_LINEAR_RECT";
	private final String KEY_ROTATION_FOR_LINEAR = "OutFocusView.KEY_ROTATION_FOR_LINEAR";
	private final String KEY_MARGIN_LEFT = "OutFocusView.KEY_MARGIN_LEFT";
	private final String KEY_MARGIN_TOP = "OutFocusView.KEY_MARGIN_TOP";
	
	@Override
	public void onRestoreState(Bundle state) {
		isRestored = true;
		float[] focus = state.getFloatArray(KEY_FOCUS_CENTER_LIST);
		int index = 0;
		for(int i = 0; i < 4; i++) {
			focusCenterList[i] = new PointF(focus[index++], focus[index++]);
		}
		
		circleRadius = state.getFloat(KEY_CIRCLE_RADIUS);
		// The type is stored by ordinal, so it depends on BlurType's declaration order.
		blurType = BlurType.values()[state.getInt(KEY_OUT_FOCUS_TYPE)];
		left = state.getInt(KEY_LAYOUT_LEFT);
		top = state.getInt(KEY_LAYOUT_TOP);
		right = state.getInt(KEY_LAYOUT_RIGHT);
		bottom = state.getInt(KEY_LAYOUT_BOTTOM);
		viewWidth = state.getInt(KEY_LAYOUT_VIEW_WIDTH);
		viewHeight = state.getInt(KEY_LAYOUT_VIEW_HEIGHT);
		float[] rect = state.getFloatArray(KEY_LINEAR_RECT);
		linearRect.bottom = rect[0];
		linearRect.left = rect[1];
		linearRect.right = rect[2];
		linearRect.top = rect[3];

		rotationForLinear = state.getFloat(KEY_ROTATION_FOR_LINEAR);
		
		marginLeft = state.getFloat(KEY_MARGIN_LEFT);
		marginTop = state.getFloat(KEY_MARGIN_TOP);
		inited = true;
	}

	@Override
	public void onSaveState(Bundle outState) {
		
		// x,y pairs for the four centres, in list order.
		float[] focus = new float[8];
		int index = 0;
		
		for(int i = 0 ; i < focusCenterList.length; i++) {
			focus[index++] = focusCenterList[i].x;
			focus[index++] = focusCenterList[i].y;
		}
		
		outState.putFloatArray(KEY_FOCUS_CENTER_LIST, focus);
		outState.putFloat(KEY_CIRCLE_RADIUS, circleRadius);
		outState.putInt(KEY_OUT_FOCUS_TYPE, blurType.ordinal());
		
		outState.putInt(KEY_LAYOUT_LEFT, left);
		outState.putInt(KEY_LAYOUT_TOP, top);
		outState.putInt(KEY_LAYOUT_RIGHT, right);
		outState.putInt(KEY_LAYOUT_BOTTOM, bottom);
		outState.putInt(KEY_LAYOUT_VIEW_HEIGHT, viewHeight);
		outState.putInt(KEY_LAYOUT_VIEW_WIDTH, viewWidth);
		float[] rect = new float[]{linearRect.bottom, linearRect.left, linearRect.right, linearRect.top}; 
		outState.putFloatArray(KEY_LINEAR_RECT, rect);
		
		outState.putFloat(KEY_ROTATION_FOR_LINEAR, rotationForLinear);
		outState.putFloat(KEY_MARGIN_LEFT, marginLeft);
		outState.putFloat(KEY_MARGIN_TOP, marginTop);
	}
	
	

	/** OutFocusView의 BlurParam은 항상 Normalized된 값이다. */
	public BlurModel buildBlurParam(BlurType blurType, int[] orgParams, RectF previewRect) {
		// The radius is divided by the longer side of previewRect, and points become (p - origin)
		// / size. Example: rect (40, 0, 1040, 1920) maps (540, 960) to (0.5, 0.5) and a radius of
		// 472 to about 0.246.
		BlurModel blurParam = new BlurModel();
		blurParam.setType(blurType);
		
		// circle: 반지름과 중심점을 previewRect 기준으로 정규화
		blurParam.radiusForCircle = normalize(orgParams[2], previewRect);
		blurParam.centerForCircle = normalize(orgParams[0], orgParams[1], previewRect);
		
		// linear: 중심점과 위/아래 두 접점을 정규화
		blurParam.pointsForRect[0] = normalize(orgParams[3], orgParams[4], previewRect);
		blurParam.pointsForRect[1] = normalize(orgParams[5], orgParams[6], previewRect);
		blurParam.pointsForRect[2] = normalize(orgParams[7], orgParams[8], previewRect);
		return blurParam;
	}

	/** 이모듈에 저장하고 있는 값은 절대 원점에 대한 수치이다.. Normalized된 값을 이 기준으로 원본 기준으로 복원한다 */
	private float getOriginalRadius(float radius, RectF rectF) {
		// Multiplies by the same longer side that normalize divides by, so a round trip on an
		// unchanged rect returns the pixel value.
		final float unit = Math.max(rectF.width(), rectF.height());
		return radius * unit;
	}
	
	private PointF getOriginalCircleCenter(PointF p, RectF rectF) {
		// Example: (0.5, 0.5) in rect (40, 0, 1040, 1920) gives (540, 960).
		final float orgX = p.x * rectF.width() + rectF.left;
		final float orgY = p.y * rectF.height() + rectF.top;
		
		return new PointF(orgX, orgY);
	}
	
	private float normalize(float radius, RectF rectF) {
		final float unit = Math.max(rectF.width(), rectF.height());
		return radius / unit;
	}

	private PointF normalize(float x, float y, RectF rectF) {
		final float newX = (x - rectF.left) / rectF.width();
		final float newY = (y- rectF.top ) / rectF.height();
		return new PointF(newX, newY);
	}
	
	/**
	 * atan2(dx, dy) measures from the +y axis toward +x, in degrees from -180 to 180. Example:
	 * from (0,0) to (100,0) gives 90; straight down gives 0.
	 */
	private float getAngle(PointF from, PointF to) {
		final float dx = to.x - from.x ;
		final float dy = to.y - from.y;
		
		double rad = Math.atan2(dx, dy);
		double degree = (rad * 180) / Math.PI;
		return (float) degree;
	}

}

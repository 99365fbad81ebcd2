/*
 * A seek bar view that draws a thin track broken by a gap around a tinted thumb, and shows a small
 * popup text label beside the thumb. Touch input arrives through onTouchEventEx. A drag moves the
 * value relative to where it started, and setProgress clamps it, snaps it to a tick and notifies
 * the listener. Highlighting brings the view to full alpha, and unhighlighting starts a delayed
 * fade back to DEFAULT_ALPHA that also fades the popup text. Because invalidate is overridden,
 * every redraw request also shows or moves the popup, and hiding or detaching the view dismisses
 * it.
 */
package jp.quatenex.linecamera.android.shooting.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.ViewHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.util.MetricUtils;
import jp.quatenex.common.android.utils.widget.Rotatable;
import jp.quatenex.common.android.utils.widget.RotatableTextView;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;

public class CustomSeekBar extends View implements Rotatable {
	
	private static final LogObject LOG = new LogObject("CustomSeekBar");
	
	/**
	 * Default listener with empty callbacks, so listener is never null and callers need no null
	 * checks.
	 */
	private static final OnSeekBarChangeListener NULL_LISTENER = new NullOnSeekBarChangeListenerImpl();
	
	public static class NullOnSeekBarChangeListenerImpl implements OnSeekBarChangeListener {

		@Override
		public void onUpdatePopup(CustomSeekBar seekbar, TextView text) {
		}

		@Override
		public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(CustomSeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(CustomSeekBar seekBar) {
		}
	}
	
	public interface OnSeekBarChangeListener {
		/**
		 * Called each time the popup is shown or moved, just before it is positioned, so the
		 * listener can set the label text.
		 */
		void onUpdatePopup(CustomSeekBar seekbar, TextView text);
		void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser);
		void onStartTrackingTouch(CustomSeekBar seekBar);
		void onStopTrackingTouch(CustomSeekBar seekBar);
	}
		
	enum SeekBarDirection {
		VERTICAL,
		HORIZONTAL
	}
	
	/**
	 * Values in dp, converted to pixels in init.
	 */
	private static final float POPUP_SIZE = 36;
	private static final float THUMB_GAP_DP = 6;
	private static final float TRACK_SIZE_DP = 1.5f;
	private static final float POPUP_MARGIN = 3;
	
	static final int FADE_DURATION = 500;
	static final int FADE_START_DELAY = 1500;
	
	/**
	 * Resting alpha of the view when not highlighted; the fade animator returns to it.
	 */
	static final float DEFAULT_ALPHA = 0.3f;

	private OnSeekBarChangeListener listener = NULL_LISTENER;
	
	private PopupWindow popup;
	
	private Drawable thumbDrawable; 
	private int thumbGap;
	private float trackThickness;
	private int popupSize;
	private int popupMargin;
	
	private Paint trackPaint = new Paint();
	private RectF trackRect = new RectF();
	
	private Rect thumbRect = new Rect();
	private Rect eraseRect = new Rect();
	
	/**
	 * ARGB colour applied to the track paint, the thumb's colour filter and the popup text.
	 */
	int color = 0xffffffff;

	boolean isHorizontal;
	SeekBarDirection direction;
	
	private float thumbHalfHeight;
	private float thumbHalfWidth;
	
	private int max = 10;
	private int progress = 0;
	/**
	 * Derived by updatePercent from progress / max and kept in step by setProgress and setMax.
	 */
	private float percent = 0; // 0 ~ 1.0
	private boolean isDragging;
	private boolean highlighted = false;
	
	ObjectAnimator fadeAnimator;
	
	ObjectAnimator popupFadeAnimator;
	
	/**
	 * Allowed perpendicular distance in px while dragging.
	 */
	float ignoredTouchLength;
	
	/**
	 * Drag anchor: the touch point and percent captured at ACTION_DOWN; moves are measured from
	 * here.
	 */
	PointF beginPoint = new PointF();
	float beginPercent = 0;
	
	RotatableTextView popupText;
	
	public CustomSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public CustomSeekBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
		this.listener = listener != null ? listener : NULL_LISTENER;
	}

	@Override
	public void setOrientation(final int orientation, final boolean animation) {
		popupText.setOrientation(orientation, animation);
	}
	
	private void init(final Context context, final AttributeSet attrs) {
				
		ViewHelper.setLayerTypeToSoftware(this);
		
		setClickable(false);
		
		// Perpendicular tolerance of 30 dp; a move that strays farther is ignored.
		ignoredTouchLength = MetricUtils.dpToPx(context, 30);
		
		// Attribute index 0 is the thumb drawable, with a default, and index 1 selects horizontal
		// layout; without it the bar is vertical.
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomSeekBar);
		final int thumbResId = attributes.getResourceId(0, R.drawable.take_btn_exposure);
		isHorizontal = attributes.getBoolean(1, false);
		attributes.recycle();
		direction = isHorizontal ? SeekBarDirection.HORIZONTAL : SeekBarDirection.VERTICAL;
		
		trackThickness = GraphicUtils.dpToPx(context, TRACK_SIZE_DP);
		
		thumbGap = (int) GraphicUtils.dpToPx(context, THUMB_GAP_DP);
			
		popupMargin = (int) GraphicUtils.dpToPx(context, POPUP_MARGIN);
		
		popupSize =  (int) GraphicUtils.dpToPx(getContext(), POPUP_SIZE);
		
		thumbDrawable = context.getResources().getDrawable(thumbResId);
			
		trackPaint.setStyle(Paint.Style.FILL);
		trackPaint.setColor(color);
		trackPaint.setShadowLayer(1, 0, 0, 0x6a000000);
		
		setAlpha(DEFAULT_ALPHA);
		
		// Half thumb sizes inset the track ends so the thumb centre can reach both ends without
		// leaving the view.
		thumbHalfHeight = thumbDrawable.getIntrinsicHeight() / 2f;
		thumbHalfWidth = thumbDrawable.getIntrinsicWidth() / 2f;
		
		// Must run before popupFadeAnimator is built, because createPopupWindow assigns popupText,
		// the animator's target.
		popup = createPopupWindow();
		
		popupFadeAnimator = ObjectAnimator.ofFloat(popupText, "alpha", 0.0f);
		popupFadeAnimator.setDuration(FADE_DURATION);
		
		// After a 1.5 s delay the view fades over 500 ms to DEFAULT_ALPHA. The popup fade starts
		// when this fade starts, so both fade together.
		fadeAnimator = ObjectAnimator.ofFloat(this, "alpha", DEFAULT_ALPHA);
		fadeAnimator.setDuration(FADE_DURATION);
		fadeAnimator.setStartDelay(FADE_START_DELAY);
		fadeAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(final Animator animation) {
				popupFadeAnimator.start();
			}
			
			@Override
			public void onAnimationRepeat(final Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(final Animator animation) {
			}
			
			@Override
			public void onAnimationCancel(final Animator animation) {
			}
		});
	}
	
	private void updatePercent() {
		// A zero max gives 0 rather than a float 0/0. Example: progress 3, max 10 gives 0.3.
		if(max == 0) {
			percent = 0;
		}
		else {
			percent = (float) progress / (float) max;
		}
	}
	
	public void setColor(final int color) {
		if(this.color != color) {
			LOG.info("CustomSeekBar.setColor " + color);
			this.color = color;
			trackPaint.setColor(color);
			popupText.setTextColor(color);
			invalidate();
		}
	}

	/**
	 * Progress value that nearby values snap to; -1 disables snapping.
	 */
	private int tickProgress = INVALID_TICK_PROGRESS;
	
	public void setProgress(final int pogress, final boolean fromUser) {
		
		final int oldProgress = this.progress;
		// Clamps to [0, max]. Only in-range values snap: values within 1 of the tick become the
		// tick. Example: tick 5, input 6 gives 5, and input 7 stays 7.
		if(pogress < 0) {
			this.progress = 0;
		}
		else if(pogress > max) {
			this.progress = max;
		}
		else {
			// if near tick progress, set to tick progress.
			if(tickProgress != INVALID_TICK_PROGRESS && Math.abs(pogress - tickProgress) <= 1) {
				this.progress = tickProgress;
			}
			else {
				this.progress = pogress;
			}
		}
		
		updatePercent();
		// The listener and redraw fire only when the stored progress changed. The listener gets
		// the stored value, the same as getProgress() after clamping or snapping.
		if(oldProgress != this.progress) {
			listener.onProgressChanged(this, this.progress, fromUser);
			invalidate();
		}
	}
	
	public int getMax() {
		return max;
	}
	
	public void setMax(final int max) {
		// Recomputes percent from the current progress only; progress itself, the listener and the
		// drawing are left untouched.
		this.max = max;
		updatePercent();
	}
	
	public int getProgress() {
		return progress;
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		
		// The thumb position is rebuilt from percent on every draw.
		updateThumbRect();
		
		// track
		if(isHorizontal) {
			if(trackRect.left < eraseRect.left) {
				canvas.drawRect(trackRect.left, trackRect.top, eraseRect.left, trackRect.bottom, trackPaint);
			}
			if(eraseRect.right < trackRect.right) {
				canvas.drawRect(eraseRect.right, trackRect.top, trackRect.right, trackRect.bottom, trackPaint);
			}				
		} 
		else {
			if(trackRect.top < eraseRect.top) {
				canvas.drawRect(trackRect.left, trackRect.top, trackRect.right, eraseRect.top, trackPaint);
			}
			if(eraseRect.bottom < trackRect.bottom) {
				canvas.drawRect(trackRect.left, eraseRect.bottom, trackRect.right, trackRect.bottom, trackPaint);
			}				
		}
		
		// thumb
		thumbDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		thumbDrawable.draw(canvas);
		
		updatePopup();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// The track is centred across the view and inset by half the thumb along its length.
		// Example: width 200 and thumbHalfWidth 20 give a track from x 20 to 180.
		if(isHorizontal) {
			final float y = h/2f - trackThickness/2f;
			trackRect.set(thumbHalfWidth, y, w - thumbHalfWidth, y + trackThickness);
		}
		else {
			final float x = w/2f - trackThickness/2f;
			trackRect.set(x, thumbHalfHeight, x + trackThickness, h - thumbHalfHeight);
		}
		
		updatePopupLocationIfShowing();
	}
	
	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		updatePopupLocationIfShowing();
	}

	private final int[] popupXY = new int[2];
	private final int[] viewXY = new int[2];
	
	private void updatePopup() {
		showPopup();
	}
	
	private void updatePopupLocationIfShowing() {
		
		popup.getContentView();
		// Errors from window operations are logged and swallowed so layout continues.
		try {
			if(popup.isShowing()) {
				getLocationInWindow(viewXY);
				getPopupXY(popupXY);
				popup.update(popupXY[0], popupXY[1], -1, -1);
			}
		} catch(final Exception e) {
			LOG.warn(e);
		}
	}
	
	@Override
	public void invalidate() {
		// The popup is updated before each redraw, so setProgress, setColor, setHighlighted and
		// touch handling all reposition it while the view is visible.
		updatePopup();
		super.invalidate();
	}
	
	private void updateThumbRect() {
		
		final int left;
		final int top;
		if(isHorizontal) {
			// Places the thumb centre at percent along the track. Example: track 20..180, percent
			// 0.5 and a 40 px thumb give centre 100 and left 80.
			left = (int)(trackRect.left + trackRect.width() * percent - thumbHalfWidth);
			top = (getHeight() - thumbDrawable.getIntrinsicHeight()) / 2;
		}
		else {
			left = (getWidth() - thumbDrawable.getIntrinsicWidth()) / 2;
			// Vertical is inverted: percent 0 puts the thumb at the bottom and 1 at the top.
			top = (int)(trackRect.top + trackRect.height() * (1.0f - percent) - thumbHalfHeight);
		}
			
		final int right = left + thumbDrawable.getIntrinsicWidth();
		final int bottom = top + thumbDrawable.getIntrinsicHeight();
		thumbRect.set(left, top, right, bottom);
		
		thumbDrawable.setBounds(thumbRect);
		
		eraseRect.set(thumbRect);
		// A negative inset enlarges the rectangle by thumbGap on every side.
		eraseRect.inset(-thumbGap, -thumbGap);
	}

	public void onStartTrackingTouch() {
		isDragging = true;
		listener.onStartTrackingTouch(this);
		setHighlighted(true);
	}
	
	public void onStopTrackingTouch() {
		isDragging = false;
		listener.onStopTrackingTouch(this);
		setHighlighted(false);
	}
	
	public void setHighlightedForAWhile() {
		// Brightens the view, then immediately starts the delayed fade, so it stays bright for
		// about 1.5 s. If the bar is already highlighted, the first call does nothing and this
		// simply unhighlights. The popup is shown on a later main-thread pass.
		setHighlighted(true);
		setHighlighted(false);
		
		post(new Runnable() {
			@Override
			public void run() {
				showPopup();
			}
		});
	}
	
	public void setHighlighted(final boolean highlighted) {
		if(this.highlighted != highlighted) {
			this.highlighted = highlighted;
			invalidate();
			
			// Both fades are cancelled first so a running animation cannot overwrite the alpha set
			// here.
			fadeAnimator.cancel();
			popupFadeAnimator.cancel();
			if(highlighted) {
				setAlpha(1.0f);
				popupText.setAlpha(1.0f);
			} 
			else {
				fadeAnimator.start();
			}
		}
	}
	
	/**
	 * Returns false only when disabled; otherwise every event is consumed. ACTION_UP applies the
	 * final position before tracking stops.
	 */
	public boolean onTouchEventEx(final MotionEvent event) {
		
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			onStartTrackingTouch(event);
			break;

		case MotionEvent.ACTION_MOVE:
			if (isDragging) {
				trackTouchEvent(event);
			}
			break;

		case MotionEvent.ACTION_UP:
			if (isDragging) {
				trackTouchEvent(event);
				onStopTrackingTouch();
			}
			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL:
			if (isDragging) {
				onStopTrackingTouch();
			}
			invalidate();
			break;
		}
		return true;
	}

	public void onStartTrackingTouch(final MotionEvent event) {
		onStartTrackingTouch();
		beginPercent = percent;
		beginPoint.set(event.getX(), event.getY());
	}

	private void trackTouchEvent(final MotionEvent event) {

		// dy is begin minus current, so moving up increases a vertical bar, matching its inverted
		// drawing.
		final float dx = event.getX() - beginPoint.x;
		final float dy = beginPoint.y - event.getY();

		final float diffPercent;
		if (isHorizontal) {
			// An off-axis move returns early, leaving progress unchanged while dragging continues.
			if (Math.abs(dy) > ignoredTouchLength) {
				// invalid trace
				return;
			}
			diffPercent = dx / trackRect.width();
		} else {
			if (Math.abs(dx) > ignoredTouchLength) {
				// invalid trace
				return;
			}
			diffPercent = dy / trackRect.height();
		}

		// Clamped to [0, 1] and scaled by max. Example: track height 200, beginPercent 0.2 and a
		// 50 px upward move give 0.45; with max 10 that is 4.5, which Math.round turns into 5.
		final float nextValue = Math.min(1.0f, Math.max(beginPercent + diffPercent, 0.0f));

		final int max = getMax();
		final float level = nextValue * max;
		setProgress(Math.round(level), true);
	}
	
	//
	// POP UP 
	//

	private PopupWindow createPopupWindow() {

		popupText = new RotatableTextView(getContext());
		// The label starts transparent and becomes visible only when setHighlighted(true) sets its
		// alpha to 1.
		popupText.setAlpha(0.0f);
		popupText.setLayoutParams(new ViewGroup.LayoutParams(popupSize, popupSize));
		popupText.setGravity(Gravity.CENTER);
		popupText.setTextColor(color);
		popupText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		popupText.setShadowLayer(3, 0, 0, 0x66000000);
		
		PopupWindow pw = new PopupWindow(getContext());
		
		pw.setBackgroundDrawable(null);
		pw.setContentView(popupText);
		pw.setWidth(popupSize);
		pw.setHeight(popupSize);
		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		return pw;
	}
	
	private void showPopup() {
		// Works only while the view is visible. The listener refreshes the text first, then the
		// window position is computed. The first call shows the popup over the root view, and
		// later calls move it. A width and height of -1 keep the current size.
		if(getVisibility() == View.VISIBLE) {
			popup.getContentView();
			listener.onUpdatePopup(this, popupText);
			try {
				getLocationInWindow(viewXY);
				if(popup.isShowing()) {
					getPopupXY(popupXY);
					popup.update(popupXY[0], popupXY[1], -1, -1);
				}
				else {
					getPopupXY(popupXY);
					popup.showAtLocation(getRootView(), Gravity.NO_GRAVITY, popupXY[0], popupXY[1]);
				}
			}
			catch(final Exception e) {
				LOG.warn(e);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		LOG.debug("==== onDetachedFromWindow");
		super.onDetachedFromWindow();
		
		hidePopupImmediately();
	}
	
	@Override
	public void setVisibility(final int visibility) {
		// The popup is dismissed before the view hides, so it never floats over a hidden bar.
		if (visibility != View.VISIBLE) {
			hidePopupImmediately();
		}
		super.setVisibility(visibility);
	}
	
	@Override
	protected void onVisibilityChanged(final View changedView, final int visibility) {
		if(visibility != View.VISIBLE) {
			hidePopupImmediately();
		}
		super.onVisibilityChanged(changedView, visibility);
	}
	
	public void hidePopupImmediately() {
		try {
			if (popup.isShowing()) {
				LOG.debug("hidePopupImmediately");
				popup.dismiss();
			}
		} catch (final Exception e) {
			LOG.warn(e);
		}
	}
	
	/**
	 * Requires viewXY to be filled by getLocationInWindow first. Horizontal places the popup
	 * centred above the thumb, and vertical places it to the left. Example: viewXY (100, 400),
	 * thumb centerX 80 and popupSize 72 give x = 144 and y = 328 - popupMargin.
	 */
	private void getPopupXY(final int[] xy) {
		final Rect thumbBound = thumbDrawable.getBounds();
		if(isHorizontal) {
			xy[0] = viewXY[0] + thumbBound.centerX() - popupSize / 2;
			xy[1] = viewXY[1] - popupSize - popupMargin;
		}
		else {
			xy[0] = viewXY[0] - popupSize - popupMargin;
			xy[1] = viewXY[1] + thumbBound.centerY() - popupSize / 2;
		}
	}

	/**
	 * Static, so it is initialised before the instance field tickProgress that uses it.
	 */
	private static int INVALID_TICK_PROGRESS = -1;
	
	public void setTickProgress(final int tickProgress) {
		this.tickProgress = tickProgress;
	}
	
	public void update(final TakeCtrl tc) {
		// Dismisses the popup while the controller's sectionGuideOpened value is true; otherwise
		// nothing happens.
		if(tc.vm.sectionGuideOpened.getValue()) {
			popup.dismiss();
		}
	}
}

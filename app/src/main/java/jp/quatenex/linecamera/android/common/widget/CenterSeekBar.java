/*
 * A horizontal slider whose zero sits in the middle, with a dead zone of TICK_OFFSET steps around
 * the center. Internal progress runs from -(max + TICK_OFFSET) to max + TICK_OFFSET. Callers and
 * listeners see the effective progress, which drops the dead zone and so runs from -max to max.
 * Touches go through setTickedProgress, which clamps, stores, recomputes percent and notifies the
 * listener; onDraw turns percent into thumb and fill rectangles based on the track laid out in
 * onLayout. While dragging, a popup supplied by the listener follows the thumb and is dismissed
 * shortly after release.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

public class CenterSeekBar extends View {

	/**
	 * Insets the track at both ends so the thumb centre stays inside the view; init converts it to
	 * whole pixels by truncation.
	 */
	private static final float THUMB_HALF_WIDTH_DP = 11.5f;
	/**
	 * Width of the dead zone around the center, in internal progress steps.
	 */
	static final int TICK_OFFSET = 3;

	/**
	 * Null object used when no listener is given, so callbacks never need a null check.
	 */
	private static final OnSeekBarChangeListener NULL = new NullOnSeekBarChangeListenerImpl();
	private static final LogObject LOG = new LogObject(CenterSeekBar.class.getSimpleName());

	private OnSeekBarChangeListener listener = NULL;

	private Drawable thumb;
	private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF trackRect = new RectF();
	private RectF progressRect = new RectF();
	private Rect thumbRect = new Rect();
	private RectF trackRectForBg = new RectF();
	private float trackThickness;
	private float roundness;
	private float innerMargin;

	private int max = 100;
	private int progress = 0;
	private float percent = 0.0f;

	private float thumbHalfWidth;
	private boolean isDragging;
	/**
	 * Null when the listener's onCreateView returns null or no listener was set; then no popup is
	 * shown.
	 */
	private PopupWindow popup;
	private Handler handler = new Handler();
	private Runnable popupDismissRunnable = new Runnable() {
		@Override
		public void run() {
			hidePopupImmediately();
		}
	};

	private Runnable showPopupTask = new Runnable() {
		@Override
		public void run() {
			showPopup();
		}
	};

	/**
	 * Reused buffers for window coordinates in getPopupXY, so moves do not allocate.
	 */
	private final int[] viewXY = new int[2];
	private final int[] popupXY = new int[2];

	public static interface OnSeekBarChangeListener {
		public void onProgressChanged(CenterSeekBar seekBar, int effectiveProgress, boolean fromUser);
		public void onStartTrackingTouch(CenterSeekBar seekBar);
		public void onStopTrackingTouch(CenterSeekBar seekBar);
		public View onCreateView(Context context);
		public void onUpdateView(View view, CenterSeekBar seekBar);
	}

	public static class NullOnSeekBarChangeListenerImpl implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(CenterSeekBar seekBar, int progress, boolean fromUser) {}
		@Override
		public void onStartTrackingTouch(CenterSeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(CenterSeekBar seekBar) {}
		@Override
		public View onCreateView(Context context) {
			return null;
		}
		@Override
		public void onUpdateView(View view, CenterSeekBar seekBar) {
		}
	}


	public CenterSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CenterSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * The popup is rebuilt from the new listener's view on each call.
	 */
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		if (listener == null) {
			listener = NULL;
		}
		this.listener = listener;
		popup = createPopupWindow(listener.onCreateView(getContext()));
	}

	private void init(Context context, AttributeSet attrs) {

		trackThickness = GraphicUtils.dpToPx(context, 8.5f);
		roundness = GraphicUtils.dpToPx(context, 4.0f);
		innerMargin = GraphicUtils.dpToPx(context, 2.0f);
		thumb = ResType.updateDrawableIfLayerDrawable(Option.DEEPCOPY,
				context.getResources().getDrawable(R.drawable.slider_thumb), SkinStyleHelper.getSeekBarThumbStyle(), StyleGuide.BG01_10_40);
		thumbHalfWidth = (int)GraphicUtils.dpToPx(context, THUMB_HALF_WIDTH_DP);

		trackPaint.setStyle(Paint.Style.FILL);
		trackPaint.setColor(SkinHelper.getColorFromAttr(R.attr.color_bg01_05));

		progressPaint.setStyle(Paint.Style.FILL);
		progressPaint.setColor(SkinHelper.getColorFromAttr(R.attr.color_p1_01));
	}

	/**
	 * percent runs from -1 to 1; the guard avoids dividing by zero when maxInner is zero.
	 */
	private void updatePercent() {
		if (this.getMaxInner() == 0) {
			percent = 0.0f;
		} else {
			percent = (float)progress / (float)getMaxInner();
		}
	}

	public void setEffectiveProgress(int progress) {
		setEffectiveProgress(progress, false);
	}

	/**
	 * Converts effective to internal progress by adding the dead zone on the same side of zero.
	 * With max 100, 50 becomes 53, -1 becomes -4 and 100 becomes 103, the upper limit.
	 */
	public void setEffectiveProgress(int progress, boolean fromUser) {
		if (progress == 0) {
			setTickedProgress(0, fromUser);
		} else {
			setTickedProgress( progress + (progress >=0 ? TICK_OFFSET : -TICK_OFFSET), fromUser);
		}
	}

	/**
	 * Takes internal progress. Values within TICK_OFFSET of zero become zero, and values past plus
	 * or minus maxInner are clamped. With max 100, 2 gives 0, 60 gives 60 (effective 57) and 200
	 * gives 103.
	 */
	public void setTickedProgress(int progress, boolean fromUser) {

		int oldProgress = this.progress;

		// values within the tick offset around the center snap to zero
		if (Math.abs(progress) <= TICK_OFFSET) {
			this.progress = 0;
		} else if(progress < -getMaxInner()){
			this.progress = -getMaxInner();
		} else if (progress > getMaxInner()) {
			this.progress = getMaxInner();
		} else {
			this.progress = progress;
		}
		updatePercent();

		if (oldProgress != this.progress) {
			// Fires only when the stored value changed. It receives the effective progress,
			// after snapping and clamping.
			listener.onProgressChanged(this, getEffectiveProgress(), fromUser);
			invalidate();
		}

		LOG.debug(String.format("setTickedProgress (%d, %d)", progress, getEffectiveProgress()));
	}

	/**
	 * Upper bound of internal progress: max plus the dead zone.
	 */
	public int getMaxInner() {
		return this.max + TICK_OFFSET;
	}

	/**
	 * Only percent is recomputed here; the stored progress and the drawing are left as they are.
	 */
	public void setMax(int max) {
		this.max = max;
		updatePercent();
	}

	/**
	 * Inverse of setEffectiveProgress: moves the value TICK_OFFSET toward zero, so 53 gives 50 and
	 * -4 gives -1.
	 */
	public int getEffectiveProgress() {
		return Math.abs(progress) <= TICK_OFFSET ? 0 : progress + ((progress > 0) ? -TICK_OFFSET : TICK_OFFSET);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rectangles are rebuilt from percent on every draw, so invalidate is enough to show new
		// progress.
		updateRect();
		// track
		canvas.drawRoundRect(trackRectForBg, roundness, roundness, trackPaint);

		// percent
		canvas.drawRect(progressRect, progressPaint);

		// thumb
		thumb.draw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		float trackTop = getHeight() / 2f - trackThickness / 2f;

		// The value track is inset by the thumb half width, so percent -1 and 1 put the thumb
		// centre at its ends. The background track uses only the small inner margin and is wider.
		trackRect.set(thumbHalfWidth, trackTop, getWidth() - thumbHalfWidth, trackTop + trackThickness);
		trackRectForBg.set(innerMargin, trackTop, getWidth() - innerMargin, trackTop + trackThickness);

		roundRect(trackRectForBg);
	}

	/**
	 * Expands the rectangle outward to whole pixel edges.
	 */
	private void roundRect(RectF rect) {
		Rect round = new Rect();
		rect.roundOut(round);
		rect.set(round);
	}

	private void updateRect() {
		// Maps percent from [-1, 1] to a fraction along trackRect. For example, width 300 and a 23
		// px half width give a track from 23 to 277; percent 0.5 gives pos 0.75 and a thumb centre
		// at 213.5.
		final float pos = (percent + 1) / 2f;

		int thumbLeft = (int) (trackRect.left + trackRect.width() * pos - thumb.getIntrinsicWidth() / 2);
		int thumbTop = (getHeight() - thumb.getIntrinsicHeight()) / 2;
		thumbRect.set(thumbLeft, thumbTop, thumbLeft + thumb.getIntrinsicWidth(), thumbTop + thumb.getIntrinsicHeight());
		thumb.setBounds(thumbRect);

		progressRect.setEmpty();
		final int center = (int) (trackRect.left + trackRect.width() / 2f);
		final float top = this.trackRect.top;
		final float bot = this.trackRect.bottom;

		// The fill runs from the track centre toward the thumb. In the example above it spans 150
		// to 213.5, rounded out to 150..214; at zero it stays empty.
		if (percent > 0.0f) {
			progressRect.set(center, top, center + percent * trackRect.width() / 2,
					bot);
		} else if(percent < 0.0f){
			progressRect.set(center + percent * trackRect.width() / 2,
					top, center, bot);
		}

		roundRect(progressRect);
	}

	public void onStartTrackingTouch() {
		isDragging = true;
		listener.onStartTrackingTouch(this);
		setPressed(true);
	}

	public void onStopTrackingTouch() {
		isDragging = false;
		listener.onStopTrackingTouch(this);
		setPressed(false);
		hidePopup();
	}

	/**
	 * Dismisses after 400 ms. The earlier callback is removed first, so only one dismissal is
	 * pending.
	 */
	private void hidePopup() {
		handler.removeCallbacks(popupDismissRunnable);
		handler.postDelayed(popupDismissRunnable, 400);
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		thumb.jumpToCurrentState();
	}

	@TargetApi(21)
	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		thumb.setHotspot(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		// ACTION_DOWN only starts tracking and does not move the thumb; the position is taken on
		// move and up. A cancel stops tracking without applying a position. Every event is
		// consumed while the view is enabled.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onStartTrackingTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			if (isDragging) {
				trackTouchEvent(event);
				onStopTrackingTouch();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isDragging) {
				trackTouchEvent(event);
			}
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

	public void onStartTrackingTouch(MotionEvent event) {
		onStartTrackingTouch();
	}

	/**
	 * Clamps x to the track, maps it to [-maxInner, maxInner] and rounds. With max 100, x at 75%
	 * of the track gives scale 0.5 and progress 51.5, rounded to 52 (effective 49).
	 */
	private void trackTouchEvent(MotionEvent event) {
		final float x = event.getX();

		float scale;
		float progress = 0;
		if (x < trackRect.left) {
			scale = 0.0f;
		} else if(x > trackRect.right) {
			scale = 1.0f;
		} else {
			scale = (x - trackRect.left) / trackRect.width();
		}

		// map [0, 1] to [-1, 1]
		scale = scale * 2 - 1;
		int maxInner = getMaxInner();
		progress = scale * maxInner;
		setTickedProgress(Math.round(progress), true);
		// The show is posted after removing any earlier pending one, so several moves before the
		// next loop run cause one update.
		handler.removeCallbacks(showPopupTask);
		handler.post(showPopupTask);
	}

	/**
	 * A null content view yields no popup; WRAP_CONTENT lets the popup take the content's own
	 * size.
	 */
	private static PopupWindow createPopupWindow(View v) {
		if (v == null) {
			return null;
		}
		PopupWindow p = new PopupWindow(v.getContext());
		p.setBackgroundDrawable(null);
		p.setContentView(v);
		p.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		p.setAnimationStyle(android.R.style.Animation_Dialog);
		return p;
	}

	/**
	 * Lets the listener refresh the content first, then moves an open popup or opens it at the
	 * thumb. Sizes of -1 in update keep the current size. Failures are only logged.
	 */
	private void showPopup() {
		if (popup != null) {
			try {
				View v = popup.getContentView();
				listener.onUpdateView(v, this);
				if (popup.isShowing()) {
					getPopupXY(v, popupXY);
					popup.update(popupXY[0], popupXY[1], -1, -1);
				} else {
					getPopupXY(v, popupXY);
					popup.showAtLocation(getRootView(), 0,
							popupXY[0], popupXY[1]);
				}
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		hidePopupImmediately();
	}

	/**
	 * Only GONE dismisses the popup at once; INVISIBLE leaves it as is.
	 */
	@Override
	public void setVisibility(int v) {
		super.setVisibility(v);
		if (v == View.GONE) {
			hidePopupImmediately();
		}
	}

	public void hidePopupImmediately() {
		if (popup != null) {
			try {
				popup.dismiss();
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}

	/**
	 * Centres the popup on the thumb horizontally and puts its bottom edge at the view's top plus
	 * top padding, in window coordinates. measure(0, 0) uses an unspecified size, so the content
	 * reports its natural size.
	 */
	private void getPopupXY(View v, int[] xy) {
		this.getLocationInWindow(viewXY);
		v.measure(0, 0);

		int popupWidth = v.getMeasuredWidth();
		int popupHeight= v.getMeasuredHeight();

		Rect thumbBound = this.thumbRect;
		xy[0] = viewXY[0] - popupWidth / 2 + thumbBound.centerX() + this.getPaddingLeft();
		xy[1] = viewXY[1] - popupHeight + this.getPaddingTop();
	}
}

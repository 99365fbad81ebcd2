package jp.quatenex.linecamera.android.share.wedget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A sheet that slides up from the bottom over the screen, with two scrolls on one drag: first the
 * sheet itself (the listener's inner view) moves up until it reaches the top, then the rest of the
 * drag scrolls the listener's own scroll view. Dragging the sheet down far enough, flinging it
 * down, or tapping above it closes it (exitStart, the slide out, then exitEnd).
 */
public class DoubleScrollLayout extends FrameLayout {

	public interface DoubleScrollListener {
		void scrollBy(int distanceX, int distanceY);

		int getScrollY();

		void fling(int velocityY);

		View getInnerView();

		void exitStart();

		void exitEnd();
	}

	private static final int ANIM_DURATION = 300;
	/** A downward fling faster than this (px/s) closes the sheet. */
	private static final int EXIT_FLING_VELOCITY = 2000;

	private DoubleScrollListener listener;
	/** How far the sheet sits below its top position, in pixels. */
	private float offset;
	/** Part of the height the sheet shows on entry; -1 until enter() is called. */
	private float enterRatio = -1;
	private boolean entered;
	private boolean exiting;

	private final int touchSlop;
	private float downY;
	private float lastY;
	private boolean dragging;
	private VelocityTracker velocityTracker;

	public DoubleScrollLayout(Context context) {
		this(context, null);
	}

	public DoubleScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDoubleScrollListener(DoubleScrollListener listener) {
		this.listener = listener;
	}

	/**
	 * Slides the sheet in from the bottom until it covers the given part (0..1) of this layout. The
	 * slide starts at the first layout, when the height is known.
	 */
	public void enter(float ratio) {
		enterRatio = ratio;
		entered = false;
		if (getHeight() > 0) {
			startEnter();
		} else {
			setOffset(Integer.MAX_VALUE / 2);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (enterRatio >= 0 && !entered && getHeight() > 0) {
			startEnter();
		}
	}

	private void startEnter() {
		entered = true;
		int height = getHeight();
		setOffset(height);
		animateOffset(height * (1f - enterRatio), null);
	}

	/**
	 * Slides the sheet out; the listener hears exitStart now and exitEnd once it is gone. A second
	 * call while leaving does nothing.
	 */
	public void triggerExit() {
		if (exiting) {
			return;
		}
		exiting = true;
		if (listener != null) {
			listener.exitStart();
		}
		animateOffset(Math.max(getHeight(), 1), new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (listener != null) {
					listener.exitEnd();
				}
			}
		});
	}

	private void animateOffset(float to, Animator.AnimatorListener endListener) {
		ValueAnimator animator = ValueAnimator.ofFloat(offset, to);
		animator.setDuration(ANIM_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		if (endListener != null) {
			animator.addListener(endListener);
		}
		animator.start();
	}

	private void setOffset(float value) {
		offset = Math.max(0, value);
		View inner = listener == null ? null : listener.getInnerView();
		if (inner != null) {
			inner.setTranslationY(offset);
		}
	}

	/** Top of the sheet in this layout's coordinates. */
	private float sheetTop() {
		View inner = listener == null ? null : listener.getInnerView();
		if (inner == null) {
			return offset;
		}
		int[] mine = new int[2];
		int[] its = new int[2];
		getLocationInWindow(mine);
		inner.getLocationInWindow(its);
		// the location already includes the translation and the inner scroll
		return its[1] - mine[1];
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (listener == null || exiting) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = lastY = ev.getY();
				dragging = false;
				// a tap above the sheet belongs to this layout
				return ev.getY() < sheetTop();
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getY() - downY) > touchSlop) {
					dragging = true;
					lastY = ev.getY();
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (listener == null || exiting) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = lastY = ev.getY();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					dragBy(ev.getY() - lastY);
				}
				lastY = ev.getY();
				return true;
			case MotionEvent.ACTION_UP:
				velocityTracker.computeCurrentVelocity(1000);
				int velocityY = (int) velocityTracker.getYVelocity();
				recycleTracker();
				if (!dragging) {
					if (ev.getY() < sheetTop()) {
						triggerExit();
					}
				} else {
					release(velocityY);
				}
				dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				recycleTracker();
				dragging = false;
				return true;
			default:
				return true;
		}
	}

	/**
	 * Finger up (dy < 0): the sheet rises first, then the inner view scrolls. Finger down: the inner
	 * view scrolls back to its top first, then the sheet goes down.
	 */
	private void dragBy(float dy) {
		if (dy < 0) {
			float sheetMove = Math.min(offset, -dy);
			setOffset(offset - sheetMove);
			int rest = (int) (-dy - sheetMove);
			if (rest > 0) {
				listener.scrollBy(0, rest);
			}
		} else if (dy > 0) {
			int scrolled = listener.getScrollY();
			int innerMove = (int) Math.min(scrolled, dy);
			if (innerMove > 0) {
				listener.scrollBy(0, -innerMove);
			}
			setOffset(offset + (dy - innerMove));
		}
	}

	private void release(int velocityY) {
		int height = getHeight();
		float enterOffset = height * (1f - Math.max(enterRatio, 0));
		if (velocityY > EXIT_FLING_VELOCITY || offset > (enterOffset + height) / 2) {
			triggerExit();
		} else if (offset == 0 && velocityY != 0) {
			listener.fling(-velocityY);
		}
	}

	private void recycleTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}

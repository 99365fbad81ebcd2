package jp.quatenex.linecamera.android.edit.controller;

import android.view.View;
import android.widget.ImageButton;

/**
 * The two jump buttons of a horizontal list. While the list scrolls, the button towards the
 * start shows (when the list is away from the start) and the one towards the end (when it is away
 * from the end); they hide a while after the list stops. A tap jumps close to that end without
 * animation and scrolls the last few items smoothly.
 */
public abstract class FastScrollCtrl {

	static final int HIDE_DELAY = 1500;
	/** How many items the smooth part of a jump scrolls. */
	static final int SMOOTH_ITEMS = 3;

	private final ImageButton scrollLeft;
	private final ImageButton scrollRight;

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			hide(scrollLeft);
			hide(scrollRight);
		}
	};

	public FastScrollCtrl(ImageButton scrollLeft, ImageButton scrollRight) {
		this.scrollLeft = scrollLeft;
		this.scrollRight = scrollRight;
		if (scrollLeft != null) {
			scrollLeft.setVisibility(View.GONE);
			scrollLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollToLeft();
				}
			});
		}
		if (scrollRight != null) {
			scrollRight.setVisibility(View.GONE);
			scrollRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollToRight();
				}
			});
		}
	}

	protected abstract int getIdleState();

	protected abstract void smoothScrollToPosition(int jumpTo, int moveTo);

	protected abstract int getFirstVisiblePosition();

	protected abstract int getCount();

	public void onScrollStateChanged(int state) {
		View anchor = scrollLeft != null ? scrollLeft : scrollRight;
		if (anchor == null) {
			return;
		}
		anchor.removeCallbacks(hideTask);
		if (state == getIdleState()) {
			anchor.postDelayed(hideTask, HIDE_DELAY);
		} else {
			onScroll();
		}
	}

	public void onScroll() {
		int first = getFirstVisiblePosition();
		show(scrollLeft, first > 0);
		show(scrollRight, first < getCount() - 1 - SMOOTH_ITEMS);
	}

	/** Shows v, and hides it again after a while. */
	public void showForWhile(final View v) {
		v.setVisibility(View.VISIBLE);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				hide(v);
			}
		}, HIDE_DELAY);
	}

	/** Hides both buttons. */
	public void reset() {
		hideTask.run();
	}

	public void scrollToLeft() {
		smoothScrollToPosition(Math.min(getFirstVisiblePosition(), SMOOTH_ITEMS), 0);
	}

	public void scrollToRight() {
		int last = Math.max(0, getCount() - 1);
		smoothScrollToPosition(Math.max(getFirstVisiblePosition(), last - SMOOTH_ITEMS), last);
	}

	private static void show(View v, boolean visible) {
		if (v != null) {
			v.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private static void hide(View v) {
		show(v, false);
	}
}

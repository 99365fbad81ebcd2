package jp.quatenex.linecamera.android.shooting.controller;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Tells one-finger swipes from the raw touch events it is fed. A swipe is a move of at least
 * MIN_SWIPE_DP along one axis, mostly along that axis; a second finger cancels it. Left, right and
 * down swipes go to the listener. An up swipe opens the album through the animation controller
 * (unless blocked); on the home screen a left swipe opens the camera.
 */
public class SwipeGestureDetector {

	public enum Mode {
		HOME,
		CAMERA,
		EDIT
	}

	public interface OnSwipeListener {
		void onRightSwipe();

		void onLeftSwipe();

		void onDownSwipe();
	}

	public static class NullOnSwipeListener implements OnSwipeListener {
		@Override
		public void onRightSwipe() {
		}

		@Override
		public void onLeftSwipe() {
		}

		@Override
		public void onDownSwipe() {
		}
	}

	static final float MIN_SWIPE_DP = 60;
	/** Swipes must start below this top and above this bottom share of the screen. */
	static final float VALID_START_MARGIN = 0.1f;

	private final Mode mode;
	private final SwipeAnimationCtrl animationCtrl;
	private OnSwipeListener listener;
	private boolean blockSwipeUp;

	private boolean tracking;
	private float startX;
	private float startY;

	public SwipeGestureDetector() {
		this(Mode.EDIT, null, new NullOnSwipeListener());
	}

	public SwipeGestureDetector(Mode mode, SwipeAnimationCtrl animationCtrl, OnSwipeListener listener) {
		this.mode = mode;
		this.animationCtrl = animationCtrl;
		this.listener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		this.listener = listener;
	}

	public void setIsBlockSwipeUp(boolean blockSwipeUp) {
		this.blockSwipeUp = blockSwipeUp;
	}

	public static boolean isValidStartY(float y) {
		float height = Resources.getSystem().getDisplayMetrics().heightPixels;
		return y >= height * VALID_START_MARGIN && y <= height * (1 - VALID_START_MARGIN);
	}

	public void clearSwipeStartPosition() {
		tracking = false;
	}

	public void cancel() {
		tracking = false;
	}

	public void onActionPointerDown(MotionEvent e) {
		if (e.getPointerCount() > 1) {
			tracking = false;
			return;
		}
		tracking = true;
		startX = e.getRawX();
		startY = e.getRawY();
	}

	public void onActionMove(MotionEvent e) {
		if (e.getPointerCount() > 1) {
			tracking = false;
		}
	}

	public void onActionPointerUp(MotionEvent e) {
		if (!tracking) {
			return;
		}
		tracking = false;
		if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			return;
		}
		float dx = e.getRawX() - startX;
		float dy = e.getRawY() - startY;
		float min = MIN_SWIPE_DP * Resources.getSystem().getDisplayMetrics().density;
		if (Math.abs(dx) >= min && Math.abs(dx) > Math.abs(dy) * 2) {
			if (dx > 0) {
				listener.onRightSwipe();
			} else if (mode == Mode.HOME && animationCtrl != null) {
				animationCtrl.startCamera();
			} else {
				listener.onLeftSwipe();
			}
		} else if (Math.abs(dy) >= min && Math.abs(dy) > Math.abs(dx) * 2) {
			if (dy > 0) {
				listener.onDownSwipe();
			} else if (!blockSwipeUp && animationCtrl != null) {
				animationCtrl.startAlbum();
			}
		}
	}
}

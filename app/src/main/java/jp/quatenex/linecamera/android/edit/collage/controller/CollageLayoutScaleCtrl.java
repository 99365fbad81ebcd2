/*
 * Zooms the collage with a two-finger pinch. The owner reports the first touched frame, then the
 * second with its event, which fixes the starting finger distance. Each onMultiScroll divides the
 * current distance by that start, clamps the result, and sets it on the layout view as a scale
 * around the fingers' midpoint. onMultiUp resets the matrix and clears the second touch.
 */
package jp.quatenex.linecamera.android.edit.collage.controller;

import android.graphics.Matrix;
import android.view.MotionEvent;

import jp.quatenex.linecamera.android.edit.collage.widget.CollageFrameView;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageLayoutView;

/**
 * Pinch with two fingers on two different frames: zooms the whole collage about the fingers'
 * midpoint, between 1x and MAX_SCALE; lifting a finger returns it to 1x.
 */
public class CollageLayoutScaleCtrl {
	/**
	 * The upper bound of the zoom factor; the lower bound of 1 is hard-coded in onMultiScroll.
	 */
	static final float MAX_SCALE = 3f;

	private CollageLayoutView collageLayoutView;
	private CollageFrameView firstTouchView;
	private CollageFrameView secondTouchView;
	private float startDistance;
	private final Matrix scaleMatrix = new Matrix();

	public void init(CollageLayoutView collageLayoutView) {
		this.collageLayoutView = collageLayoutView;
	}

	public void setFirstTouchView(CollageFrameView view) {
		firstTouchView = view;
	}

	public void setSecondTouchView(CollageFrameView view, MotionEvent event) {
		secondTouchView = view;
		// The distance measured when the second finger lands is the 1x reference for every later
		// move.
		startDistance = distance(event);
	}

	/**
	 * Uses pointer indexes 0 and 1, and returns 0 when fewer than two pointers are down.
	 */
	static float distance(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0f;
		}
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public void onMultiScroll(MotionEvent event) {
		// A zero startDistance, caused by fewer than two pointers at the second touch or by both
		// fingers on one spot, is rejected here to avoid dividing by zero.
		if (firstTouchView == null || secondTouchView == null || startDistance <= 0 || event.getPointerCount() < 2) {
			return;
		}
		// Example: with a start of 200 px, 500 px gives 2.5, 100 px gives 0.5 which is clamped to
		// 1, and 800 px gives 4 which is clamped to 3.
		float scale = Math.max(1f, Math.min(MAX_SCALE, distance(event) / startDistance));
		// The midpoint is moved into the layout view's coordinates by subtracting the view's left
		// and top.
		float px = (event.getX(0) + event.getX(1)) / 2f - collageLayoutView.getLeft();
		float py = (event.getY(0) + event.getY(1)) / 2f - collageLayoutView.getTop();
		scaleMatrix.setScale(scale, scale, px, py);
		collageLayoutView.setScaleMatrix(scaleMatrix);
		collageLayoutView.invalidate();
	}

	/**
	 * firstTouchView is kept. startDistance 0 blocks further scaling until setSecondTouchView is
	 * called again.
	 */
	public void onMultiUp() {
		scaleMatrix.reset();
		collageLayoutView.setScaleMatrix(scaleMatrix);
		collageLayoutView.invalidate();
		secondTouchView = null;
		startDistance = 0;
	}
}

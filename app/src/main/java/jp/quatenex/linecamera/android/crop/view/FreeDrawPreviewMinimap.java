/*
 * Draws a magnified view of the free-draw outline around the finger: the canvas is moved so the
 * finger position sits at the centre, scaled by ZOOM, and the strategy then draws itself onto it.
 * show and hide switch visibility; a delayed show is cancelled by hide or by a newer show.
 */
package jp.quatenex.linecamera.android.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small magnified view of the outline around the finger while drawing, so the point under the
 * finger can be seen.
 */
public class FreeDrawPreviewMinimap extends View {

	/**
	 * Example: with the finger at (100, 50) in a 200x200 view, the point (110, 50) is drawn at
	 * (100 + 10 * 2, 100 + 0 * 2) = (120, 100).
	 */
	static final float ZOOM = 2F;

	private FreeDrawStrategy freeDrawStrategy;
	private final Matrix matrix = new Matrix();
	private float fingerX;
	private float fingerY;

	private final Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			setVisibility(View.VISIBLE);
			invalidate();
		}
	};

	public FreeDrawPreviewMinimap(Context context) {
		super(context);
	}

	public FreeDrawPreviewMinimap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFreeDrawStrategy(FreeDrawStrategy freeDrawStrategy) {
		this.freeDrawStrategy = freeDrawStrategy;
	}

	public void setMatrix(Matrix m) {
		matrix.set(m);
	}

	public void setFingerPosition(float x, float y) {
		fingerX = x;
		fingerY = y;
	}

	/** Shows after delayMillis, or at once when it is negative or 0. */
	public void show(float x, float y, int delayMillis) {
		setFingerPosition(x, y);
		// Drops a show still waiting, so only the latest call's delay counts.
		removeCallbacks(showRunnable);
		if (delayMillis > 0) {
			postDelayed(showRunnable, delayMillis);
		} else {
			showRunnable.run();
		}
	}

	public void hide() {
		removeCallbacks(showRunnable);
		setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.DKGRAY);
		if (freeDrawStrategy == null) {
			return;
		}
		canvas.save();
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		canvas.scale(ZOOM, ZOOM);
		canvas.translate(-fingerX, -fingerY);
		// This overwrites the strategy's imageMatrix, which the strategy also uses for the main
		// view's touch and drawing.
		freeDrawStrategy.setCurrentImageViewMatrix(matrix);
		freeDrawStrategy.onDraw(this, canvas, true);
		canvas.restore();
	}
}

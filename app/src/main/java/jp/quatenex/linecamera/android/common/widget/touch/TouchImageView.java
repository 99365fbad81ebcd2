/*
 * Zooms the shown image with two fingers: each touch goes to a ScaleGestureDetector, whose
 * callback post-scales one kept matrix about the gesture's focus point and installs it as the
 * image matrix.
 */
package jp.quatenex.linecamera.android.common.widget.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image the user can zoom with two fingers (1x to 3x).
 */
public class TouchImageView extends ImageView {

	static final float MAX_SCALE = 3.0f;

	private final Matrix matrix = new Matrix();
	private float scale = 1.0f;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom is clamped before the step factor is taken: at 2.5x a step of 1.5
				// clamps to 3.0, so the matrix scales by only 1.2.
				float newScale = Math.max(1.0f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				float factor = newScale / scale;
				scale = newScale;
				// The first zoom seeds the matrix from the current fitted display so the image
				// does not jump.
				if (getScaleType() != ScaleType.MATRIX) matrix.set(getImageMatrix());
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Consuming every event keeps the rest of each gesture coming to this view.
		return true;
	}
}

/*
 * Draws its children turned by a multiple of 90 degrees and maps touch points back so they land on
 * the turned content. setOrientation picks a RotationType, empties the cache and asks for layout
 * and a redraw. For quarter turns, onMeasure swaps the width and height specs so children are
 * measured for the turned frame. While drawing, getChildStaticTransformation fills each child's
 * matrix from the type and keeps its inverse in the shared matrix field, which dispatchTouchEvent
 * applies to every event. Touches therefore follow the current rotation only after a draw has used
 * it.
 */
package jp.quatenex.common.android.utils.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.HashMap;

import jp.quatenex.android.commons.lang.LogObject;

public class RotatableFrameLayoutEx extends FrameLayout implements Rotatable {

	static final LogObject LOG = new LogObject("njapp");

	/**
	 * Inverse of the latest child rotation, mapping screen points into child coordinates; it stays
	 * identity until the first draw.
	 */
	private Matrix matrix = new Matrix(); // do not reassign
	/**
	 * Scratch x,y pair reused for every touch event.
	 */
	private float[] points = new float[2];
	private RotationType rotationType = RotationType.ROTATION_0;

	/**
	 * key : matrix that used to represent originally transformed state.
	 * value : constructed from key.
	 */
	private HashMap<Matrix, Matrix> transformedMap = new HashMap<Matrix, Matrix>();

	public RotatableFrameLayoutEx(Context context) {
		super(context);
		// Without this flag the framework never asks getChildStaticTransformation, so children
		// would draw unturned.
		setStaticTransformationsEnabled(true);
	}

	public RotatableFrameLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	/**
	 * The matrix is rebuilt only when t's matrix is unknown to the cache or no longer equals its
	 * saved copy; returning true makes the framework apply t to the child.
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		final Matrix mat = t.getMatrix();
		if (!transformedMap.containsKey(mat) || !mat.equals(transformedMap.get(mat))) { // Check if rotation is needed
			// The matrix may still hold the rotation from before an orientation change.
			mat.reset();
			rotationType.populateMatrix(mat, getWidth(), getHeight());
			// The inverse is kept for dispatchTouchEvent, which needs the reverse of what was
			// drawn.
			mat.invert(matrix);
			t.setTransformationType(Transformation.TYPE_MATRIX);
			// The copy is what the next call compares against, so a matrix changed elsewhere gets
			// rebuilt.
			transformedMap.put(mat, new Matrix(mat)); // Save a copy of the transformed matrix
			LOG.debug("getChildStaticTransformation " + mat);
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		points[0] = ev.getX();
		points[1] = ev.getY();
		// For example, with ROTATION_90 and width 800, screen point (700, 50) maps to child point
		// (50, 100), since the forward matrix sends (x, y) to (800 - y, x).
		matrix.mapPoints(points);
		// The event is rewritten in place before normal dispatch, so children hit-test in their
		// own unturned frame.
		ev.setLocation(points[0], points[1]);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		LOG.debug("invalidateChildInParent");
		// The dirty area grows to this layout's whole drawing rectangle, because a child's
		// rectangle in unturned coordinates does not match where it shows on screen.
		getDrawingRect(dirty);
		return super.invalidateChildInParent(location, dirty);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// For quarter turns a child receives this layout's height as its width limit, and the
		// reverse.
		if (rotationType.kindOf90) {
			measureChildren(heightMeasureSpec, widthMeasureSpec);
		} else {
			measureChildren(widthMeasureSpec, heightMeasureSpec);
		}

		int maxChildWidth = 0;
		int maxChildHeight = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			if (maxChildWidth < childWidth) {
				maxChildWidth = childWidth;
			}
			if (maxChildHeight < childHeight) {
				maxChildHeight = childHeight;
			}
		}

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// For example, at 90 degrees with children measured 300 wide and 500 tall under AT_MOST
		// specs, width becomes 500 and height 300.
		int width = buildLength(widthMeasureSpec, maxChildWidth, maxChildHeight, widthMode);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = buildLength(heightMeasureSpec, maxChildHeight, maxChildWidth, heightMode);


		LOG.debug(String.format("onMeasure rotationType - %s, width : %d, height : %d", rotationType, width, height));
		setMeasuredDimension(width, height);
	}

	/**
	 * EXACTLY keeps the spec size. AT_MOST and UNSPECIFIED take the largest child extent along the
	 * turned axis, without clamping it to the spec size.
	 */
	private int buildLength(int measureSpec, int maxChildWidth, int maxChildHeight, int mode) {
		int length = 0;
		switch (mode) {
		case MeasureSpec.EXACTLY:
			length = MeasureSpec.getSize(measureSpec);
			break;
		case MeasureSpec.AT_MOST:
		case MeasureSpec.UNSPECIFIED:
			if (rotationType.kindOf90) {
				length = maxChildHeight;
			} else {
				length = maxChildWidth;
			}
			break;
		}

		return length;
	}

	@Override
	public void setOrientation(int degree, boolean animation) {
		rotationType = RotationType.getRotationTypeFromOrientation(degree);
		LOG.debug("setOrientation " + rotationType);
		// The stored result belongs to the old rotation; forgetting it makes the next draw build the new one.
		transformedMap.clear();
		// Layout is needed because measuring swaps axes for quarter turns.
		requestLayout();
		invalidate();
	}

	/**
	 * Each constant rotates clockwise by degree about the origin, then shifts the result back into
	 * the 0..width, 0..height box; ROTATION_0 leaves the reset matrix as identity.
	 */
	static enum RotationType {
		ROTATION_0(0, false) {
			@Override
			void populateMatrix(Matrix matrix, int width, int height) {
			}
		},

		ROTATION_90(90, true) {
			@Override
			void populateMatrix(Matrix matrix, int width, int height) {
				matrix.postRotate(degree);
				// For example, width 800: rotation sends (x, y) to (-y, x), and the shift gives
				// (800 - y, x).
				matrix.postTranslate(width, 0);
			}
		},

		ROTATION_180(180, false) {
			@Override
			void populateMatrix(Matrix matrix, int width, int height) {
				matrix.postRotate(degree);
				matrix.postTranslate(width, height);
			}
		},

		ROTATION_270(270, true) {
			@Override
			void populateMatrix(Matrix matrix, int width, int height) {
				matrix.postRotate(degree);
				matrix.postTranslate(0, height);
			}
		},
		;

		int degree;
		boolean kindOf90;

		RotationType(int degree, boolean kindOf90) {
			this.degree = degree;
			this.kindOf90 = kindOf90;
		}

		abstract void populateMatrix(Matrix m, int width, int height);

		static RotationType getRotationTypeFromOrientation(int orientation) {
			// For example, 90 gives 270, 0 gives 0 and 450 gives 90; any result that is not 0, 90,
			// 180 or 270 falls through to ROTATION_0.
			final int degree = Math.abs(360 - orientation) % 360; // Convert counter-clockwise to clockwise.
			for (RotationType mode : RotationType.values()) {
				if (mode.degree == degree) {
					return mode;
				}
			}
			return ROTATION_0;
		}
	}
}

/*
 * Pans and pinch-zooms the image by editing a copy of its matrix. A first finger down copies the
 * current image matrix and starts a drag, a second finger switches to zoom, and each move applies
 * the change and sets the matrix back on the view. A gesture detector is fed every event as well,
 * and it reports single and double taps. Here scale is only ever multiplied, so the zoom cap is
 * right only while it matches the matrix.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The crop screen's photo, moved with one finger and zoomed with two (up to getMaxScale). It
 * reports taps, double taps, the first move of a gesture and the end of a gesture. getScale() is
 * the zoom the owner keeps in step through setScale.
 */
public class TransformImageView extends ImageView {

	public enum Mode {
		NONE, DRAG, ZOOM
	}

	public interface OnTransformListener {
		void onTab();

		void onDoubleTab();

		void onFirstMoveEvent();

		void onTransformEnd();
	}

	public interface OnTouchable {
		/** True while touches must be refused. */
		boolean isBlocked();
	}

	static final float MAX_SCALE = 8.0f;

	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private float lastDistance;
	private float scale = 1.0f;
	private Mode mode = Mode.NONE;
	private boolean moved;
	private RectF tickBounds = new RectF();
	private OnTransformListener listener;
	private OnTouchable touchable;
	private GestureDetector tapDetector;

	public TransformImageView(Context context) {
		super(context);
		init(context);
	}

	public TransformImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TransformImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null) {
					listener.onTab();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (listener != null) {
					listener.onDoubleTab();
				}
				return true;
			}
		});
	}

	public void setTransformListener(OnTransformListener listener) {
		this.listener = listener;
	}

	public void setOnTouchable(OnTouchable touchable) {
		this.touchable = touchable;
	}

	/**
	 * The crop frame the photo is shown in.
	 */
	public void setTickBounds(RectF bounds) {
		// The rect is copied, so later edits to the caller's rect do not change the stored frame.
		this.tickBounds = new RectF(bounds);
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getMaxScale() {
		return MAX_SCALE;
	}

	public Mode getMode() {
		return mode;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchable != null && touchable.isBlocked()) {
			// Returning false on the down event also means the rest of that gesture is not
			// delivered here.
			return false;
		}
		tapDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Starting from the view's current matrix keeps any transform the owner set
				// between gestures.
				matrix.set(getImageMatrix());
				last.set(event.getX(), event.getY());
				mode = Mode.DRAG;
				moved = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// This is the spacing of the first two pointers, the baseline that the next move's
				// ratio is measured against.
				lastDistance = distance(event);
				mode = Mode.ZOOM;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == Mode.DRAG) {
					float dx = event.getX() - last.x;
					float dy = event.getY() - last.y;
					if (dx != 0 || dy != 0) {
						firstMove();
						matrix.postTranslate(dx, dy);
						last.set(event.getX(), event.getY());
					}
				} else if (mode == Mode.ZOOM && event.getPointerCount() >= 2) {
					float d = distance(event);
					// This skips the step when either spacing is zero, so there is no division by
					// zero; the new spacing still becomes the baseline.
					if (lastDistance > 0 && d > 0) {
						firstMove();
						// The ratio is capped so that scale stops at MAX_SCALE: at scale 6 a ratio
						// of 1.5 becomes 8/6, about 1.33, ending at exactly 8.
						float factor = Math.min(d / lastDistance, MAX_SCALE / scale);
						scale *= factor;
						// The scale is centred on the midpoint of the two fingers, so the spot
						// under the pinch stays in place.
						matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					}
					lastDistance = d;
				}
				setImageMatrix(matrix);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// onTransformEnd fires only for a gesture that really moved or zoomed, so a plain
				// tap ends without it.
				boolean ended = moved;
				mode = Mode.NONE;
				moved = false;
				if (ended && listener != null) {
					listener.onTransformEnd();
				}
				break;
			default:
				break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * This reports the first move only once per gesture; moved is reset on down, up and cancel.
	 */
	private void firstMove() {
		if (!moved) {
			moved = true;
			if (listener != null) {
				listener.onFirstMoveEvent();
			}
		}
	}

	private static float distance(MotionEvent e) {
		if (e.getPointerCount() < 2) {
			return 0;
		}
		float x = e.getX(0) - e.getX(1);
		float y = e.getY(0) - e.getY(1);
		// Plain Euclidean distance: pointers 3 apart in x and 4 apart in y give 5.
		return (float) Math.sqrt(x * x + y * y);
	}
}

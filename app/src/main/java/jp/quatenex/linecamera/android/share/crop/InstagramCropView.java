package jp.quatenex.linecamera.android.share.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import jp.quatenex.linecamera.android.share.activity.InstagramCropActivity.ScaleMode;

/**
 * Shows the photo inside a square crop area over a background colour. The photo can be placed to
 * fill the square (EXTEND) or to fit inside it (REDUCE), and moved and pinched by hand. The crop
 * rect is the largest centred square of the view; the draw rect is where the photo lies, both in
 * view pixels.
 */
public class InstagramCropView extends View {

	public interface OnCropViewListener {
		void onScaleFitChanged(ScaleMode scaleMode);
	}

	/** How far past the filling size the photo can be pinched. */
	private static final float MAX_ZOOM = 4f;

	private Bitmap bitmap;
	private int backgroundColor = -1;
	private final RectF drawRect = new RectF();
	private final Rect cropRect = new Rect();
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint backgroundPaint = new Paint();
	private OnCropViewListener listener;
	private ScaleMode scaleMode = ScaleMode.EXTEND;

	private final ScaleGestureDetector scaleDetector;
	private float lastX, lastY;
	private int activePointerId = -1;

	public InstagramCropView(Context context) {
		this(context, null);
	}

	public InstagramCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setOnCropViewListener(OnCropViewListener listener) {
		this.listener = listener;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		updateCropRect();
		if (bitmap != null && !cropRect.isEmpty()) {
			placeFit(scaleMode == ScaleMode.EXTEND);
		}
		invalidate();
	}

	public void setSelectedBackgroundColor(int color) {
		backgroundColor = color;
		invalidate();
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public Rect getCropRect() {
		return new Rect(cropRect);
	}

	public RectF getDrawRect() {
		return new RectF(drawRect);
	}

	/** Photo fills the square, centred; the overflow is cut off. */
	public void scaleFitExtend() {
		scaleMode = ScaleMode.EXTEND;
		updateCropRect();
		placeFit(true);
		invalidate();
	}

	/** The whole photo fits inside the square, centred; the background colour shows around it. */
	public void scaleFitReduce() {
		scaleMode = ScaleMode.REDUCE;
		updateCropRect();
		placeFit(false);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateCropRect();
		placeFit(scaleMode == ScaleMode.EXTEND);
	}

	private void updateCropRect() {
		int side = Math.min(getWidth(), getHeight());
		int left = (getWidth() - side) / 2;
		int top = (getHeight() - side) / 2;
		cropRect.set(left, top, left + side, top + side);
	}

	private float fitScale(boolean extend) {
		float sx = (float) cropRect.width() / bitmap.getWidth();
		float sy = (float) cropRect.height() / bitmap.getHeight();
		return extend ? Math.max(sx, sy) : Math.min(sx, sy);
	}

	private void placeFit(boolean extend) {
		if (bitmap == null || cropRect.isEmpty()) {
			return;
		}
		float scale = fitScale(extend);
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		drawRect.set(cropRect.exactCenterX() - w / 2, cropRect.exactCenterY() - h / 2,
				cropRect.exactCenterX() + w / 2, cropRect.exactCenterY() + h / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		backgroundPaint.setColor(backgroundColor);
		canvas.drawRect(cropRect, backgroundPaint);
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.save();
			canvas.clipRect(cropRect);
			canvas.drawBitmap(bitmap, null, drawRect, bitmapPaint);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = event.getPointerId(0);
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE: {
				int index = event.findPointerIndex(activePointerId);
				if (index < 0) {
					break;
				}
				float x = event.getX(index);
				float y = event.getY(index);
				if (!scaleDetector.isInProgress()) {
					drawRect.offset(x - lastX, y - lastY);
					clampPosition();
					invalidate();
				}
				lastX = x;
				lastY = y;
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				int index = event.getActionIndex();
				if (event.getPointerId(index) == activePointerId) {
					int other = index == 0 ? 1 : 0;
					activePointerId = event.getPointerId(other);
					lastX = event.getX(other);
					lastY = event.getY(other);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				activePointerId = -1;
				updateModeFromPlacement();
				break;
			default:
				break;
		}
		return true;
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float current = drawRect.width() / bitmap.getWidth();
		float min = fitScale(false);
		float max = fitScale(true) * MAX_ZOOM;
		float target = Math.max(min, Math.min(max, current * factor));
		float f = target / current;
		drawRect.set(focusX - (focusX - drawRect.left) * f, focusY - (focusY - drawRect.top) * f,
				focusX + (drawRect.right - focusX) * f, focusY + (drawRect.bottom - focusY) * f);
		clampPosition();
		invalidate();
	}

	/**
	 * Along each axis: a photo longer than the square may not leave a gap at either edge; a shorter
	 * one stays inside the square.
	 */
	private void clampPosition() {
		float dx = clampAxis(drawRect.left, drawRect.right, cropRect.left, cropRect.right);
		float dy = clampAxis(drawRect.top, drawRect.bottom, cropRect.top, cropRect.bottom);
		drawRect.offset(dx, dy);
	}

	private static float clampAxis(float start, float end, float cropStart, float cropEnd) {
		if (end - start >= cropEnd - cropStart) {
			if (start > cropStart) {
				return cropStart - start;
			}
			if (end < cropEnd) {
				return cropEnd - end;
			}
		} else {
			if (start < cropStart) {
				return cropStart - start;
			}
			if (end > cropEnd) {
				return cropEnd - end;
			}
		}
		return 0;
	}

	/**
	 * After a gesture: a photo that covers the whole square counts as EXTEND, any other as REDUCE.
	 * The listener hears only a change.
	 */
	private void updateModeFromPlacement() {
		// half a pixel of slack for float rounding
		RectF covering = new RectF(drawRect);
		covering.inset(-0.5f, -0.5f);
		ScaleMode mode = covering.contains(new RectF(cropRect)) ? ScaleMode.EXTEND : ScaleMode.REDUCE;
		if (mode != scaleMode) {
			scaleMode = mode;
			if (listener != null) {
				listener.onScaleFitChanged(mode);
			}
		}
	}
}

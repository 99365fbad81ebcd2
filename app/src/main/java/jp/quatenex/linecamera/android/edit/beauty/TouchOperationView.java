package jp.quatenex.linecamera.android.edit.beauty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a touch tool's brush over the photo: the circle under the finger (its size the brush
 * radius, its fill the strength) and, for the path tools, the drawn path. The path is kept after
 * the finger lifts, so the stamps can be laid along it (getPathLength, getPathPosition); the next
 * touch starts a new one. While no finger is down the circle is shown in the middle, so a size or
 * strength change can be seen.
 */
public class TouchOperationView extends View {
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TouchOperationUIType type;
	private int radius;
	private float[] points = new float[64];
	private int pointCount;
	private boolean touching;
	private float fingerX;
	private float fingerY;

	public TouchOperationView(Context context) {
		this(context, null);
	}

	public TouchOperationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setColor(Color.WHITE);
		circlePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		fillPaint.setColor(Color.WHITE);
		pathPaint.setColor(Color.WHITE);
		pathPaint.setAlpha(0x60);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setTouchOperationUIType(Context context, TouchOperationUIType type) {
		this.type = type;
		pointCount = 0;
		touching = false;
		invalidate();
	}

	/** strength runs from 0 to 1. */
	public void setCircleRadiusAndStrength(int radius, float strength) {
		this.radius = radius;
		fillPaint.setAlpha((int) (0x80 * strength));
		pathPaint.setStrokeWidth(radius * 2);
		invalidate();
	}

	public void setForceVisibility(int visibility) {
		setVisibility(visibility);
		invalidate();
	}

	public void handleDown(float x, float y) {
		pointCount = 0;
		addPoint(x, y);
		touching = true;
		invalidate();
	}

	public void handleMove(float x, float y) {
		addPoint(x, y);
		invalidate();
	}

	public void handleUp(float x, float y) {
		touching = false;
		invalidate();
	}

	private void addPoint(float x, float y) {
		if (pointCount * 2 + 2 > points.length) {
			float[] grown = new float[points.length * 2];
			System.arraycopy(points, 0, grown, 0, pointCount * 2);
			points = grown;
		}
		points[pointCount * 2] = x;
		points[pointCount * 2 + 1] = y;
		pointCount++;
		fingerX = x;
		fingerY = y;
	}

	/** Length of the last drawn path, in view pixels. */
	public float getPathLength() {
		float length = 0;
		for (int i = 1; i < pointCount; i++) {
			length += segmentLength(i);
		}
		return length;
	}

	/** The point at the given distance along the last drawn path, into xy. */
	public void getPathPosition(float distance, float[] xy) {
		for (int i = 1; i < pointCount; i++) {
			float segment = segmentLength(i);
			if (distance <= segment && segment > 0) {
				float t = distance / segment;
				xy[0] = points[i * 2 - 2] + (points[i * 2] - points[i * 2 - 2]) * t;
				xy[1] = points[i * 2 - 1] + (points[i * 2 + 1] - points[i * 2 - 1]) * t;
				return;
			}
			distance -= segment;
		}
		xy[0] = pointCount > 0 ? points[pointCount * 2 - 2] : 0;
		xy[1] = pointCount > 0 ? points[pointCount * 2 - 1] : 0;
	}

	private float segmentLength(int i) {
		float dx = points[i * 2] - points[i * 2 - 2];
		float dy = points[i * 2 + 1] - points[i * 2 - 1];
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (type == null) {
			return;
		}
		float x = touching ? fingerX : getWidth() / 2f;
		float y = touching ? fingerY : getHeight() / 2f;
		if (touching && type.applyType == TouchOperationUIType.ApplyType.MOVE_PATH) {
			for (int i = 1; i < pointCount; i++) {
				canvas.drawLine(points[i * 2 - 2], points[i * 2 - 1], points[i * 2], points[i * 2 + 1], pathPaint);
			}
		}
		if (type.useStrength) {
			canvas.drawCircle(x, y, radius, fillPaint);
		}
		canvas.drawCircle(x, y, radius, circlePaint);
	}
}

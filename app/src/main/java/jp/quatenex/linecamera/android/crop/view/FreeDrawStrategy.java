/*
 * Base for the free-draw crop modes, holding their shared state: the bitmap-to-view matrix, the
 * preview flag, the paints and the bitmap-clear listener. Subclasses turn touches into bitmap
 * points with toImage, draw by mapping those points through imageMatrix, and build their output
 * with mapPoint and pathItem. Undo and clear in subclasses call clearSharedBitmap to reach the
 * listener.
 */
package jp.quatenex.linecamera.android.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.linecamera.android.activity.param.PhotoStampEditParam;
import jp.quatenex.linecamera.android.crop.resource.PathItem;
import jp.quatenex.linecamera.android.crop.resource.PointItem;

/**
 * One way of drawing the free-draw crop outline. Points are kept in bitmap coordinates; the
 * current image-view matrix maps them onto the view for touch and drawing.
 */
public abstract class FreeDrawStrategy {

	public static class TouchResult {
		/** The touch started on the photo. */
		public boolean isHit;
		/**
		 * Whether the event was used; the shown subclasses always return the same value for both
		 * fields.
		 */
		public boolean isConsumed;

		TouchResult(boolean isHit, boolean isConsumed) {
			this.isHit = isHit;
			this.isConsumed = isConsumed;
		}
	}

	protected final Context context;
	protected Canvas canvas;
	/**
	 * Values are copied in by setCurrentImageViewMatrix, so later changes to the caller's matrix
	 * do not reach it.
	 */
	protected final Matrix imageMatrix = new Matrix();
	/**
	 * While set, the shown subclasses refuse new touches and paint a black mask outside the
	 * outline once it can crop.
	 */
	protected boolean previewMode;
	protected FreeDrawView.OnBitmapClearListener bitmapClearListener;

	/**
	 * Outline: 4 px white stroke. Dots: white fill. Preview mask: black.
	 */
	protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	FreeDrawStrategy(Context context) {
		this.context = context;
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4F);
		linePaint.setColor(Color.WHITE);
		dotPaint.setColor(Color.WHITE);
		previewPaint.setColor(Color.BLACK);
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public void setOnBitmapClearListener(FreeDrawView.OnBitmapClearListener listener) {
		this.bitmapClearListener = listener;
	}

	public void setCurrentImageViewMatrix(Matrix m) {
		imageMatrix.set(m);
	}

	public void setPreviewMode(boolean previewMode) {
		this.previewMode = previewMode;
	}

	public boolean isPreviewMode() {
		return previewMode;
	}

	protected void clearSharedBitmap() {
		if (bitmapClearListener != null) {
			bitmapClearListener.clear();
		}
	}

	/** View coordinates to bitmap coordinates. */
	protected PointF toImage(float x, float y) {
		// A fresh identity matrix; if imageMatrix cannot be inverted, invert leaves it unchanged
		// and the point passes through as given.
		Matrix inverse = new Matrix();
		imageMatrix.invert(inverse);
		float[] pts = {x, y};
		inverse.mapPoints(pts);
		return new PointF(pts[0], pts[1]);
	}

	/** The crop outline in bitmap coordinates, closed. */
	public abstract Path getCropPath();

	/** The outline as shape path items, with each point mapped by convertMatrix. */
	public abstract List<PathItem> getCropPathItem(Matrix convertMatrix);

	/**
	 * Returns whether the touch hit the photo and whether it was consumed; the caller passes the
	 * photo's area in view coordinates.
	 */
	public abstract TouchResult onTouchEvent(View parent, MotionEvent event, RectF contentRegion);

	public abstract void onDraw(View parent, Canvas canvas, boolean isMinimap);

	public abstract void clear();

	public abstract void undo();

	public abstract boolean isAbleToUndo();

	public abstract boolean isClearable();

	/** At least three points make an area to cut out. */
	public abstract boolean isAbleToCrop();

	public abstract void resetTouchStatus();

	public abstract void makeEditParam(PhotoStampEditParam editParam);

	public abstract void onSaveInstanceState(Bundle outState);

	public abstract void onRestoreInstanceState(Bundle state);

	/**
	 * Maps one point through m into a PointItem, e.g. a translate by (5, 0) turns (1, 1) into (6,
	 * 1).
	 */
	protected static PointItem mapPoint(Matrix m, float x, float y) {
		float[] pts = {x, y};
		m.mapPoints(pts);
		return new PointItem(pts[0], pts[1]);
	}

	/**
	 * Points are kept in argument order; with none, as for Z, the item has an empty list.
	 */
	protected static PathItem pathItem(PathItem.PathType type, PointItem... points) {
		List<PointItem> list = new ArrayList<PointItem>();
		for (PointItem p : points) {
			list.add(p);
		}
		return new PathItem(type, list);
	}

	/**
	 * The mask drops the pointer index, so only the first finger's down counts.
	 */
	protected static boolean isDown(MotionEvent event) {
		return (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN;
	}
}

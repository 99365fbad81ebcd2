/*
 * Keeps the tapped corners in pointList, in bitmap coordinates, and rebuilds midPointList from it
 * after each change through onPointsChanged, which the curve subclass extends. A down on the photo
 * adds a point and moves drag that point until release; drawing maps the points back through
 * imageMatrix, and the crop path and path items come from the same list. Undo and clear remove
 * points and call clearSharedBitmap. State is stored under the key from getStateKey, so each
 * subclass keeps its own Bundle entry.
 */
package jp.quatenex.linecamera.android.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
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

/**
 * Dot mode: each tap on the photo adds a corner (dragging moves it before release); the corners
 * joined by straight lines make the outline.
 */
public class FreeDrawDotStrategy extends FreeDrawStrategy {

	/**
	 * Corners in tap order, in bitmap coordinates; the order defines the outline.
	 */
	protected final ArrayList<PointF> pointList = new ArrayList<PointF>();
	/**
	 * Entry i is the midpoint of point i and point i + 1, wrapping to point 0. Example: (0,0),
	 * (10,0), (10,10) give (5,0), (10,5), (5,5).
	 */
	protected final ArrayList<PointF> midPointList = new ArrayList<PointF>();
	/**
	 * True from an accepted down until up, cancel or resetTouchStatus; only then do moves drag the
	 * last point.
	 */
	private boolean touching;

	public FreeDrawDotStrategy(Context context) {
		super(context);
	}

	/**
	 * Prefix of the Bundle key; a subclass returns its own so its points are stored apart.
	 */
	protected String getStateKey() {
		return "freeDrawDot";
	}

	protected void updateMidPoints() {
		midPointList.clear();
		int size = pointList.size();
		// With one point no midpoints are made; with two, both midpoints are the same point.
		for (int i = 0; i < size && size > 1; i++) {
			PointF a = pointList.get(i);
			PointF b = pointList.get((i + 1) % size);
			midPointList.add(new PointF((a.xPos + b.xPos) / 2, (a.yPos + b.yPos) / 2));
		}
	}

	protected void onPointsChanged() {
		updateMidPoints();
	}

	@Override
	public TouchResult onTouchEvent(View parent, MotionEvent event, RectF contentRegion) {
		float x = event.getX();
		float y = event.getY();
		// Inside-ness uses the raw position; a down outside is rejected, but later moves are
		// clamped onto the region's edge.
		boolean inside = contentRegion == null || contentRegion.isEmpty() || contentRegion.contains(x, y);
		if (contentRegion != null && !contentRegion.isEmpty()) {
			x = Math.max(contentRegion.left, Math.min(contentRegion.right, x));
			y = Math.max(contentRegion.top, Math.min(contentRegion.bottom, y));
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// In preview mode taps add no points.
			if (!inside || previewMode) {
				return new TouchResult(false, false);
			}
			touching = true;
			pointList.add(toImage(x, y));
			onPointsChanged();
			parent.invalidate();
			return new TouchResult(true, true);
		case MotionEvent.ACTION_MOVE:
			if (touching && !pointList.isEmpty()) {
				// The last point is changed in place, so the drag follows the finger without
				// adding points.
				pointList.get(pointList.size() - 1).set(toImage(x, y));
				onPointsChanged();
				parent.invalidate();
			}
			return new TouchResult(touching, touching);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean wasTouching = touching;
			touching = false;
			return new TouchResult(wasTouching, wasTouching);
		}
		return new TouchResult(false, false);
	}

	/** The outline through the points in view coordinates. */
	protected Path buildPath(Matrix m, boolean close) {
		Path path = new Path();
		for (int i = 0; i < pointList.size(); i++) {
			float[] pts = {pointList.get(i).xPos, pointList.get(i).yPos};
			m.mapPoints(pts);
			if (i == 0) {
				path.moveTo(pts[0], pts[1]);
			} else {
				path.lineTo(pts[0], pts[1]);
			}
		}
		// Closed only with at least three points, matching isAbleToCrop.
		if (close && pointList.size() > 2) {
			path.close();
		}
		return path;
	}

	@Override
	public void onDraw(View parent, Canvas canvas, boolean isMinimap) {
		// INVERSE_EVEN_ODD fills everything outside the closed outline with the black preview
		// paint, leaving only the area to be cut out visible.
		if (previewMode && isAbleToCrop()) {
			Path outside = buildPath(imageMatrix, true);
			outside.setFillType(Path.FillType.INVERSE_EVEN_ODD);
			canvas.drawPath(outside, previewPaint);
			return;
		}
		// The outline is closed only once it can crop; each point gets an 8 px dot in view
		// coordinates.
		canvas.drawPath(buildPath(imageMatrix, isAbleToCrop()), linePaint);
		for (PointF p : pointList) {
			float[] pts = {p.xPos, p.yPos};
			imageMatrix.mapPoints(pts);
			canvas.drawCircle(pts[0], pts[1], 8F, dotPaint);
		}
	}

	@Override
	public Path getCropPath() {
		// The identity matrix keeps the path in bitmap coordinates.
		return buildPath(new Matrix(), true);
	}

	@Override
	public List<PathItem> getCropPathItem(Matrix convertMatrix) {
		List<PathItem> items = new ArrayList<PathItem>();
		for (int i = 0; i < pointList.size(); i++) {
			PointF p = pointList.get(i);
			// The first point starts with M and the rest join with L; a Z is added whenever any
			// point exists, even one or two.
			items.add(pathItem(i == 0 ? PathItem.PathType.M : PathItem.PathType.L,
					mapPoint(convertMatrix, p.xPos, p.yPos)));
		}
		if (!items.isEmpty()) {
			items.add(pathItem(PathItem.PathType.Z));
		}
		return items;
	}

	@Override
	public void clear() {
		pointList.clear();
		onPointsChanged();
		clearSharedBitmap();
	}

	@Override
	public void undo() {
		if (!pointList.isEmpty()) {
			pointList.remove(pointList.size() - 1);
			onPointsChanged();
			clearSharedBitmap();
		}
	}

	@Override
	public boolean isAbleToUndo() {
		return !pointList.isEmpty();
	}

	@Override
	public boolean isClearable() {
		return !pointList.isEmpty();
	}

	@Override
	public boolean isAbleToCrop() {
		return pointList.size() >= 3;
	}

	@Override
	public void resetTouchStatus() {
		touching = false;
	}

	@Override
	public void makeEditParam(PhotoStampEditParam editParam) {
		// Copies, so later edits do not change the stored parameters.
		editParam.freeDrawPointInfoList = copy(pointList);
		editParam.freeDrawMidPointInfoList = copy(midPointList);
	}

	/**
	 * The midpoint list is rebuilt from points through onPointsChanged.
	 */
	public void resotorePointContainer(List<PointF> points, List<PointF> midPoints) {
		pointList.clear();
		if (points != null) {
			pointList.addAll(copy(points));
		}
		onPointsChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the points are saved; the midpoints follow from them on restore.
		outState.putParcelableArrayList(getStateKey() + "Points", copy(pointList));
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		ArrayList<PointF> points = state.getParcelableArrayList(getStateKey() + "Points");
		resotorePointContainer(points, null);
	}

	/**
	 * Makes a new PointF for each element, so the two lists share no point objects.
	 */
	static ArrayList<PointF> copy(List<PointF> src) {
		ArrayList<PointF> list = new ArrayList<PointF>();
		for (PointF p : src) {
			list.add(new PointF(p.xPos, p.yPos));
		}
		return list;
	}
}

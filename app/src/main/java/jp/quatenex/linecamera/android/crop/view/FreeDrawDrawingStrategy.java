/*
 * Records each finger stroke as a list of bitmap-coordinate points: strokeList holds all strokes,
 * and currentStroke, while the finger is down, is also its last element. Path items are built per
 * stroke as M, L…, then Z unless the stroke is still being drawn, and drawing and getCropPath both
 * come from these items. Strokes of fewer than three points are dropped on up, cancel and
 * resetTouchStatus. State is saved as a stroke count plus one list per stroke.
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
 * Drawing mode: each stroke drawn with the finger is closed into an area; the areas together
 * make the outline. Undo removes the last stroke.
 */
public class FreeDrawDrawingStrategy extends FreeDrawStrategy {

	/**
	 * Stroke i is stored under KEY_STROKE followed by i, e.g. "freeDrawDrawingStroke0", after the
	 * count under KEY_STROKE_COUNT.
	 */
	static final String KEY_STROKE_COUNT = "freeDrawDrawingCount";
	static final String KEY_STROKE = "freeDrawDrawingStroke";

	private final ArrayList<ArrayList<PointF>> strokeList = new ArrayList<ArrayList<PointF>>();
	/**
	 * Null when no stroke is being drawn; it is left open in the items and ignored by
	 * isAbleToCrop.
	 */
	private ArrayList<PointF> currentStroke;

	public FreeDrawDrawingStrategy(Context context) {
		super(context);
	}

	@Override
	public TouchResult onTouchEvent(View parent, MotionEvent event, RectF contentRegion) {
		float x = event.getX();
		float y = event.getY();
		// A down outside the region is refused, and later points are clamped to its edge; a null
		// or empty region bounds nothing.
		boolean inside = contentRegion == null || contentRegion.isEmpty() || contentRegion.contains(x, y);
		if (contentRegion != null && !contentRegion.isEmpty()) {
			x = Math.max(contentRegion.left, Math.min(contentRegion.right, x));
			y = Math.max(contentRegion.top, Math.min(contentRegion.bottom, y));
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!inside || previewMode) {
				return new TouchResult(false, false);
			}
			currentStroke = new ArrayList<PointF>();
			currentStroke.add(toImage(x, y));
			// Added at once so the stroke is drawn while the finger moves.
			strokeList.add(currentStroke);
			parent.invalidate();
			return new TouchResult(true, true);
		case MotionEvent.ACTION_MOVE:
			if (currentStroke != null) {
				currentStroke.add(toImage(x, y));
				parent.invalidate();
			}
			return new TouchResult(currentStroke != null, currentStroke != null);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Reports whether a stroke was in progress, before it is closed or dropped.
			boolean hit = currentStroke != null;
			// A stroke too short to enclose anything is dropped.
			if (currentStroke != null && currentStroke.size() < 3) {
				strokeList.remove(currentStroke);
			}
			currentStroke = null;
			parent.invalidate();
			return new TouchResult(hit, hit);
		}
		return new TouchResult(false, false);
	}

	private Path buildPath(Matrix m) {
		Path path = new Path();
		for (PathItem item : getCropPathItem(m)) {
			item.pathType.buildPath(path, item.pointList);
		}
		return path;
	}

	@Override
	public void onDraw(View parent, Canvas canvas, boolean isMinimap) {
		Path path = buildPath(imageMatrix);
		// INVERSE_WINDING fills where the strokes' winding number is zero, so everything outside
		// every stroke is covered with the black preview paint.
		if (previewMode && isAbleToCrop()) {
			path.setFillType(Path.FillType.INVERSE_WINDING);
			canvas.drawPath(path, previewPaint);
			return;
		}
		canvas.drawPath(path, linePaint);
	}

	@Override
	public Path getCropPath() {
		return buildPath(new Matrix());
	}

	@Override
	public List<PathItem> getCropPathItem(Matrix convertMatrix) {
		List<PathItem> items = new ArrayList<PathItem>();
		for (ArrayList<PointF> stroke : strokeList) {
			for (int i = 0; i < stroke.size(); i++) {
				PointF p = stroke.get(i);
				items.add(pathItem(i == 0 ? PathItem.PathType.M : PathItem.PathType.L,
						mapPoint(convertMatrix, p.xPos, p.yPos)));
			}
			// The stroke still being drawn stays open.
			if (stroke != currentStroke) {
				items.add(pathItem(PathItem.PathType.Z));
			}
		}
		return items;
	}

	@Override
	public void clear() {
		strokeList.clear();
		currentStroke = null;
	}

	@Override
	public void undo() {
		if (!strokeList.isEmpty()) {
			strokeList.remove(strokeList.size() - 1);
		}
	}

	@Override
	public boolean isAbleToUndo() {
		return !strokeList.isEmpty();
	}

	@Override
	public boolean isClearable() {
		return !strokeList.isEmpty();
	}

	@Override
	public boolean isAbleToCrop() {
		for (ArrayList<PointF> stroke : strokeList) {
			// Only finished strokes of three or more points make an area to cut out.
			if (stroke != currentStroke && stroke.size() >= 3) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void resetTouchStatus() {
		// The same three-point rule as at ACTION_UP, for a gesture left open.
		if (currentStroke != null && currentStroke.size() < 3) {
			strokeList.remove(currentStroke);
		}
		currentStroke = null;
	}

	@Override
	public void makeEditParam(PhotoStampEditParam editParam) {
		editParam.freeDrawPathInfoList = new ArrayList<ArrayList<PointF>>();
		for (ArrayList<PointF> stroke : strokeList) {
			// Each stroke is copied point by point, so the parameters share no points with
			// strokeList.
			editParam.freeDrawPathInfoList.add(FreeDrawDotStrategy.copy(stroke));
		}
	}

	public void restorePathContainer(List<ArrayList<PointF>> paths) {
		strokeList.clear();
		currentStroke = null;
		if (paths != null) {
			for (ArrayList<PointF> stroke : paths) {
				strokeList.add(FreeDrawDotStrategy.copy(stroke));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The count goes first so restore knows how many keys to read.
		outState.putInt(KEY_STROKE_COUNT, strokeList.size());
		for (int i = 0; i < strokeList.size(); i++) {
			outState.putParcelableArrayList(KEY_STROKE + i, strokeList.get(i));
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {
		List<ArrayList<PointF>> paths = new ArrayList<ArrayList<PointF>>();
		int count = state.getInt(KEY_STROKE_COUNT, 0);
		for (int i = 0; i < count; i++) {
			ArrayList<PointF> stroke = state.getParcelableArrayList(KEY_STROKE + i);
			// A missing stroke entry is skipped, so the restored list may hold fewer strokes than
			// the count.
			if (stroke != null) {
				paths.add(stroke);
			}
		}
		restorePathContainer(paths);
	}
}

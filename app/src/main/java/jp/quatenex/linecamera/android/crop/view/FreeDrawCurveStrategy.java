package jp.quatenex.linecamera.android.crop.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.linecamera.android.crop.CropPhotoStampActivity;
import jp.quatenex.linecamera.android.crop.resource.PathItem;

/**
 * Curve mode: taps add points as in dot mode, but the outline is a closed curve through the
 * midpoints of the sides, bent towards each point. The divide value sets how far: 2 bends it
 * fully onto the point, larger values less, 0 gives straight lines between the midpoints.
 */
public class FreeDrawCurveStrategy extends FreeDrawDotStrategy {

	private float divideValue = 4.5f;
	private CropPhotoStampActivity.OnCurveEditorOpenListener curveEditorOpenListener;
	private boolean curveEditorOpened;

	public FreeDrawCurveStrategy(Context context) {
		super(context);
	}

	@Override
	protected String getStateKey() {
		return "freeDrawCurve";
	}

	public void setDivideValue(float divideValue) {
		this.divideValue = divideValue;
	}

	public void setOnCurveEditorOpenListener(CropPhotoStampActivity.OnCurveEditorOpenListener listener) {
		this.curveEditorOpenListener = listener;
	}

	/** The curve editor opens by itself once the first curve can be made. */
	@Override
	protected void onPointsChanged() {
		super.onPointsChanged();
		if (pointList.isEmpty()) {
			curveEditorOpened = false;
		} else if (isAbleToCrop() && !curveEditorOpened) {
			curveEditorOpened = true;
			if (curveEditorOpenListener != null) {
				curveEditorOpenListener.open();
			}
		}
	}

	private float bend() {
		return divideValue <= 0 ? 0 : Math.min(1f, 2f / divideValue);
	}

	/** Control point of the curve at point i, between the midpoints before and after it. */
	private PointF control(int i) {
		int size = pointList.size();
		PointF p = pointList.get(i);
		PointF before = midPointList.get((i - 1 + size) % size);
		PointF after = midPointList.get(i);
		float cx = (before.xPos + after.xPos) / 2;
		float cy = (before.yPos + after.yPos) / 2;
		float k = bend();
		return new PointF(cx + (p.xPos - cx) * k, cy + (p.yPos - cy) * k);
	}

	@Override
	protected Path buildPath(Matrix m, boolean close) {
		if (!isAbleToCrop()) {
			return super.buildPath(m, close);
		}
		Path path = new Path();
		List<PathItem> items = getCropPathItem(m);
		for (PathItem item : items) {
			item.pathType.buildPath(path, item.pointList);
		}
		return path;
	}

	@Override
	public List<PathItem> getCropPathItem(Matrix convertMatrix) {
		if (!isAbleToCrop()) {
			return super.getCropPathItem(convertMatrix);
		}
		List<PathItem> items = new ArrayList<PathItem>();
		int size = pointList.size();
		PointF start = midPointList.get(size - 1);
		items.add(pathItem(PathItem.PathType.M, mapPoint(convertMatrix, start.xPos, start.yPos)));
		for (int i = 0; i < size; i++) {
			PointF end = midPointList.get(i);
			PointF c = control(i);
			// Index 0 is the end point, index 1 the control point.
			items.add(pathItem(PathItem.PathType.QC, mapPoint(convertMatrix, end.xPos, end.yPos),
					mapPoint(convertMatrix, c.xPos, c.yPos)));
		}
		items.add(pathItem(PathItem.PathType.Z));
		return items;
	}
}

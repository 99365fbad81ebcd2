/*
 * Models a collage control point whose position is kept as fractions (0 to 1) of a rectangle,
 * alongside the original fractions it started from. It converts between these fractions and pixel
 * coordinates, and it clamps drag deltas so the point stays inside the layout. It also saves and
 * restores the current fractions through a Bundle. modified and reset compare the current
 * fractions with the originals, or return to them.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

import android.graphics.Rect;
import android.os.Bundle;

import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.linecamera.android.edit.collage.controller.CoordinateUtil;
import jp.quatenex.linecamera.android.edit.collage.model.json.Direction;

public class SimpleUnitPoint extends UnitPoint {
	/**
	 * These shared corner points are created through the three-argument constructor, so they are
	 * movable. The fields are static but not final, so reassigning one changes it for every user.
	 */
	public static UnitPoint UNIT_POINT_LEFT_TOP = new SimpleUnitPoint("LEFT_TOP", 0f, 0f);
	public static UnitPoint UNIT_POINT_LEFT_BOTTOM = new SimpleUnitPoint("LEFT_BOTTOM", 0f, 1f);
	public static UnitPoint UNIT_POINT_RIGHT_TOP = new SimpleUnitPoint("RIGHT_TOP", 1f, 0f);
	public static UnitPoint UNIT_POINT_RIGHT_BOTTOM = new SimpleUnitPoint("RIGHT_BOTTOM", 1f, 1f);

	private float originalX;
	private float originalY;
	private float currentX;
	private float currentY;

	public SimpleUnitPoint(String id, float x, float y) {
		this(id, x, y, true);
	}

	/**
	 * This constructor chains to the five-argument one with the same values for original and
	 * current, then sets movable. The five-argument constructor does not set movable itself.
	 */
	public SimpleUnitPoint(String id, float x, float y, boolean movable) {
		this(id, x, y, x, y);
		this.movable = movable;
	}

	public SimpleUnitPoint(String id, float originalX, float originalY, float currentX, float currentY) {
		this.id = id;
		this.originalX = originalX;
		this.originalY = originalY;
		this.currentX = currentX;
		this.currentY = currentY;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[(ox, oy) = (").append(originalX).append(", ").append(originalY).append("), ")
		.append("(x, y) = (").append(currentX).append(", ").append(currentY).append(")]");
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof SimpleUnitPoint)) {
			return false;
		} else {
			SimpleUnitPoint lhs = (SimpleUnitPoint) o;
			// Only the current fractions are compared, so points with different ids or originals
			// but the same position are equal.
			return this.currentX == lhs.currentX && this.currentY == lhs.currentY;
		}
	}

	@Override
	public PointF convertToCoordinate(Rect area) {
		PointF pt = new PointF();
		// Worked example: with area.left = 100, width = 200 and currentX = 0.25, xPos = 100 + 0.25
		// × 200 = 150.
		pt.xPos = area.left + currentX * area.width();
		pt.yPos = area.top + currentY * area.height();
		return pt;
	}


	/**
	 * Changes the delta in place and leaves the point itself unchanged. Only the y delta is
	 * clamped for UP_DOWN, and only the x delta otherwise.
	 */
	@Override
	public void updateDelta(Direction eventPos, PointF delta, Rect layout) {
		PointF currentPt = convertToCoordinate(layout);
		if (Direction.UP_DOWN.equals(eventPos)) {
			float yPos = currentPt.yPos + delta.yPos;
			if (yPos < layout.top) {
				// Worked example: with top = 0, height = 100, current y = 90 and delta 20, the
				// target 110 is past 100, so the delta becomes 10.
				delta.yPos = layout.top - currentPt.yPos;
			} else if (yPos > layout.top + layout.height()){
				delta.yPos = (layout.top + layout.height()) - currentPt.yPos;
			}
		} else {
			float xPos = currentPt.xPos + delta.xPos;
			if (xPos < layout.left) {
				delta.xPos = layout.left - currentPt.xPos;
			} else if (xPos > layout.left + layout.width()) {
				delta.xPos = (layout.left + layout.width()) - currentPt.xPos;
			}
		}
	}

	@Override
	public void setValueFromCoordinate(PointF currentPt, Rect unitRect, Direction eventPos) {
		// The pixel position is turned into a fraction of unitRect and then clamped to 0 through
		// 1. eventPos is ignored here.
		currentY = (currentPt.yPos - unitRect.top) / (float)unitRect.height();
		currentY = CoordinateUtil.adjustRange(currentY, 0f, 1f);

		currentX = (currentPt.xPos - unitRect.left) / (float)unitRect.width();
		currentX = CoordinateUtil.adjustRange(currentX, 0f, 1f);
	}

	@Override
	public UnitPoint copy() {
		return new SimpleUnitPoint(id, originalX, originalY, currentX, currentY);
	}

	@Override
	public void addConnectedPointSet(UnitPoint j) {
		connectedPointSet.add(j);
	}

	@Override
	public boolean isOnVector(UnitVector v) {
		return false;
	}

	@Override
	public boolean modified() {
		// Uses exact float comparison, so any drift from the original counts as modified.
		return currentX != originalX || currentY != originalY;
	}

	@Override
	public void reset() {
		currentX = originalX;
		currentY = originalY;
	}

	String getXParamId(int index, String id) {
		// Builds a key of the form id_index_x, so "a", 2 gives "a_2_x".
		return id+"_"+index+"_x";
	}

	String getYParamId(int index, String id) {
		return id+"_"+index+"_y";
	}

	@Override
	public void onRestoreState(int index, String id, Bundle savedState) {
		// Only the current fractions are restored. Bundle.getFloat returns 0f for a missing key,
		// which would put the point at 0.
		currentX = savedState.getFloat(getXParamId(index, id));
		currentY = savedState.getFloat(getYParamId(index, id));
	}

	@Override
	public void onSaveState(int index, String id, Bundle outState) {
		outState.putFloat(getXParamId(index, id), currentX);
		outState.putFloat(getYParamId(index, id), currentY);
	}
}

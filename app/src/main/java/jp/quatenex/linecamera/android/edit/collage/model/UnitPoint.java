/*
 * Abstract base for a movable collage layout point. Subclasses convert between unit values and
 * pixel coordinates of a given rectangle, apply drag deltas for a direction, copy and reset
 * themselves, and save their state into a Bundle under an index and id.
 */
package jp.quatenex.linecamera.android.edit.collage.model;

import android.graphics.Rect;
import android.os.Bundle;

import java.util.LinkedHashSet;
import java.util.Set;

import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.linecamera.android.edit.collage.model.json.Direction;

/**
 * A point of a collage layout in unit coordinates (0..1 over the layout area). Custom mode moves
 * points; connected points move together.
 */
public abstract class UnitPoint {
	public String id;
	public boolean movable = true;
	/**
	 * Linked, so iteration follows insertion order; a set, so linking the same point twice has no
	 * effect.
	 */
	public Set<UnitPoint> connectedPointSet = new LinkedHashSet<UnitPoint>();

	public abstract PointF convertToCoordinate(Rect area);

	public abstract void updateDelta(Direction eventPos, PointF delta, Rect layout);

	public abstract void setValueFromCoordinate(PointF currentPt, Rect unitRect, Direction eventPos);

	public abstract UnitPoint copy();

	public abstract void addConnectedPointSet(UnitPoint j);

	public abstract boolean isOnVector(UnitVector v);

	public abstract boolean modified();

	public abstract void reset();

	public abstract void onRestoreState(int index, String id, Bundle savedState);

	public abstract void onSaveState(int index, String id, Bundle outState);
}

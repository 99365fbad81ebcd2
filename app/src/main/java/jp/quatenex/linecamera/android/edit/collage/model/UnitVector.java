package jp.quatenex.linecamera.android.edit.collage.model;

/**
 * An edge of a collage layout between two unit points.
 */
public class UnitVector {
	public final UnitPoint start;
	public final UnitPoint end;

	public UnitVector(UnitPoint start, UnitPoint end) {
		this.start = start;
		this.end = end;
	}
}

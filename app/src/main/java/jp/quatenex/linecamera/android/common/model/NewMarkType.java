package jp.quatenex.linecamera.android.common.model;

/**
 * Kinds of items that carry a new mark. The new mark table stores the constant's name; value
 * keys per-kind preferences.
 */
public enum NewMarkType {
	STAMP(1),
	FRAME(2),
	FILTER(3),
	BRUSH(4),
	TEXT(5),
	SKIN(6),
	SETTING(7),
	WATERMARK(8),
	BEAUTY(9);

	public final int value;

	NewMarkType(int value) {
		this.value = value;
	}
}

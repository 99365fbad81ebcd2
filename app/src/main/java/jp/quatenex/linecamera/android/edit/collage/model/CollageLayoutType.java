package jp.quatenex.linecamera.android.edit.collage.model;

/**
 * GRID layouts place photos in frames; FREE layouts place them as stamps on a background.
 */
public enum CollageLayoutType {
	GRID, FREE;

	public static CollageLayoutType fromJson(String value) {
		return "free".equalsIgnoreCase(value) ? FREE : GRID;
	}
}

package jp.quatenex.linecamera.android.edit.model;

/**
 * The kinds of used-item history (HistoryDao stores the constant's name). max is how many entries
 * a kind keeps; stamp, brush and free-hand my-stamp limits come from the app config at start.
 *
 * Colour histories keep as many colours as the colour picker shows: two rows of four.
 */
public enum HistoryType {
	STAMP(30, false),
	FRAME(30, false, 2),
	BRUSH(30, false),
	COLOR(8, false),
	COLLAGE_FREE_BG_COLOR(8, false),
	COLLAGE_FREE_BORDER_COLOR(8, false),
	COLLAGE_FREE_SHADOW_COLOR(8, false),
	COLLAGE_GRID_BORDER_COLOR(8, false),
	COLLAGE_GRID_INNER_BORDER_COLOR(8, false),
	FONT_OLD(30, false),
	MYSTAMP_PHOTO(100, true),
	MYSTAMP_PHOTO_AUTH_ON(100, true),
	MYSTAMP_PHOTO_AUTH_OFF(100, true),
	MYSTAMP_BRUSH(30, true),
	MYSTAMP_TEXT(100, true),
	MYSTAMP_DATE(100, true),
	MYSTAMP_MANUAL(100, true),
	MYSTAMP_PHOTO_OLD(100, true);

	public int max;
	/** Rows a history list shows; the frame list sets max to its columns times this. */
	public final int maxLine;
	private final boolean myStamp;

	private HistoryType(int max, boolean myStamp) {
		this(max, myStamp, 1);
	}

	private HistoryType(int max, boolean myStamp, int maxLine) {
		this.max = max;
		this.myStamp = myStamp;
		this.maxLine = maxLine;
	}

	/** My stamps keep image files named by their entries. */
	public boolean isMyStamp() {
		return myStamp;
	}

	public static void setHistoryMax(int stampMax, int brushMax, int myStampBrushMax) {
		STAMP.max = stampMax;
		BRUSH.max = brushMax;
		MYSTAMP_BRUSH.max = myStampBrushMax;
	}
}

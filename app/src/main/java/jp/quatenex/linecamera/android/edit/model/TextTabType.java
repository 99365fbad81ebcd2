package jp.quatenex.linecamera.android.edit.model;

/**
 * The tabs of the text screen, in the order of their tab index. Each tab remembers where its list
 * was scrolled (first visible row and its top offset) while the app runs.
 */
public enum TextTabType {
	HISTORY(0),
	FONT(1),
	DOWNLOAD(2);

	public final int tabIdx;
	public int gridIndex;
	public int gridYPosition;

	private TextTabType(int tabIdx) {
		this.tabIdx = tabIdx;
	}

	public static void resetGridYPosition() {
		for (TextTabType type : values()) {
			type.gridIndex = 0;
			type.gridYPosition = 0;
		}
	}
}

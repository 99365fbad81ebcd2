package jp.quatenex.linecamera.android.common.home.background;

/**
 * One choice of the home background grid. What orgResParam1/2 mean depends on the type: a colour
 * for COLOR, the pattern drawable and a PatternType ordinal for PATTERN, drawables for CROP and
 * THEME.
 */
public class HomeBgGridItem {

	public enum BgItemType {
		SKIN, GALLERY, USER_PHOTO, MORE, THEME, CROP, PATTERN, COLOR
	}

	/**
	 * How a pattern bitmap fills the background: repeated both ways, or stretched down.
	 */
	public enum PatternType {
		TILE, VERTICAL_STRETCH
	}

	/** Stored as HomeBackground's selected value; -1 is the skin's own background. */
	public final int value;
	public final BgItemType type;
	public final int thumbResId;
	public final int orgResParam1;
	public final int orgResParam2;
	/** nclick code of the item. */
	public final String nClicksId;

	public HomeBgGridItem(int value, BgItemType type, int thumbResId, int orgResParam1, int nClicksId) {
		this(value, type, thumbResId, orgResParam1, 0, nClicksId);
	}

	public HomeBgGridItem(int value, BgItemType type, int thumbResId, int orgResParam1, int orgResParam2, int nClicksId) {
		this.value = value;
		this.type = type;
		this.thumbResId = thumbResId;
		this.orgResParam1 = orgResParam1;
		this.orgResParam2 = orgResParam2;
		this.nClicksId = String.valueOf(nClicksId);
	}
}

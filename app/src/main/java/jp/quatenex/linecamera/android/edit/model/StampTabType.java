package jp.quatenex.linecamera.android.edit.model;

import jp.quatenex.linecamera.android.R;

/**
 * The tabs of the stamp shop, in the order their buttons and child lists are made. Each tab keeps
 * where its list was scrolled (first visible row and its top offset) while the app runs.
 */
public enum StampTabType implements ShopTabType {
	HISTORY("history", R.id.stamp_tab_history),
	PAID("paid", R.id.stamp_tab_paid),
	PURCHASED("purchased", R.id.stamp_tab_purchased),
	SPONSOR("sponsor", R.id.stamp_tab_sponsor),
	KIRAKIRA("kirakira", R.id.stamp_tab_kirakira),
	CHARACTER("character", R.id.stamp_tab_character),
	ACCESSORY("accessory", R.id.stamp_tab_accessory),
	MESSAGE("message", R.id.stamp_tab_message),
	ALPHABET("alphabet", R.id.stamp_tab_alphabet);

	private final String categoryId;
	private final int viewId;
	private ErrorType.ErrorTypeWithException reservedErrorType = ErrorType.NO_ERROR;
	public int gridIndex;
	public int gridYPosition;

	private StampTabType(String categoryId, int viewId) {
		this.categoryId = categoryId;
		this.viewId = viewId;
	}

	@Override
	public String getCategoryId() {
		return categoryId;
	}

	@Override
	public int getViewId() {
		return viewId;
	}

	@Override
	public ErrorType.ErrorTypeWithException getReservedErrorType() {
		return reservedErrorType;
	}

	@Override
	public void setReservedErrorType(ErrorType.ErrorTypeWithException errorType) {
		this.reservedErrorType = errorType;
	}

	/** Null when no tab lists the category. */
	public static StampTabType getTabTypeByCategoryId(String categoryId) {
		return getTabTypeByCategoryId(categoryId, null);
	}

	public static StampTabType getTabTypeByCategoryId(String categoryId, StampTabType defaultType) {
		for (StampTabType type : values()) {
			if (type.categoryId.equals(categoryId)) {
				return type;
			}
		}
		return defaultType;
	}

	public static void resetGridYPosition() {
		for (StampTabType type : values()) {
			type.gridIndex = 0;
			type.gridYPosition = 0;
		}
	}
}

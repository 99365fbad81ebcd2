package jp.quatenex.linecamera.android.edit.model;

import jp.quatenex.linecamera.android.R;

/**
 * The tabs of the frame shop, in the order their buttons and child lists are made. Each tab keeps
 * where its list was scrolled (first visible row and its top offset) while the app runs.
 */
public enum FrameTabType implements ShopTabType {
	HISTORY("history", R.id.frame_tab_history),
	PAID("paid", R.id.frame_tab_paid),
	PURCHASED("purchased", R.id.frame_tab_purchased),
	SPONSOR("sponsor", R.id.frame_tab_sponsor),
	SIMPLE("simple", R.id.frame_tab_simple),
	PATTERN("pattern", R.id.frame_tab_pattern),
	SHAPE("shape", R.id.frame_tab_shape);

	private final String categoryId;
	private final int viewId;
	private ErrorType.ErrorTypeWithException reservedErrorType = ErrorType.NO_ERROR;
	public int gridIndex;
	public int gridYPosition;

	private FrameTabType(String categoryId, int viewId) {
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
	public static FrameTabType getTabTypeByCategoryId(String categoryId) {
		return getTabTypeByCategoryId(categoryId, null);
	}

	public static FrameTabType getTabTypeByCategoryId(String categoryId, FrameTabType defaultType) {
		for (FrameTabType type : values()) {
			if (type.categoryId.equals(categoryId)) {
				return type;
			}
		}
		return defaultType;
	}

	public static void resetGridYPosition() {
		for (FrameTabType type : values()) {
			type.gridIndex = 0;
			type.gridYPosition = 0;
		}
	}
}

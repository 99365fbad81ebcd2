package jp.quatenex.linecamera.android.edit.model;

/**
 * A tab of the stamp or frame shop: the shop category it lists, the tab button that selects it,
 * and the load error kept for it until its list is shown.
 */
public interface ShopTabType {

	String getCategoryId();

	/** The id of the tab's ImageButton in the shop tab layout. */
	int getViewId();

	ErrorType.ErrorTypeWithException getReservedErrorType();

	void setReservedErrorType(ErrorType.ErrorTypeWithException errorType);
}

package jp.quatenex.linecamera.android.edit.model;

/**
 * Who opened the shop: HOME (the home screen or a store link, where nothing is picked), DEFAULT
 * (an edit screen picking a stamp or frame) or LIVE_MODE (the camera's live frame). Every group
 * shows all tabs.
 */
public enum ShopTabGroupStrategy {
	HOME,
	DEFAULT,
	LIVE_MODE;

	/** A disabled tab gets no child list. */
	public boolean isDisabledTab(ShopTabType type) {
		return false;
	}

	/** An included tab has its button shown. */
	public boolean isIncluded(ShopTabType type) {
		return !isDisabledTab(type);
	}
}

package jp.quatenex.linecamera.android.edit.listener;

/**
 * Told when an edit controller's state changes (the save button follows it) and when a detail
 * layout opens or closes.
 */
public interface OnStateChangedListener {
	void onStateChanged();

	void onChangedDetailLayoutVisibility(boolean isShowing);
}

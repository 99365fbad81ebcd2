package jp.quatenex.linecamera.android.resource.bo;

/**
 * Told the outcome of a load: exactly one of the two is called, on the loading thread.
 */
public interface OnLoadListener {
	void onException(Exception e);

	void onDataLoaded();
}

package jp.quatenex.linecamera.android.resource.bo;

/**
 * For loads whose outcome nobody waits for.
 */
public class EmptyOnLoadListener implements OnLoadListener {
	@Override
	public void onException(Exception e) {
	}

	@Override
	public void onDataLoaded() {
	}
}

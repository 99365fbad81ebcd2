package jp.quatenex.linecamera.android.resource.net;

/**
 * Loads JSON from a URL, revalidating the cached copy with its ETag.
 */
public interface HandyJsonClientWithCache {

	public interface OnLoadJsonListener {
		/** Called on the loading thread with the body to parse; what it throws goes to onException. */
		void onReadyToParse(JsonWithEtag result) throws Exception;

		void onException(Exception e);
	}

	/** Runs on the calling thread; the listener gets exactly one of its callbacks. */
	void load(String url, OnLoadJsonListener listener);
}

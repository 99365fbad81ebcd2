package jp.quatenex.linecamera.android.resource.service;

/**
 * Told about downloads on the main thread.
 */
public interface DownloadListener {
	void onResult(long id, ResultType result, Exception exception);

	/** progress is 0 to 100. */
	void onProgress(long id, int progress);
}

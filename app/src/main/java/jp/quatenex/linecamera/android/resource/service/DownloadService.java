package jp.quatenex.linecamera.android.resource.service;

/**
 * Downloads items of type T in the background and tells the registered listeners.
 */
public interface DownloadService<T> {
	/** Starts the download unless it is running already. */
	void download(T item);

	boolean isDownloading(long id);

	/** Stops the download; what it wrote is removed and it ends with CANCELLED. */
	void cancel(long id);

	void registerListener(DownloadListener listener);

	void unregisterListener(DownloadListener listener);
}

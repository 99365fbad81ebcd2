package jp.quatenex.linecamera.android.resource.bo;

/**
 * The catalogue overview of one resource type, loaded from the API server with its ETag cache.
 */
public interface OverviewBo<T> {
	/** The last loaded overview; before the first load an empty one (the section and font overviews). */
	T getContainer();

	boolean isContainerEmpty();

	/** Loads only when nothing is loaded yet; otherwise reports the loaded data at once. */
	void load(OnLoadListener listener);

	/** Loads again; an unchanged overview comes from the cache. */
	void refresh(OnLoadListener listener);

	/** Marks downloads whose valid days are over as expired, then reports. */
	void checkExpired(OnLoadListener listener);
}

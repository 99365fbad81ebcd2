package jp.quatenex.linecamera.android.resource.bo;

import java.lang.reflect.Type;

import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.net.HandyJsonClientWithCache;
import jp.quatenex.linecamera.android.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.linecamera.android.resource.net.SuffixedUrlBuilder;

/**
 * Loads an overview ({result, error} envelope) from the API server through the ETag cache.
 */
abstract class AbstractOverviewBo<T> implements OverviewBo<T>, AbleToSetDirty, MarketInfoLoadedAware {

	HandyJsonClientWithCache client = new HandyJsonClientWithCacheImpl();

	protected volatile T container;
	private volatile boolean marketInfoLoaded;
	private boolean dirty;
	private long dirtyId = TabScrollPosition.NULL_SECTION_ID;

	/** The API path, e.g. "/stamp/overview". */
	abstract String getPath();

	/** The type of ResultContainer of T. */
	abstract Type getResultContainerType();

	abstract boolean isEmpty(T container);

	/** Joins what the device holds into a freshly parsed overview. */
	void populate(T container) {
	}

	String getUrl() {
		return SuffixedUrlBuilder.getSuffixedUrlFromUrl(ServerTypeHelper.getApiServer() + getPath());
	}

	@Override
	public T getContainer() {
		return container;
	}

	@Override
	public boolean isContainerEmpty() {
		T current = container;
		return current == null || isEmpty(current);
	}

	@Override
	public void load(OnLoadListener listener) {
		if (isContainerEmpty()) {
			refresh(listener);
		} else {
			listener.onDataLoaded();
		}
	}

	@Override
	public void refresh(OnLoadListener listener) {
		T loaded;
		try {
			loaded = EnvelopeLoader.load(client, getUrl(), getResultContainerType());
			populate(loaded);
		} catch (Exception e) {
			listener.onException(e);
			return;
		}
		container = loaded;
		// No store prices are fetched here (billing has no counterpart), so they count as loaded
		// with the overview.
		marketInfoLoaded = true;
		listener.onDataLoaded();
	}

	@Override
	public void checkExpired(OnLoadListener listener) {
		listener.onDataLoaded();
	}

	@Override
	public boolean isMarketInfoLoaded() {
		return marketInfoLoaded;
	}

	@Override
	public synchronized void setDirty(long sectionId) {
		dirty = true;
		dirtyId = sectionId;
	}

	@Override
	public synchronized boolean getAndClearDirty() {
		boolean result = dirty;
		dirty = false;
		return result;
	}

	@Override
	public synchronized long popDirtyId() {
		long result = dirtyId;
		dirtyId = TabScrollPosition.NULL_SECTION_ID;
		return result;
	}
}

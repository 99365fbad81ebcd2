/*
 * Builds the series URL from the API server and the section id, passes it through
 * SuffixedUrlBuilder, and lets EnvelopeLoader fetch and unwrap it with the cached client.
 */
package jp.quatenex.linecamera.android.resource.bo;

import com.google.gson.reflect.TypeToken;

import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.net.HandyJsonClientWithCache;
import jp.quatenex.linecamera.android.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.linecamera.android.resource.net.SuffixedUrlBuilder;

/**
 * Loads "/stamp/section/series?sectionId=" through the ETag cache.
 */
public class StampSectionSeriesBoImpl implements SectionSeriesBo {

	HandyJsonClientWithCache client = new HandyJsonClientWithCacheImpl();

	/**
	 * Volatile, so a thread reading getSectionSeries sees the series that load stored on another
	 * thread.
	 */
	private volatile SectionSeries sectionSeries = new SectionSeries();

	@Override
	public void load(long sectionId, OnLoadListener listener) {
		String url = SuffixedUrlBuilder.getSuffixedUrlFromUrl(ServerTypeHelper.getApiServer()
				+ "/stamp/section/series?sectionId=" + sectionId);
		try {
			// The field is replaced only on success; on failure the earlier series stays and
			// onException is the only callback.
			sectionSeries = EnvelopeLoader.load(client, url, new TypeToken<ResultContainer<SectionSeries>>() {
			}.getType());
		} catch (Exception e) {
			listener.onException(e);
			return;
		}
		listener.onDataLoaded();
	}

	@Override
	public SectionSeries getSectionSeries() {
		return sectionSeries;
	}
}

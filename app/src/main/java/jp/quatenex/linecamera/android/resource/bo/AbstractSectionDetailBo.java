/*
 * Loads one section's detail for stamps or frames and keeps the last one that loaded. Subclasses
 * supply the URL path, the TypeToken type and the download recorder. load fetches the detail
 * through EnvelopeLoader and joins in the recorder's section meta and, for paid sections, the
 * purchase row. It refuses an expired section unless the caller says it was bought, and only then
 * stores the detail for getSectionDetail.
 */
package jp.quatenex.linecamera.android.resource.bo;

import java.lang.reflect.Type;

import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.resource.exception.SectionExpiredException;
import jp.quatenex.linecamera.android.resource.helper.FileHelper;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;
import jp.quatenex.linecamera.android.resource.net.HandyJsonClientWithCache;
import jp.quatenex.linecamera.android.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.linecamera.android.resource.net.SuffixedUrlBuilder;
import jp.quatenex.linecamera.android.resource.service.SectionDownloadRecorder;

/**
 * Loads a section's detail from "/{urlPath}/section/detail?sectionId=" through the ETag cache.
 */
abstract class AbstractSectionDetailBo<T extends AbstractSectionDetail> implements SectionDetailBo<T> {

	HandyJsonClientWithCache client = new HandyJsonClientWithCacheImpl();

	private volatile T sectionDetail;

	/** "stamp" or "frame". */
	abstract String getUrlPath();

	abstract Type getResultContainerType();

	abstract SectionDownloadRecorder getRecorder();

	@Override
	public void load(long sectionId, boolean isPurchasedAndValid, OnLoadListener listener) {
		// For urlPath "frame" and section 42 this is the API server plus
		// "/frame/section/detail?sectionId=42", then suffixed.
		String url = SuffixedUrlBuilder.getSuffixedUrlFromUrl(ServerTypeHelper.getApiServer() + "/" + getUrlPath()
				+ "/section/detail?sectionId=" + sectionId);
		T detail;
		try {
			detail = EnvelopeLoader.load(client, url, getResultContainerType());
		} catch (Exception e) {
			listener.onException(e);
			return;
		}
		detail.populate();
		detail.setSectionMeta(getRecorder().getMeta(sectionId));
		if (detail.getProductId() != null) {
			detail.setPurchaseMeta(DBContainer.instance().purchaseDao.get(detail.getProductId()));
		}
		// A section no longer downloadable stays available only to those who bought it.
		if (!isPurchasedAndValid && detail.isDownloadableExpired()) {
			listener.onException(new SectionExpiredException("section expired: " + sectionId));
			return;
		}
		// A failed or expired load returns early and keeps the detail stored before.
		sectionDetail = detail;
		// Called outside the try, so an exception from the listener is not reported back to it as
		// a load failure.
		listener.onDataLoaded();
	}

	@Override
	public T getSectionDetail() {
		return sectionDetail;
	}

	@Override
	public void cancelDownload(long sectionId) {
		// Deletes the files in the section's folder, then marks the section as not downloaded.
		FileHelper.deleteFiles(FileHelper.getSectionDir(CameraApplication.getContext(), getUrlPath(), sectionId));
		getRecorder().recordNotDownloaded(sectionId);
	}
}

package jp.quatenex.linecamera.android.resource.bo;

import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;

/**
 * The detail of one section, loaded from the API server.
 */
public interface SectionDetailBo<T extends AbstractSectionDetail> {
	/**
	 * Loads the section; an expired section that is not purchased and valid is reported as
	 * SectionExpiredException.
	 */
	void load(long sectionId, boolean isPurchasedAndValid, OnLoadListener listener);

	/** The detail of the last successful load, or null. */
	T getSectionDetail();

	/** Removes the section's downloaded files and records it as not downloaded. */
	void cancelDownload(long sectionId);
}

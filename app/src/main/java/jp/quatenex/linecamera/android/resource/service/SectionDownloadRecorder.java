package jp.quatenex.linecamera.android.resource.service;

import java.util.Date;
import java.util.List;

import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.resource.dao.SectionDetailDao;
import jp.quatenex.linecamera.android.resource.dao.SectionMetaDao;
import jp.quatenex.linecamera.android.resource.model.DownloadStatus;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

/**
 * Records a section's download in the database: its items in the section detail table and its
 * state in the section meta table.
 */
public enum SectionDownloadRecorder {
	STAMP("stamp", Stamp.class), FRAME("frame", Frame.class);

	/** The path segment of the type on the servers and in the resource folder. */
	public final String urlPath;
	/** The class of the items listed in a section zip's items.json. */
	public final Class<?> itemClass;

	private SectionDownloadRecorder(String urlPath, Class<?> itemClass) {
		this.urlPath = urlPath;
		this.itemClass = itemClass;
	}

	SectionMetaDao getMetaDao() {
		DBContainer db = DBContainer.instance();
		return this == STAMP ? db.stampSectionMetaDao : db.frameSectionMetaDao;
	}

	@SuppressWarnings("rawtypes")
	SectionDetailDao getDetailDao() {
		DBContainer db = DBContainer.instance();
		return this == STAMP ? db.stampSectionDetailDao : db.frameSectionDetailDao;
	}

	private SectionMeta getNonNullMeta(long sectionId) {
		SectionMeta meta = getMetaDao().get(sectionId);
		return meta == null ? new SectionMeta(sectionId) : meta;
	}

	@SuppressWarnings("unchecked")
	public void recordDownloaded(long sectionId, int availableDays, List<?> items) {
		getDetailDao().insertOrUpdate(sectionId, items);
		SectionMeta meta = getNonNullMeta(sectionId);
		meta.setDownloadStatus(DownloadStatus.DOWNLOADED);
		meta.downloadedDate = new Date();
		meta.availableDays = availableDays;
		getMetaDao().updateDownloadStatus(meta);
	}

	public void recordNotDownloaded(long sectionId) {
		getDetailDao().delete(sectionId);
		SectionMeta meta = getNonNullMeta(sectionId);
		meta.setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
		meta.downloadedDate = null;
		getMetaDao().updateDownloadStatus(meta);
	}

	public void recordMustItemValid(long sectionId, boolean valid) {
		SectionMeta meta = getNonNullMeta(sectionId);
		meta.mustItemValidated = valid;
		getMetaDao().updateDownloadStatus(meta);
	}

	public SectionMeta getMeta(long sectionId) {
		return getMetaDao().get(sectionId);
	}
}

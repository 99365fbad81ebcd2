package jp.quatenex.linecamera.android.resource.dao;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.resource.model.SectionMeta;

public interface SectionMetaDao {
	void delete();

	void update(long sectionId, boolean folded);

	void update(long sectionId, String foldedItemName);

	void update(long sectionId, Date lastReadDate);

	/** Stores the list order as section_index (0 for the first). */
	void updateSectionIndex(List<SectionMeta> metaList);

	/** Stores download state, download date, valid days and lock of the meta. */
	void updateDownloadStatus(SectionMeta meta);

	SectionMeta get(long sectionId);

	Map<Long, SectionMeta> getMap();
}

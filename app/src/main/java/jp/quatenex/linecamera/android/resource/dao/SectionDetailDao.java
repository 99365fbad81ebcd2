package jp.quatenex.linecamera.android.resource.dao;

import java.util.List;
import java.util.Map;

/**
 * The items of each section, stored per section id.
 */
public interface SectionDetailDao<T> {
	void delete(long sectionId);

	void insertOrUpdate(long sectionId, List<T> list);

	void delete();

	Map<Long, List<T>> getListWithSectionIdMap();

	List<T> getList(long sectionId);
}

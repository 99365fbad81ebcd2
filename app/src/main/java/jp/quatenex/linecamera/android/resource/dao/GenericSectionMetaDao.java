/*
 * Per-section meta keyed by section id: a folded flag and a target string, read one at a time or
 * as a map.
 */
package jp.quatenex.linecamera.android.resource.dao;

import java.util.Map;

import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;

public interface GenericSectionMetaDao {
	void update(long sectionId, boolean folded);

	void update(long id, String target);

	GenericSectionMeta get(long sectionId);

	Map<Long, GenericSectionMeta> getMap();

	void delete();
}

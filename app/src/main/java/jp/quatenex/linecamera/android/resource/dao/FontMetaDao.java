/*
 * Per-font meta keyed by font id: a last read date, a lock state, batch updates, and the unlocked
 * subset as a map.
 */
package jp.quatenex.linecamera.android.resource.dao;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.resource.model.font.FontMeta;

public interface FontMetaDao {
	void delete();

	Map<Long, FontMeta> getMap();

	void update(long fontId, Date lastReadDate);

	void update(List<FontMeta> metas);

	void updateLocked(long fontId, boolean locked);

	Map<Long, FontMeta> getUnlockedMap();
}

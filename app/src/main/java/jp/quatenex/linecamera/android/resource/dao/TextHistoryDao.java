/*
 * Declares storage for text history: adding an entry, listing all entries or those of one font
 * type and id, and deleting by name or all.
 */
package jp.quatenex.linecamera.android.resource.dao;

import java.util.List;

import jp.quatenex.linecamera.android.resource.model.font.FontType;
import jp.quatenex.linecamera.android.resource.model.font.TextHistory;

public interface TextHistoryDao {
	String addAndDeleteIfMaxExceeded(TextHistory history);

	List<TextHistory> getList();

	List<TextHistory> getList(FontType fontType, String fontId);

	void delete(String name);

	void delete();
}

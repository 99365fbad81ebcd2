package jp.quatenex.linecamera.android.resource.dao;

import java.util.List;

import jp.quatenex.linecamera.android.resource.model.font.GenericFont;

public interface FontHistoryDao {
	/** Returns the font dropped because the history was full, or null. */
	GenericFont addAndDeleteIfMaxExceeded(GenericFont font);

	List<GenericFont> getList();

	void delete(GenericFont font);

	void delete();
}

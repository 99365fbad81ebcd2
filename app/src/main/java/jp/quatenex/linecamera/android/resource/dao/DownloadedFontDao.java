package jp.quatenex.linecamera.android.resource.dao;

import java.util.Map;

public interface DownloadedFontDao {
	void delete();

	/** Records a downloaded font (a row per font id; a new download replaces the row). */
	void insertOrUpdate(long fontId, String filename, int fontFormat, int availableDays, String details);

	/** Removes the font's row. */
	void delete(long fontId);

	/** The file name of each downloaded font, by font id. */
	Map<Long, String> getFilenameMap();
}

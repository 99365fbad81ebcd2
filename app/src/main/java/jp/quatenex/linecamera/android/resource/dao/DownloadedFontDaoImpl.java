/*
 * Writes and reads the downloaded_font table. Each insert records the font's file, format, valid
 * days and details, together with the current time and the DOWNLOADED status. Reads collect file
 * names by font id, and deletes clear one font or the whole table.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.DownloadedFontTable;
import jp.quatenex.linecamera.android.common.db.table.DownloadedFontTable.COLUMNS;
import jp.quatenex.linecamera.android.resource.model.DownloadStatus;

/**
 * DAO for downloaded_font, one row per downloaded font.
 */
public class DownloadedFontDaoImpl extends BaseDao implements DownloadedFontDao {

	public DownloadedFontDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete(DownloadedFontTable.TABLE_NAME, null, null);
	}

	@Override
	public void insertOrUpdate(long fontId, String filename, int fontFormat, int availableDays, String details) {
		doLazyLoad();
		ContentValues values = new ContentValues();
		values.put(COLUMNS.FONT_ID, fontId);
		values.put(COLUMNS.FILENAME, filename);
		values.put(COLUMNS.FONT_FORMAT, fontFormat);
		values.put(COLUMNS.AVAILABLE_DAYS, availableDays);
		// Milliseconds since the epoch at the time of this call, so a new download records a new
		// date.
		values.put(COLUMNS.DOWNLOADED_DATE, System.currentTimeMillis());
		// Every row written here starts out as DOWNLOADED.
		values.put(COLUMNS.DOWNLOAD_STATUS, DownloadStatus.DOWNLOADED.getValue());
		values.put(COLUMNS.DETAILS, details);
		// The table replaces a row with the same font_id.
		getDB().insertOrThrow(DownloadedFontTable.TABLE_NAME, null, values);
	}

	@Override
	public void delete(long fontId) {
		doLazyLoad();
		// Matches on font_id only, so any row with that id is removed; no row is not an error.
		getDB().delete(DownloadedFontTable.TABLE_NAME, COLUMNS.FONT_ID + " = ?", new String[] { String.valueOf(fontId) });
	}

	@Override
	public Map<Long, String> getFilenameMap() {
		doLazyLoad();
		Map<Long, String> map = new HashMap<Long, String>();
		// The projection fixes the indexes read below: 0 is font_id and 1 is filename.
		Cursor c = getDB().query(DownloadedFontTable.TABLE_NAME, new String[] { COLUMNS.FONT_ID, COLUMNS.FILENAME }, null,
				null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				// Rows come in _id order, so if two rows share a font id, the later file name
				// replaces the earlier one in the map.
				map.put(c.getLong(0), c.getString(1));
			}
		} finally {
			// Closed even if reading fails; a failure in query itself is thrown to the caller.
			c.close();
		}
		return map;
	}
}

/*
 * Holds one row per downloaded font, keyed by font_id and recreated by populate.
 * upgradeForFontFormat adds the font_format column to an older table in place.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;

public class DownloadedFontTable implements PopulatableTable {

	public static final String TABLE_NAME = "downloaded_font";
	private static final LogObject LOG = new LogObject("database");

	static public class COLUMNS implements BaseColumns {
		static public final String FONT_ID = "font_id";
		static public final String FILENAME = "filename";
		static public final String FONT_FORMAT = "font_format";
		static public final String AVAILABLE_DAYS = "available_days";
		/**
		 * These column names are camel case, unlike the other tables, so queries should go through
		 * these constants to get the exact stored names.
		 */
		static public final String DOWNLOADED_DATE = "downloadedDate";
		static public final String DOWNLOAD_STATUS = "downlaodStatus";
		static public final String DETAILS = "details";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// ON CONFLICT REPLACE on font_id means saving a font that is already recorded replaces its
		// row, with a new _id, instead of failing.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.FONT_ID + " LONG NOT NULL, "
				+ COLUMNS.FILENAME + " TEXT NOT NULL, "
				+ COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.AVAILABLE_DAYS + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.DOWNLOADED_DATE + " LONG DEFAULT 0, "
				+ COLUMNS.DOWNLOAD_STATUS + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.DETAILS + " TEXT NOT NULL, "
				+ "UNIQUE(" + COLUMNS.FONT_ID + ") ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return "downloaded_font";
	}

	/**
	 * Adding a column that already exists raises SQLException, which is logged as a warning and
	 * not rethrown, so calling this on a table built by the current populate leaves the table
	 * unchanged.
	 */
	public static void upgradeForFontFormat(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DownloadedFontTable.COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0;");
		} catch (SQLException e) {
			LOG.warn(e);
		}
	}
}

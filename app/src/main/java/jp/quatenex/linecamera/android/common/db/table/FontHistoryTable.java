/*
 * Defines the font_history table, which populate rebuilds, plus an upgrade step that adds
 * font_format to tables created before that column existed.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;

public class FontHistoryTable implements PopulatableTable {

	public static final String TABLE_NAME = "font_history";

	private static final LogObject LOG = new LogObject("database");

	public static class COLUMNS implements BaseColumns {
		public static final String FONT_TYPE = "font_type";
		public static final String FONT_FORMAT = "font_format";
		public static final String FONT_ID = "font_id";
		public static final String FONT_NAME = "font_name";
		public static final String USER_HASH = "user_hash";
	}
	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// There is no UNIQUE constraint, so repeated uses of the same font_id produce separate
		// rows. font_type, font_format and user_hash default to 0 when omitted.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.FONT_TYPE + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.FONT_ID + " TEXT NOT NULL, "
				+ COLUMNS.FONT_NAME + " TEXT NOT NULL, "
				+ COLUMNS.USER_HASH + " INTEGER NOT NULL DEFAULT 0"
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}

	/**
	 * Uses the same column definition as populate, so upgraded and new tables agree and existing
	 * rows get 0. An SQLException, for instance from a column that is already there, is logged as
	 * a warning and not rethrown.
	 */
	public static void upgradeForFontFormat(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
					+ COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(sql);
		} catch (SQLException e) {
			LOG.warn(e);
		}
	}
}

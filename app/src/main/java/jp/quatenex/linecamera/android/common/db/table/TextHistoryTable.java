/*
 * Keeps one row per name holding the text content, its scale and the font settings used, and
 * populate recreates the table. Three upgrade methods each add one later column with the same
 * definition populate uses, so an upgraded table matches a new one and old rows take the default
 * 0.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;

public class TextHistoryTable implements PopulatableTable {

	public static final String TABLE_NAME = "text_history";

	private static final LogObject LOG = new LogObject("database");

	public static class COLUMNS implements BaseColumns {
		public static final String NAME = "name";
		public static final String USER_HASH = "user_hash";
		public static final String FONT_NAME = "font_name";
		public static final String CONTENT = "content";
		public static final String SCALE = "scale";
		public static final String FONT_TYPE = "font_type";
		public static final String FONT_FORMAT = "font_format";
		public static final String FONT_SIZE = "font_size";
	}

	public TextHistoryTable() {
	}

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// name is UNIQUE with the default ABORT rule, so saving under an existing name needs an
		// update. scale has no default and must be given on every insert, unlike font_size, which
		// defaults to 0.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.NAME + " TEXT NOT NULL, "
				+ COLUMNS.USER_HASH + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.FONT_NAME + " TEXT NOT NULL, "
				+ COLUMNS.CONTENT + " TEXT NOT NULL, "
				+ COLUMNS.SCALE + " FLOAT NOT NULL, "
				+ COLUMNS.FONT_TYPE + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.FONT_SIZE + " FLOAT NOT NULL DEFAULT 0, "
				+ "UNIQUE(" + COLUMNS.NAME + ") "
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}

	/**
	 * Unlike upgradeForFontFormat and upgradeForFontSize, this method logs a failure at error
	 * level. All three catch the exception and do not rethrow it.
	 */
	public static void upgradeForFontType(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
					+ COLUMNS.FONT_TYPE + " INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(sql);
		} catch (SQLException e) {
			LOG.error(e);
		}
	}

	public static void upgradeForFontFormat(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
					+ COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(sql);
		} catch (SQLException e) {
			LOG.warn(e);
		}
	}

	/**
	 * The column needs a default because SQLite rejects adding a NOT NULL column without a
	 * non-null default to an existing table.
	 */
	public static void upgradeForFontSize(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
					+ COLUMNS.FONT_SIZE + " FLOAT NOT NULL DEFAULT 0;";
			db.execSQL(sql);
		} catch (SQLException e) {
			LOG.warn(e);
		}
	}

}

package jp.quatenex.linecamera.android.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * One table for every used-item history (stamps, frames, brushes, my stamps, colors). Rows are
 * told apart by type and user_hash; _id order is the order of use.
 */
public class HistoryTable {

	public static final String TABLE_NAME = "history";

	private static final LogObject LOG = new LogObject("database");

	public static class COLUMNS implements BaseColumns {
		public static final String TYPE = "type";
		public static final String NAME = "name";
		public static final String USER_HASH = "user_hash";
		public static final String SCALE = "scale";
		public static final String NEWMARKABLE = "newmarkable";
		public static final String SECTION_ID = "section_id";
		public static final String SECTION_TITLE = "section_title";
		public static final String PACKAGE_NAME = "package_name";
	}

	private HistoryTable() {
	}

	/**
	 * Not versioned: creates the table only when it is missing, so existing history survives.
	 */
	public static void createHistoryTable(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.TYPE + " TEXT NOT NULL, "
				+ COLUMNS.NAME + " TEXT NOT NULL, "
				+ COLUMNS.USER_HASH + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.SCALE + " FLOAT NOT NULL DEFAULT 1, "
				+ COLUMNS.NEWMARKABLE + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.SECTION_ID + " LONG NOT NULL DEFAULT 0, "
				+ COLUMNS.SECTION_TITLE + " TEXT NULL, "
				+ COLUMNS.PACKAGE_NAME + " TEXT NULL"
				+ ");";
		db.execSQL(sql);
	}

	/**
	 * Brings a history table of an older database up to the current columns. On create
	 * (oldVersion -1) there is nothing to alter; createHistoryTable makes the table afterwards.
	 */
	public static void upgradeHistoryTable(SQLiteDatabase db, int oldVersion) {
		if (oldVersion < 0) {
			return;
		}
		createHistoryTable(db);
		if (oldVersion < 14) {
			addColumn(db, COLUMNS.NEWMARKABLE + " INTEGER NOT NULL DEFAULT 0");
		}
		if (oldVersion < 17) {
			addColumn(db, COLUMNS.SECTION_ID + " LONG NOT NULL DEFAULT 0");
			addColumn(db, COLUMNS.SECTION_TITLE + " TEXT NULL");
			addColumn(db, COLUMNS.PACKAGE_NAME + " TEXT NULL");
		}
	}

	/**
	 * A failure, such as a column that already exists, is only logged.
	 */
	private static void addColumn(SQLiteDatabase db, String columnDef) {
		try {
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + columnDef + ";");
		} catch (SQLException e) {
			LOG.warn(e);
		}
	}
}

/*
 * Shared schema for per-resource section metadata tables. Each subclass supplies a ResourceType,
 * and populate and toString both take the table name from that type's secionMetaTableName, so
 * every subclass gets a table with the same columns. populate drops any existing table before
 * creating it, so all rows are lost on each call.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.common.model.ResourceType;

abstract public class BaseSectionMetaTable implements PopulatableTable {

	/**
	 * Package-private so that subclasses in this package, such as StampSectionMetaTable, log
	 * through the same "database" logger.
	 */
	static final LogObject LOG = new LogObject("database");

	public static class COLUMNS implements BaseColumns {
		public static final String SECTION_ID = "section_id";
		public static final String SECTION_INDEX = "section_index";
		public static final String FOLDED = "folded";
		public static final String FOLDED_ITEM_NAME = "folded_item_name";

		public static final String DOWNLOAD_STATUS = "download_status";
		public static final String DOWNLOADED_DATE = "downloaded_date";
		public static final String LAST_READ_DATE_NEWMARK = "last_read_date_newmark";
		public static final String AVAILABLE_DAYS = "available_days";
		public static final String LOCKED = "locked";
		public static final String SERIAL_VALIDATED = "serial_validated";
	}

	/**
	 * Must not return null, because getTableName dereferences the result on every populate and
	 * toString call.
	 */
	abstract public ResourceType getResourceType();

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + getTableName();
		db.execSQL(dropQuery);
		// section_id is UNIQUE with SQLite's default ABORT rule, so inserting a second row for an
		// existing section fails instead of replacing it. A row inserted without section_index
		// gets -1, and every other flag or count defaults to 0.
		String sql = "CREATE TABLE " + getTableName() + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.SECTION_ID + " LONG NOT NULL, "
				+ COLUMNS.SECTION_INDEX + " INTEGER NOT NULL DEFAULT -1, "
				+ COLUMNS.FOLDED + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.FOLDED_ITEM_NAME + " TEXT , "
				+ COLUMNS.DOWNLOAD_STATUS + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.DOWNLOADED_DATE + " LONG DEFAULT 0, "
				+ COLUMNS.LAST_READ_DATE_NEWMARK + " LONG DEFAULT 0, "
				+ COLUMNS.AVAILABLE_DAYS + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.LOCKED + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.SERIAL_VALIDATED + " INTEGER NOT NULL DEFAULT 0, "
				+ "UNIQUE(" + COLUMNS.SECTION_ID + ") "
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return getTableName();
	}

	private String getTableName() {
		return getResourceType().secionMetaTableName;
	}

}

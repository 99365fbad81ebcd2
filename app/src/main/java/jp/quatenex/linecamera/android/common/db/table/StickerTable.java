/*
 * Recreates the sticker table, which has one row per sticker_id with a status, a read value and
 * modified and downloaded dates. An upgrade method adds downloaded_date to an older table.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.linecamera.android.shooting.controller.StickerStatus;

public class StickerTable implements PopulatableTable {

	public static final String TABLE_NAME = "sticker";

	public static class COLUMNS implements BaseColumns {
		public static final String STICKER_ID = "sticker_id";
		public static final String STATUS = "status";
		public static final String MODIFIED_DATE = "modified_date";
		public static final String READ = "read";
		public static final String DOWNLOADED_DATE = "downloaded_date";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// status defaults to StickerStatus.ReadyStatus.INITIAL.value, read when this SQL is built,
		// and the dates and read default to 0. Inserting a duplicate sticker_id fails under the
		// default ABORT rule.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.STICKER_ID + " INTEGER NOT NULL, "
				+ COLUMNS.STATUS  + " INTEGER NOT NULL DEFAULT " + StickerStatus.ReadyStatus.INITIAL.value  + ", "
				+ COLUMNS.MODIFIED_DATE + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.READ + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.DOWNLOADED_DATE + " INTEGER NOT NULL DEFAULT 0, "
				+ "UNIQUE(" + COLUMNS.STICKER_ID + ") "
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}

	/**
	 * An SQLException, for instance from a column that is already present, is caught and dropped
	 * without logging. Existing rows get 0 as their downloaded_date.
	 */
	public static void upgradeForDownloadedDate(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
					+ COLUMNS.DOWNLOADED_DATE + " INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(sql);
		} catch (SQLException e) {
		}
	}
}

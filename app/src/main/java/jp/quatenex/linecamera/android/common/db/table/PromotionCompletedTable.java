/*
 * Defines the promotion_completed table, its column names and a populate step that drops the table
 * and recreates it, losing earlier rows. Because event_id is UNIQUE ON CONFLICT REPLACE, recording
 * the same event again replaces the old row, so the row keeps the date of the latest insert.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Promotion events the user has completed, one row per event id.
 */
public class PromotionCompletedTable implements PopulatableTable {

	public static final String TABLE_NAME = "promotion_completed";

	public static class COLUMNS implements BaseColumns {
		public static final String EVENT_ID = "event_id";
		public static final String DATE = "date";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.EVENT_ID + " LONG NOT NULL, "
				+ COLUMNS.DATE + " LONG NOT NULL DEFAULT 0, "
				+ "UNIQUE(" + COLUMNS.EVENT_ID + ") ON CONFLICT REPLACE"
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}

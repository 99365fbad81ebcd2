/*
 * Recreates a one-column table of names, dropping any earlier copy first.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class CleanUpReservedMyStampTable implements PopulatableTable {

	public static final String TABLE_NAME = "clean_up_reserved_my_stamp";

	public static class COLUMNS implements BaseColumns {
		public static final String NAME = "name";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		// ON CONFLICT REPLACE means reinserting an existing name deletes the old row and inserts a
		// new one with a fresh _id, so each name is stored at most once and a duplicate never
		// fails.
		final String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.NAME + " TEXT NOT NULL, "
				+ "UNIQUE(" + COLUMNS.NAME + ") ON CONFLICT REPLACE"
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}

}

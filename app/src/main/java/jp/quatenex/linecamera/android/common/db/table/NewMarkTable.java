/*
 * Recreates the newmark table, which records pairs of id and type.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class NewMarkTable implements PopulatableTable {

	public static final String TABLE_NAME = "newmark";

	public static class COLUMNS implements BaseColumns {
		public static final String ID = "id";
		public static final String TYPE = "type";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// Uniqueness covers the pair, so id 5 may appear once under each type. Inserting a pair
		// that already exists replaces its row instead of failing.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.ID + " LONG NOT NULL, "
				+ COLUMNS.TYPE + " TEXT NOT NULL, "
				+ "UNIQUE(" + COLUMNS.ID + ", " + COLUMNS.TYPE + ") ON CONFLICT REPLACE);";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}

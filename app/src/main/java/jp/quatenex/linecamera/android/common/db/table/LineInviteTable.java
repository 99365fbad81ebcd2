/*
 * Defines the line_invite table, which records each invited user's mid together with the date of
 * the invitation. populate drops any existing table first, so every recorded invitation is lost
 * when it runs; toString gives the table name.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class LineInviteTable implements PopulatableTable {

	public static final String TABLE_NAME = "line_invite";

	public static class COLUMNS implements BaseColumns {
		public static final String MID = "mid";
		public static final String INVITED_DATE = "invited_date";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// Inviting the same user again replaces the row and its date.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.MID + " TEXT NOT NULL, "
				+ COLUMNS.INVITED_DATE + " LONG NOT NULL DEFAULT 0, "
				+ "UNIQUE(" + COLUMNS.MID + ") ON CONFLICT REPLACE"
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}

/*
 * Recreates the font_meta table, which holds a locked value and a last_read_date_newmark for each
 * font_id, both 0 unless set.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class FontMetaTable implements PopulatableTable {

	public static final String TABLE_NAME = "font_meta";

	public static class COLUMNS implements BaseColumns {
		public static final String FONT_ID = "font_id";
		public static final String LAST_READ_DATE_NEWMARK = "last_read_date_newmark";
		public static final String LOCKED = "locked";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// font_id is UNIQUE with the default ABORT rule, so a second insert for the same font
		// fails, and an existing row must be changed by update.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.FONT_ID + " LONG NOT NULL, "
				+ COLUMNS.LAST_READ_DATE_NEWMARK + " LONG DEFAULT 0, "
				+ COLUMNS.LOCKED + " INTEGER NOT NULL DEFAULT 0, "
				+ "UNIQUE(" + COLUMNS.FONT_ID + ") "
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}

}

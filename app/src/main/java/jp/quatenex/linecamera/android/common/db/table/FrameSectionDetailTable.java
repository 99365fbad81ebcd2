/*
 * Recreates frame_section_detail, which stores one JSON text per section_id.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class FrameSectionDetailTable implements PopulatableTable {

	public static final String TABLE_NAME = "frame_section_detail";

	public static class COLUMNS implements BaseColumns {
		public static final String SECTION_ID = "section_id";
		public static final String JSON = "json";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// section_id is UNIQUE with the default ABORT rule, so a plain insert for an existing
		// section fails; its JSON has to be changed by update or after a delete.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.SECTION_ID + " LONG NOT NULL, "
				+ COLUMNS.JSON + " TEXT NOT NULL, "
				+ "UNIQUE(" + COLUMNS.SECTION_ID + ") "
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}

}

/*
 * Recreates frame_detail, which has one row per frame_name holding its brightness, hue, saturation
 * and transparency values.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class FrameDetailTable implements PopulatableTable {

	public static final String TABLE_NAME = "frame_detail";

	public static class COLUMNS implements BaseColumns {
		public static final String FRAME_NAME = "frame_name";
		public static final String BRIGHTNESS = "brightness";
		public static final String HUE = "hue";
		public static final String SATURATION = "saturation";
		public static final String TRANSPARENCY = "transparency";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// Omitted values start at 100 for brightness, hue and saturation and at 0 for
		// transparency, so a row inserted with only frame_name holds 100/100/100/0. frame_name is
		// UNIQUE with no conflict clause, so inserting an existing name fails.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.FRAME_NAME + " TEXT NOT NULL, "
				+ COLUMNS.BRIGHTNESS + " INTEGER NOT NULL DEFAULT 100, "
				+ COLUMNS.HUE + " INTEGER NOT NULL DEFAULT 100, "
				+ COLUMNS.SATURATION + " INTEGER NOT NULL DEFAULT 100, "
				+ COLUMNS.TRANSPARENCY + " INTEGER NOT NULL DEFAULT 0, "
				+ "UNIQUE(" + COLUMNS.FRAME_NAME + ") "
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}

}

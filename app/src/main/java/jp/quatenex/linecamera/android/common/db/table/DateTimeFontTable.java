/*
 * Defines the date_font schema, which has one row per stamp_id entry within a section holding its
 * format, index, position, height, angle and font. populate drops the table and recreates it along
 * with an index on section_id.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class DateTimeFontTable implements PopulatableTable {

	public static final String TABLE_NAME = "date_font";
	public static class COLUMNS implements BaseColumns {
		public static final String SECTION_ID = "section_id";
		public static final String STAMP_ID = "stamp_id";
		public static final String FORMAT = "format";
		public static final String INDEX = "index_num";
		public static final String XPOSITION = "x_position";
		public static final String YPOSITION = "y_position";
		public static final String HEIGHT = "height";
		public static final String ANGLE = "angle";
		public static final String FONT = "font";
	}

	public static final String INDEX_NAME = "date_font_index";

	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// Every column is NOT NULL and has no default, so each insert must supply all nine values.
		// There is no UNIQUE constraint, so the same section_id and stamp_id pair may repeat.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.SECTION_ID + " LONG NOT NULL, "
				+ COLUMNS.STAMP_ID  + " TEXT NOT NULL, "
				+ COLUMNS.FORMAT + " TEXT NOT NULL, "
				+ COLUMNS.INDEX + " INTEGER NOT NULL, "
				+ COLUMNS.XPOSITION + " INTEGER NOT NULL, "
				+ COLUMNS.YPOSITION + " INTEGER NOT NULL, "
				+ COLUMNS.HEIGHT + " INTEGER NOT NULL, "
				+ COLUMNS.ANGLE + " FLOAT NOT NULL, "
				+ COLUMNS.FONT + " TEXT NOT NULL"
				+ ");";
		db.execSQL(sql);

		// The index can only be created after the table exists. It serves lookups filtered by
		// section_id, and SQLite removes it along with the table when the DROP at the start runs.
		String indexSql = "CREATE INDEX " + INDEX_NAME + " ON " + TABLE_NAME + "(" + COLUMNS.SECTION_ID + ");";
		db.execSQL(indexSql);

	}
	@Override
	public String toString() {
		return TABLE_NAME;
	}
}

/*
 * Recreates the stamp table, which has one row per stamp_id with its section, size, scale and
 * type, plus an index on section_id for per-section lookups.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class StampSectionDetailTable implements PopulatableTable {

	public static final String TABLE_NAME = "stamp";

	public static class COLUMNS implements BaseColumns {
		public static final String SECTION_ID = "section_id";
		public static final String STAMP_ID = "stamp_id";
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String SCALE = "scale";
		public static final String STAMP_TYPE = "stamp_type";
	}

	public static final String INDEX_NAME = "stamp_index";

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// Every column except _id is nullable. stamp_id is UNIQUE under the default ABORT rule, so
		// the same stamp cannot be inserted twice, while in SQLite several NULL stamp_id values do
		// not collide.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.SECTION_ID + " LONG, "
				+ COLUMNS.STAMP_ID  + " TEXT, "
				+ COLUMNS.WIDTH + " INTEGER, "
				+ COLUMNS.HEIGHT + " INTEGER, "
				+ COLUMNS.SCALE  + " FLOAT, "
				+ COLUMNS.STAMP_TYPE + " INTEGER, "
				+ "UNIQUE(" + COLUMNS.STAMP_ID + ") "
				+ ");";
		db.execSQL(sql);

		String indexSql = "CREATE INDEX " + INDEX_NAME + " ON " + TABLE_NAME + "(" + COLUMNS.SECTION_ID + ");";
		db.execSQL(indexSql);

	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}

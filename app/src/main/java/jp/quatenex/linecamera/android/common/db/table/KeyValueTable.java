/*
 * Recreates a text key/value store whose _key column is the primary key.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class KeyValueTable implements PopulatableTable {

	public static final String TABLE_NAME = "key_value_pair";

	public static class COLUMNS implements BaseColumns {
		public static final String KEY = "_key";
		public static final String VALUE = "_value";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// Unlike the other tables there is no _id column. Because _key is TEXT PRIMARY KEY, each
		// key occurs once, and _value may be NULL.
		String sql = "CREATE TABLE " + TABLE_NAME + " ("
				+ COLUMNS.KEY + " TEXT PRIMARY KEY, "
				+ COLUMNS.VALUE  + " TEXT NULL, "
				+ "UNIQUE(" + COLUMNS.KEY + ") "
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}

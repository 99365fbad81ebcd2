/*
 * Defines the promotion_product table, its column names and a populate step that drops any
 * existing table before creating it, so earlier rows are lost. product_id is UNIQUE ON CONFLICT
 * REPLACE: inserting a product that is already present replaces its row and keeps the date of the
 * latest insert. toString yields the table name.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Products received for free through a promotion, one row per product id.
 */
public class PromotionProductTable implements PopulatableTable {

	public static final String TABLE_NAME = "promotion_product";

	public static class COLUMNS implements BaseColumns {
		public static final String PRODUCT_ID = "product_id";
		public static final String DATE = "date";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.PRODUCT_ID + " TEXT NOT NULL, "
				+ COLUMNS.DATE + " LONG NOT NULL DEFAULT 0, "
				+ "UNIQUE(" + COLUMNS.PRODUCT_ID + ") ON CONFLICT REPLACE"
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}

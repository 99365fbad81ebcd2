/*
 * Defines the generic_section_meta table, which stores, for each section id, whether the section
 * is folded and a folded item name. populate drops the table and recreates it, so existing rows
 * are lost. upgradeTableForFoldedItemName instead adds the folded_item_name column to a table from
 * an older schema and keeps its rows.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;

public class GenericSectionMetaTable implements PopulatableTable {

	public static final String TABLE_NAME = "generic_section_meta";

	private static final LogObject LOG = new LogObject("database");

	public static class COLUMNS implements BaseColumns {
		public static final String SECTION_ID = "section_id";
		public static final String FOLDED = "folded";
		public static final String FOLDED_ITEM_NAME = "folded_item_name";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// UNIQUE on section_id has no conflict clause, so inserting a second row for the same
		// section fails instead of replacing the first; folded defaults to 0.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.SECTION_ID + " LONG NOT NULL, "
				+ COLUMNS.FOLDED + " INTEGER NOT NULL DEFAULT 0, "
				+ COLUMNS.FOLDED_ITEM_NAME + " TEXT , "
				+ "UNIQUE(" + COLUMNS.SECTION_ID + ") "
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}

	/**
	 * Adds folded_item_name for older tables. A failure is only logged.
	 */
	public static void upgradeTableForFoldedItemName(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMNS.FOLDED_ITEM_NAME
					+ "  TEXT;";
			db.execSQL(sql);
		} catch (SQLException se) {
			LOG.warn(se);
		}
	}
}

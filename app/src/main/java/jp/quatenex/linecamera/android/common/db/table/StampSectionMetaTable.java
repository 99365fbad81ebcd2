/*
 * Binds the shared section metadata schema to ResourceType.STAMP and provides in-place upgrades
 * that add columns to older versions of the table.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import jp.quatenex.linecamera.android.common.model.ResourceType;

public class StampSectionMetaTable extends BaseSectionMetaTable {

	public static final String TABLE_NAME = "section_meta";

	public StampSectionMetaTable() {
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.STAMP;
	}

	/**
	 * These ALTER statements name TABLE_NAME directly, while populate gets its table name through
	 * ResourceType.STAMP. The -1 default matches populate, so existing rows get -1. Failures are
	 * logged, not thrown.
	 */
	public static void upgradeTableForSectionIndex(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMNS.SECTION_INDEX
					+ " INTEGER NOT NULL DEFAULT -1;";
			db.execSQL(sql);
		} catch (SQLException se) {
			LOG.warn(se);
		}
	}

	public static void upgradeTableForFoldedItemNameAndSerialValidated(SQLiteDatabase db) {
		// Both ALTER statements share one try block, so if the first one throws, the second is
		// skipped.
		try {
			String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMNS.FOLDED_ITEM_NAME
					+ "  TEXT;";
			db.execSQL(sql);
			sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMNS.SERIAL_VALIDATED
					+ " INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(sql);
		} catch (SQLException se) {
			LOG.warn(se);
		}
	}
}

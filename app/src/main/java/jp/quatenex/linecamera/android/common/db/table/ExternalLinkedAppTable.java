/*
 * Recreates the table from scratch, keeping one row per package name together with the section it
 * maps to and the time it was last linked.
 */
package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.linecamera.android.common.db.GenericSectionType;

/**
 * Table for packages of external apps linked to LINE Camera.
 */
public class ExternalLinkedAppTable implements PopulatableTable {

	public static final String TABLE_NAME = "external_app_linked_table";

	static public class COLUMNS implements BaseColumns {
		static public final String PACKAGE_NAME = "package_name";
		static public final String SECTION_ID = "section_id";
		static public final String SECTION_TITLE = "section_title";
		static public final String DATE_LAST_LINKED = "date_last_linked";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		String dropQuery = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(dropQuery);
		// section_id defaults to the id of GenericSectionType.EXTERNAL_COMMON_STAMP_PHOTO_HISTORY,
		// read when this SQL is built, so rows inserted without a section use that one. ON
		// CONFLICT REPLACE means linking a known package again replaces its old row and _id.
		String sql = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, "
				+ COLUMNS.PACKAGE_NAME + " TEXT NOT NULL, "
				+ COLUMNS.SECTION_ID + " INTEGER NOT NULL DEFAULT " + GenericSectionType.EXTERNAL_COMMON_STAMP_PHOTO_HISTORY.getSectionId() + ", "
				+ COLUMNS.SECTION_TITLE + " TEXT NULL, "
				+ COLUMNS.DATE_LAST_LINKED + " LONG NOT NULL DEFAULT 0, "
				+ "UNIQUE(" + COLUMNS.PACKAGE_NAME + ") ON CONFLICT REPLACE"
				+ ");";
		db.execSQL(sql);
	}

}

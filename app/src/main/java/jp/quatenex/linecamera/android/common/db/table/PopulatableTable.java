package jp.quatenex.linecamera.android.common.db.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * A table that can (re)create itself. populate drops any existing table of the same name first.
 */
public interface PopulatableTable {
	void populate(SQLiteDatabase db);
}

package jp.quatenex.linecamera.android.common.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Something that opens the database on first use and then hands it out. DBContainer is the one
 * implementation; every DAO is built on it.
 */
public interface DBLazyLoadable {
	void doLazyLoad();

	SQLiteDatabase getDB();
}

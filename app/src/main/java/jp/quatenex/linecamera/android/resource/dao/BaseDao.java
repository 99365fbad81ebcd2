package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;

/**
 * Base of the DAOs: opens the database lazily through the container it was given.
 */
public class BaseDao {
	protected static final LogObject LOG = new LogObject("database");

	private final DBLazyLoadable dbLazyLoadable;

	public BaseDao(DBLazyLoadable dbLazyLoadable) {
		this.dbLazyLoadable = dbLazyLoadable;
	}

	protected void doLazyLoad() {
		dbLazyLoadable.doLazyLoad();
	}

	protected SQLiteDatabase getDB() {
		return dbLazyLoadable.getDB();
	}

	/**
	 * Inserts without the error log that SQLiteDatabase.insert writes on a constraint failure.
	 * Returns the new row id, or -1 when the row could not be inserted (for example a UNIQUE
	 * conflict), so callers can fall back to an update.
	 */
	protected long insertWithoutWarn(String table, String nullColumnHack, ContentValues values) {
		try {
			return getDB().insertOrThrow(table, nullColumnHack, values);
		} catch (SQLException e) {
			return -1;
		}
	}
}

/*
 * Stores string values by string key in one table: put writes with conflict replacement, and get
 * reads the value of the first row with that key.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.KeyValueTable;

public class KeyValueDaoImpl extends BaseDao implements KeyValueDao {

	public KeyValueDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public void put(String key, String value) {
		doLazyLoad();
		ContentValues values = new ContentValues();
		values.put(KeyValueTable.COLUMNS.KEY, key);
		values.put(KeyValueTable.COLUMNS.VALUE, value);
		// When the table's constraints reject a second row with this key, CONFLICT_REPLACE deletes
		// the old row and inserts this one.
		getDB().insertWithOnConflict(KeyValueTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public String get(String key) {
		doLazyLoad();
		Cursor c = null;
		try {
			c = getDB().query(KeyValueTable.TABLE_NAME, null, KeyValueTable.COLUMNS.KEY + "= ?",
					new String[] { key }, null, null, null);
			if (c.moveToFirst()) {
				// A stored null value also comes back as null.
				return c.getString(c.getColumnIndex(KeyValueTable.COLUMNS.VALUE));
			}
		} catch (Exception e) {
			// Errors are only logged, so null can mean a missing key or a failed query.
			LOG.warn(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}

/*
 * Keeps pending my-stamp names in one table: inserts one at a time or in a batch, reads them back
 * in _id order, and deletes them all at once.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.CleanUpReservedMyStampTable;

/**
 * Names of my-stamp files whose removal is put off until the next clean-up.
 */
public class CleanUpReservedMyStampDaoImpl extends BaseDao implements CleanUpReservedMyStampDao {

	public CleanUpReservedMyStampDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public void insert(String name) {
		doLazyLoad();
		ContentValues values = new ContentValues();
		values.put(CleanUpReservedMyStampTable.COLUMNS.NAME, name);
		getDB().insert(CleanUpReservedMyStampTable.TABLE_NAME, null, values);
	}

	@Override
	public void insert(List<String> names) {
		doLazyLoad();
		// One transaction for the whole batch, so it commits once; endTransaction in finally rolls
		// back if the loop throws.
		getDB().beginTransaction();
		try {
			for (String name : names) {
				// SQLiteDatabase.insert returns -1 on an error instead of throwing, so one failed
				// name does not undo the others.
				insert(name);
			}
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
		}
	}

	@Override
	public List<String> getList() {
		doLazyLoad();
		List<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			// Ordered by _id, so names come back in the order they were inserted.
			c = getDB().query(CleanUpReservedMyStampTable.TABLE_NAME, null, null, null, null, null, "_id");
			while (c.moveToNext()) {
				list.add(c.getString(c.getColumnIndex(CleanUpReservedMyStampTable.COLUMNS.NAME)));
			}
		} catch (Exception e) {
			// A failure is only logged; the names read before it are still returned.
			LOG.warn(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete(CleanUpReservedMyStampTable.TABLE_NAME, null, null);
	}
}

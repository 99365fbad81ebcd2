/*
 * Maps NewMarkInfo values to rows of the newmark table, storing the type by its enum name and
 * reading it back with valueOf. Each method calls doLazyLoad before touching the database. The
 * list writes run in one transaction each, while the full delete does not.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.NewMarkTable;
import jp.quatenex.linecamera.android.common.model.NewMarkType;

/**
 * DAO for newmark: a row is an item whose new mark still shows; the type is stored by name.
 */
public class NewMarkDaoImpl extends BaseDao implements NewMarkDao {

	public NewMarkDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public List<NewMarkInfo> getList() {
		doLazyLoad();
		List<NewMarkInfo> list = new ArrayList<NewMarkInfo>();
		Cursor c = null;
		try {
			// Sorting by _id returns the marks in the order they were inserted.
			c = getDB().query(NewMarkTable.TABLE_NAME, null, null, null, null, null, "_id");
			while (c.moveToNext()) {
				try {
					// A stored name with no matching constant makes valueOf throw, so only that
					// row is skipped and reading goes on.
					NewMarkType type = NewMarkType.valueOf(c.getString(c.getColumnIndex(NewMarkTable.COLUMNS.TYPE)));
					list.add(new NewMarkInfo(c.getLong(c.getColumnIndex(NewMarkTable.COLUMNS.ID)), type));
				} catch (IllegalArgumentException e) {
					// a type this version no longer has
					LOG.warn(e);
				}
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	@Override
	public void insert(List<NewMarkInfo> list) {
		doLazyLoad();
		getDB().beginTransaction();
		try {
			for (NewMarkInfo info : list) {
				ContentValues values = new ContentValues();
				values.put(NewMarkTable.COLUMNS.ID, info.id);
				values.put(NewMarkTable.COLUMNS.TYPE, info.type.name());
				getDB().insert(NewMarkTable.TABLE_NAME, null, values);
			}
			// Reached only when every insert returned without throwing; otherwise endTransaction
			// rolls back the whole list, so none of it is kept.
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
		}
	}

	@Override
	public void delete(List<NewMarkInfo> list) {
		doLazyLoad();
		getDB().beginTransaction();
		try {
			for (NewMarkInfo info : list) {
				// A pair that is absent from the table deletes nothing and is not an error.
				getDB().delete(NewMarkTable.TABLE_NAME, "id=? AND type=?",
						new String[] { String.valueOf(info.id), info.type.name() });
			}
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
		}
	}

	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete(NewMarkTable.TABLE_NAME, null, null);
	}
}

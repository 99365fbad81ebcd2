/*
 * Stores each section's stamps as rows keyed by section id and rebuilds Stamp objects from them.
 * Writes replace a section's rows as a whole inside a transaction. Reads share one private query
 * helper that returns stamps in _id order, either for one section or grouped into a map by section
 * id.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.StampSectionDetailTable;
import jp.quatenex.linecamera.android.common.db.table.StampSectionDetailTable.COLUMNS;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

/**
 * DAO for the stamp table: one row per stamp, grouped by section id.
 */
public class StampSectionDetailDaoImpl extends BaseDao implements SectionDetailDao<Stamp> {

	public StampSectionDetailDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public void delete(long sectionId) {
		doLazyLoad();
		getDB().delete(StampSectionDetailTable.TABLE_NAME, COLUMNS.SECTION_ID + "= ?",
				new String[] { String.valueOf(sectionId) });
	}

	/**
	 * Replaces the section's stamps with the list.
	 */
	@Override
	public void insertOrUpdate(long sectionId, List<Stamp> list) {
		doLazyLoad();
		// Deleting and re-inserting in one transaction means a throw part way rolls back the
		// delete too, so the section keeps its old stamps; an empty list leaves the section with
		// none.
		getDB().beginTransaction();
		try {
			delete(sectionId);
			for (Stamp stamp : list) {
				ContentValues values = new ContentValues();
				values.put(COLUMNS.SECTION_ID, sectionId);
				values.put(COLUMNS.STAMP_ID, stamp.id);
				values.put(COLUMNS.WIDTH, stamp.width);
				values.put(COLUMNS.HEIGHT, stamp.height);
				// The raw scale is stored, and query hands the stored number to setScale when
				// reading.
				values.put(COLUMNS.SCALE, stamp.getRawScale());
				values.put(COLUMNS.STAMP_TYPE, stamp.stampType);
				insertWithoutWarn(StampSectionDetailTable.TABLE_NAME, null, values);
			}
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
		}
	}

	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete(StampSectionDetailTable.TABLE_NAME, null, null);
	}

	@Override
	public Map<Long, List<Stamp>> getListWithSectionIdMap() {
		doLazyLoad();
		Map<Long, List<Stamp>> map = new HashMap<Long, List<Stamp>>();
		// A null where and null args select every row; each stamp is appended to its section's
		// list, which is created when first seen, so each list keeps _id order.
		for (Stamp stamp : query(null, null)) {
			List<Stamp> list = map.get(stamp.sectionId);
			if (list == null) {
				list = new ArrayList<Stamp>();
				map.put(stamp.sectionId, list);
			}
			list.add(stamp);
		}
		return map;
	}

	@Override
	public List<Stamp> getList(long sectionId) {
		doLazyLoad();
		// An unknown section id gives an empty list.
		return query(COLUMNS.SECTION_ID + "= ?", new String[] { String.valueOf(sectionId) });
	}

	private List<Stamp> query(String where, String[] args) {
		List<Stamp> list = new ArrayList<Stamp>();
		Cursor c = null;
		try {
			c = getDB().query(StampSectionDetailTable.TABLE_NAME, null, where, args, null, null, "_id");
			while (c.moveToNext()) {
				Stamp stamp = new Stamp();
				stamp.sectionId = c.getLong(c.getColumnIndex(COLUMNS.SECTION_ID));
				stamp.id = c.getString(c.getColumnIndex(COLUMNS.STAMP_ID));
				stamp.width = c.getInt(c.getColumnIndex(COLUMNS.WIDTH));
				stamp.height = c.getInt(c.getColumnIndex(COLUMNS.HEIGHT));
				stamp.setScale(c.getFloat(c.getColumnIndex(COLUMNS.SCALE)));
				stamp.stampType = c.getInt(c.getColumnIndex(COLUMNS.STAMP_TYPE));
				list.add(stamp);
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
}

/*
 * Keeps display state for each section in the generic_section_meta table, keyed by section_id: a
 * folded flag and a folded item name. Each update method first runs an UPDATE on its single column
 * and, when no row matched, inserts a new row built from a GenericSectionMeta. Readers return one
 * row or a map of all rows, and populateItem turns each cursor row into an object.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;

public class GenericSectionMetaDaoImpl extends BaseDao implements GenericSectionMetaDao {

    public GenericSectionMetaDaoImpl(DBLazyLoadable dbLazyLoadable) {
        super(dbLazyLoadable);
    }
    
	@Override
	public void update(long sectionId, boolean folded) {
		doLazyLoad();

		ContentValues values = new ContentValues();
		values.put("folded", folded ? 1 : 0);

		// The update runs first; a count of 0 means the section has no row yet and falls through
		// to insert.
		int count = getDB().update("generic_section_meta", values, 
				"section_id= ?", 
				new String[] {String.valueOf(sectionId) });

		if (count <= 0) {           
			// The new row is built from the section id and folded flag; its folded_item_name is
			// whatever that constructor leaves in the object.
			insert(new GenericSectionMeta(sectionId, folded));
		}	 	
	}

	@Override
	public GenericSectionMeta get(long sectionId) {
		doLazyLoad();

		Cursor c = null;
		try {
			c = getDB().query("generic_section_meta", null, 
					"section_id= ?", 
					new String[] {String.valueOf(sectionId) }, null, null, "_id");
			
			// null is returned both when no row exists and, after logging, when the query throws,
			// so callers cannot tell the two apart.
			if (!c.moveToFirst()) {
				return null; // FINALLY
			}
			return populateItem(c);
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}


	/**
	 * Package-private, and it calls doLazyLoad itself, so it can be used directly without going
	 * through update.
	 */
	void insert(GenericSectionMeta meta) {
		doLazyLoad();

		ContentValues values = new ContentValues();

		values.put("section_id", meta.sectionId);
		values.put("folded", meta.folded);
		values.put("folded_item_name", meta.foldedItemName);

		getDB().insert("generic_section_meta", null, values);
	}

	@Override
	public Map<Long, GenericSectionMeta> getMap() {
		doLazyLoad();

		HandyProfiler profiler = new HandyProfiler(LOG);
		Cursor c = null;
		Map<Long, GenericSectionMeta> ret = new HashMap<Long, GenericSectionMeta>();

		try {
			
			c = getDB().query("generic_section_meta", null, null, null, null, null, "_id");

			while (c.moveToNext()) {
				GenericSectionMeta item = populateItem(c);
				ret.put(item.sectionId, item);
			}
		} catch (Exception e) {
			LOG.warn(e);

		} finally {
			if (c != null) {
				c.close();
			}
			profiler.tockWithDebug("GenericSectionMetaDaoImpl.getMap");
		}
		return ret;
	}

	private GenericSectionMeta populateItem(Cursor c) {
		GenericSectionMeta meta = new GenericSectionMeta();
		meta.sectionId = c.getLong(c.getColumnIndex("section_id"));
		// folded is true only for a stored 1; any other value reads as unfolded.
		meta.folded    = c.getInt(c.getColumnIndex("folded")) == 1;
		meta.foldedItemName   = c.getString(c.getColumnIndex("folded_item_name"));

		return meta;
	}

	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete("generic_section_meta", null, null);
	}

	/**
	 * This overload changes only folded_item_name. On a missing row it inserts one through the
	 * (id, target) constructor, so the folded flag comes from that constructor.
	 */
	@Override
	public void update(long id, String target) {
        doLazyLoad();
        
        ContentValues values = new ContentValues();
        values.put("folded_item_name", target);

        int count = getDB().update("generic_section_meta", values, 
                "section_id= ?", 
                new String[] {String.valueOf(id) });

        if (count <= 0) {           
            insert(new GenericSectionMeta(id, target));
        }       
	}
}

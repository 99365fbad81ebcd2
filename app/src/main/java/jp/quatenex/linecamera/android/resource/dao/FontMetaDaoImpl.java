/*
 * Stores per-font metadata in the font_meta table: when a font's "new" mark was last read, and
 * whether the font is locked. The write methods try an insert first and, when it returns -1,
 * update the existing row matched by font_id. Only the column being changed is updated, so a write
 * to the date leaves the lock flag alone, and the reverse. Every public method calls doLazyLoad
 * before touching getDB(); the private insert relies on its callers having done so.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.resource.model.font.FontMeta;

public class FontMetaDaoImpl extends BaseDao implements FontMetaDao {

	public FontMetaDaoImpl(DBLazyLoadable dbLazyLoadable) {
        super(dbLazyLoadable);
    }
	
	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete("font_meta", null, null);
	}

	/**
	 * Reads every row in _id order into a map keyed by font_id, so if two rows share a font_id the
	 * later row overwrites the earlier one. On any exception the error is logged and the rows read
	 * so far are returned; the result is never null.
	 */
	@Override
	public Map<Long, FontMeta> getMap() {
		doLazyLoad();
		HandyProfiler profiler = new HandyProfiler(LOG);
		Cursor c = null;
		Map<Long, FontMeta> ret = new HashMap<Long, FontMeta>();

		try {
			
			c = getDB().query("font_meta", null, null, null, null, null, "_id");

			while (c.moveToNext()) {
				FontMeta item  = populateItem(c); 
				ret.put(item.fontId, item);
			}
		} catch (Exception e) {
			LOG.warn(e);

		} finally {
			if (c != null) {
				c.close();
			}
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("FontMetaDaoImpl.getMap");
			}
		}
		return ret;
	}

	/**
	 * locked is true only when the stored value is exactly 1; any other value reads as unlocked.
	 * The date is rebuilt from stored epoch milliseconds, so a stored 0 becomes the epoch.
	 */
	private FontMeta populateItem(Cursor c) {

		FontMeta fontMeta = new FontMeta();
        fontMeta.fontId = c.getLong(c
                .getColumnIndex("font_id"));
        fontMeta.lastReadDateOfNewMark = new Date(c.getLong(c
                .getColumnIndex("last_read_date_newmark")));
        fontMeta.locked = c
                .getInt(c.getColumnIndex("locked")) == 1;
        return fontMeta;
	}

	
	@Override
	public void update(long fontId, Date lastReadDate) {
		doLazyLoad();
	    // Inserting first creates the row for a font seen for the first time; a -1 result makes
	    // the method update only the date on the existing row, leaving locked as it was.
	    long res = insert(new FontMeta(fontId, lastReadDate));
	   
	 	if (res  == -1) {
	        ContentValues values = new ContentValues();
	        values.put("last_read_date_newmark", lastReadDate.getTime());
	        getDB().update("font_meta", values, 
	        		"font_id= ?", new String[] {String.valueOf(fontId)});
	    }

	}  
	
	private long insert(FontMeta item ) {
		
        ContentValues values = new ContentValues();
        values.put("font_id", item.fontId);
        values.put("last_read_date_newmark", item.lastReadDateOfNewMark.getTime());
        values.put("locked", item.locked);

        return insertWithoutWarn("font_meta", null, values);

	}
	
	
	
	@Override
	public void update(List<FontMeta> metas) {
		doLazyLoad();
		HandyProfiler profiler = new HandyProfiler(LOG);
		
		try {
			// All updates run in one transaction, so if any single update throws,
			// setTransactionSuccessful is skipped and endTransaction rolls every update in the
			// batch back.
			getDB().beginTransaction();

			for (FontMeta meta : metas) {
				update(meta.fontId, meta.lastReadDateOfNewMark);
			}
			
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("FontMetaDaoImpl.update bulk" + metas.size());
			}
		}
	}

	@Override
	public void updateLocked(long fontId, boolean locked) {
		doLazyLoad();
	    // A new row needs some date, so epoch 0 is stored. For example, updateLocked(5, true) on
	    // an empty table inserts font 5 with date 0 and locked set. A later updateLocked(5, false)
	    // gets -1 from the insert and only sets locked to 0.
	    long res = insert(new FontMeta(fontId, new Date(0L), locked));

		if (res  == -1) {
	        ContentValues values = new ContentValues();
	        values.put("locked", locked ? 1 : 0);
	        getDB().update("font_meta", values, 
	        		"font_id= ?", new String[] {String.valueOf(fontId)});
	    }
	}

	@Override
	public Map<Long, FontMeta> getUnlockedMap() {
		doLazyLoad();
		HandyProfiler profiler = new HandyProfiler(LOG);

		Map<Long, FontMeta> ret = new HashMap<Long, FontMeta>();
		Cursor c = null;
		
		try {		
			// Only rows whose locked value is exactly 0 match, so a row holding any other value is
			// left out, even though populateItem would read it as unlocked.
			String selectionClause = "locked= ?";
			String[] selectionArgs = new String[] { String.valueOf(0) };
 
            c = getDB().query("font_meta",null,
                    selectionClause, selectionArgs, null, null,
                    "_id");
	
			while (c.moveToNext()) {
				FontMeta item = populateItem(c);
				ret.put(item.fontId, item);
			}
		} catch (Exception e) {
			LOG.warn(e);

		} finally {
			if (c != null) {
				c.close();
			}
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("FontMetaDaoImpl.getUnlockedList");
			}
		}
		return ret;
	}

}

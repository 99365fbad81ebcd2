/*
 * Keeps, for each frame section id, the section's frame list stored as one JSON string in the
 * frame_section_detail table. Gson writes the list in insertOrUpdate and reads it back in
 * populateItem, which both getList and getListWithSectionIdMap use. Writing tries an update and
 * inserts only when no row matched. Reading returns an empty list instead of failing when the JSON
 * is missing or cannot be parsed.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;

public class FrameSectionDetailDaoImpl extends  BaseDao implements SectionDetailDao<Frame> {

	public FrameSectionDetailDaoImpl(DBLazyLoadable dbLazyLoadable) {
        super(dbLazyLoadable);
    }

	@Override
	public void delete(long sectionId) {
		doLazyLoad();
		getDB().delete("frame_section_detail", "section_id= ?",
				new String[] { String.valueOf(sectionId)});
	}
	
	@Override
	public void insertOrUpdate(long sectionId, List<Frame> list) {
		doLazyLoad();
		ContentValues values = new ContentValues();
		values.put("section_id", sectionId);
		// Only fields marked with Gson's @Expose annotation are written into the JSON; the reader
		// uses a plain Gson, so fields left out here come back with their default values.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.create();
		String json = gson.toJson(list);

		values.put("json", json);
		int count = getDB().update("frame_section_detail",
				values, "section_id= ?",
				new String[] { String.valueOf(sectionId) });
		// A count of 0 means no row exists for this section yet, so a new row is inserted with the
		// same values.
		if (count <= 0) {
			getDB().insert("frame_section_detail", null, values);
		}
	}
	
	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete("frame_section_detail", null, null);
	}
	
	@Override
	public Map<Long, List<Frame>> getListWithSectionIdMap() {
		doLazyLoad();
		HandyProfiler profiler = new HandyProfiler(LOG);
		Map<Long , List<Frame>> map = new HashMap<Long , List<Frame>>();

		Cursor c = null;
		try {
			
			// Rows are read in _id order, so if a section id occurs twice, the later row's list
			// replaces the earlier one in the map.
			c = getDB().query("frame_section_detail", null, null, null, null, null, "_id");
			while (c.moveToNext()) {

				Pair<Long , List<Frame>> pair= populateItem(c);
				map.put(pair.first, pair.second);
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (c != null) {
				c.close();
			}
			profiler.tockWithDebug("FrameSectionDetailDaoImpl.getListWithSectionIdMap");
		}
		return map;

	}
	
	private Pair<Long, List<Frame>> populateItem(Cursor c) {
		long sectionId = c.getLong(c.getColumnIndex("section_id"));
		// The fallback is the shared immutable empty list, so callers must not add to a list from
		// a row with null or unreadable JSON.
		List<Frame> frames = Collections.emptyList();

		String jsonString = c.getString(c
				.getColumnIndex("json"));

		if (jsonString != null) {
			try {
				Gson gson = new Gson();
				Type listType = new TypeToken<List<Frame>>() {}.getType();
				// The TypeToken carries the List<Frame> element type, so Gson builds Frame objects
				// rather than generic maps. A parse error is logged and leaves the empty list in
				// place.
				frames 	  = gson.fromJson(jsonString, listType);

			} catch (Exception e) {
				LOG.warn(e);
			}
		}
		return new Pair<Long, List<Frame>>(sectionId, frames);

	}
	
    @Override
	public List<Frame> getList(long sectionId) {
		doLazyLoad();

		Cursor c = null;
		List<Frame> list = Collections.emptyList();

		try {			
			c = getDB().query("frame_section_detail", null,
					"section_id= ?",
					new String[] { String.valueOf(sectionId) }, null, null,
					"_id");;

			// With no row for the section, the empty list is returned; the finally block still
			// closes the cursor. If several rows match, only the first by _id is used.
			if (!c.moveToFirst()) {
				return list; // FINALLY
			}
			list = populateItem(c).second;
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

/*
 * Keeps per-user usage histories in one table: the type column separates stamps, frames, brushes,
 * my stamps and colors, and user_hash comes from the static setUserHash. Adding deletes a matching
 * row and inserts it again, so the newest use has the highest _id; reads order by _id descending
 * and stop at the type's max. Color histories store the color as a decimal string in name and use
 * section_id as a slot. This lets fill, outline and Instagram text colors share HistoryType.COLOR
 * without mixing.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.HistoryTable;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteUiType;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper.MyStampParam;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

/**
 * DAO for the history table: stamps, frames, brushes, my stamps and colors that were used, newest
 * first, at most HistoryType.max rows per type. Every row is scoped to the current user hash.
 */
public class HistoryDao extends BaseDao {

	/** section_id values that keep the three text color histories apart under HistoryType.COLOR. */
	private static final long COLOR_FILL = 0;
	/**
	 * Outline text colors are stored in this slot.
	 */
	private static final long COLOR_OUTLINE = 1;
	/**
	 * Instagram colors are stored in this slot.
	 */
	private static final long COLOR_INSTAGRAM = 2;

	/**
	 * Shared by every instance; rows written before setUserHash carry 0, and changing it switches
	 * every later read, write and delete to that hash's rows.
	 */
	private static int userHash = 0;

	public static void setUserHash(int hash) {
		userHash = hash;
	}

	public HistoryDao(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	/**
	 * One used item. Two items are equal when their names are equal, so an item built from a
	 * stamp matches the stored one.
	 */
	public static class HistoryDaoItem {
		public String name;
		public HistoryType historyType;
		public long sectionId;
		public String sectionTitle;
		public String packageName;
		/**
		 * 1 unless the item comes from a stamp or a stored row.
		 */
		public float scale = 1.f;
		/**
		 * True only when the stored column holds 1.
		 */
		public boolean newmarkable;

		public HistoryDaoItem(String name) {
			this.name = name;
		}

		/**
		 * Takes the stamp's raw scale; historyType and sectionTitle stay unset. getStampList
		 * reverses this with setScale, so the id, section, package and scale of a stamp carry
		 * over.
		 */
		public HistoryDaoItem(Stamp stamp) {
			this.name = stamp.id;
			this.sectionId = stamp.sectionId;
			this.packageName = stamp.packageName;
			this.scale = stamp.getRawScale();
		}

		public String getName() {
			return name;
		}

		/**
		 * Keeps the order of the given list.
		 */
		public static ArrayList<String> getNameList(List<HistoryDaoItem> list) {
			ArrayList<String> names = new ArrayList<String>();
			for (HistoryDaoItem item : list) {
				names.add(item.name);
			}
			return names;
		}

		public static List<Stamp> getStampList(List<HistoryDaoItem> list) {
			List<Stamp> stamps = new ArrayList<Stamp>();
			for (HistoryDaoItem item : list) {
				Stamp stamp = new Stamp();
				stamp.id = item.name;
				stamp.sectionId = item.sectionId;
				stamp.packageName = item.packageName;
				stamp.setScale(item.scale);
				stamps.add(stamp);
			}
			return stamps;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof HistoryDaoItem)) {
				return false;
			}
			HistoryDaoItem that = (HistoryDaoItem) o;
			// Two items with null names are equal.
			return name == null ? that.name == null : name.equals(that.name);
		}

		@Override
		public int hashCode() {
			return name == null ? 0 : name.hashCode();
		}

		@Override
		public String toString() {
			return "HistoryDaoItem " + historyType + ", " + name;
		}
	}

	/**
	 * Moves the item to the top of its history. When the type then holds more than its maximum,
	 * the oldest row is dropped and its name returned; otherwise null.
	 */
	public String addHistory(MyStampParam param) {
		doLazyLoad();
		// Deletes the same name in the same section first, so the new row takes the highest _id
		// and is read first. A row with the same name under another section id stays.
		remove(param.historyType, param.itemName, param.sectionId);

		ContentValues values = new ContentValues();
		values.put(HistoryTable.COLUMNS.TYPE, param.historyType.name());
		values.put(HistoryTable.COLUMNS.NAME, param.itemName);
		values.put(HistoryTable.COLUMNS.USER_HASH, userHash);
		values.put(HistoryTable.COLUMNS.SCALE, param.scale);
		values.put(HistoryTable.COLUMNS.NEWMARKABLE, param.newmarkable);
		values.put(HistoryTable.COLUMNS.SECTION_ID, param.sectionId);
		values.put(HistoryTable.COLUMNS.SECTION_TITLE, param.sectionTitle);
		values.put(HistoryTable.COLUMNS.PACKAGE_NAME, param.packageName);
		getDB().insert(HistoryTable.TABLE_NAME, null, values);

		// Counts every row of the type for the user, across sections. Example: max 30 and 31 rows;
		// the oldest is deleted and its name returned.
		return deleteOldest(param.historyType, param.historyType.max);
	}

	public void removeHistory(MyStampParam param) {
		doLazyLoad();
		// Unlike the remove done by addHistory, section_id is not matched, so the name goes from
		// every section of the type.
		String where = "type=? AND name=? AND user_hash=?";
		getDB().delete(HistoryTable.TABLE_NAME, where,
				new String[] { param.historyType.name(), param.itemName, String.valueOf(userHash) });
	}

	/**
	 * Removes every row of the type; a section id other than 0 narrows it to that section.
	 */
	public void removeAllHistory(MyStampParam param) {
		doLazyLoad();
		// Example: section 7 clears only the type's rows stored with section_id 7.
		if (param.sectionId != 0) {
			getDB().delete(HistoryTable.TABLE_NAME, "type=? AND section_id=? AND user_hash=?",
					new String[] { param.historyType.name(), String.valueOf(param.sectionId), String.valueOf(userHash) });
		} else {
			getDB().delete(HistoryTable.TABLE_NAME, "type=? AND user_hash=?",
					new String[] { param.historyType.name(), String.valueOf(userHash) });
		}
	}

	public List<HistoryDaoItem> getList(HistoryType type) {
		doLazyLoad();
		// Capped at type.max rows, newest first.
		return query("type=? AND user_hash=?", new String[] { type.name(), String.valueOf(userHash) }, type.max);
	}

	/**
	 * A section id of 0 reads the whole type.
	 */
	public List<HistoryDaoItem> getList(HistoryType type, long sectionId) {
		if (sectionId == 0) {
			return getList(type);
		}
		doLazyLoad();
		return query("type=? AND section_id=? AND user_hash=?",
				new String[] { type.name(), String.valueOf(sectionId), String.valueOf(userHash) }, type.max);
	}

	public List<HistoryDaoItem> getMyStampList(HistoryType type) {
		return getList(type);
	}

	public List<HistoryDaoItem> getMyStampBrushList() {
		return getList(HistoryType.MYSTAMP_BRUSH);
	}

	/**
	 * Every my-stamp history that the shop shows with new marks: photo, free hand and the photos
	 * of linked apps.
	 */
	public List<HistoryDaoItem> getMyStampLists() {
		// Each type is read newest first and capped on its own, then joined in this order, so the
		// whole list is not sorted by recency.
		List<HistoryDaoItem> list = new ArrayList<HistoryDaoItem>();
		list.addAll(getList(HistoryType.MYSTAMP_PHOTO));
		list.addAll(getList(HistoryType.MYSTAMP_BRUSH));
		list.addAll(getList(HistoryType.MYSTAMP_PHOTO_AUTH_ON));
		list.addAll(getList(HistoryType.MYSTAMP_PHOTO_AUTH_OFF));
		return list;
	}

	public ArrayList<HistoryDaoItem> getBrushList() {
		return new ArrayList<HistoryDaoItem>(getList(HistoryType.BRUSH));
	}

	/**
	 * Clears the new mark of the type's items; for photos of a linked app only those of its
	 * section (genericId).
	 */
	public void update(HistoryType type, long genericId) {
		doLazyLoad();
		ContentValues values = new ContentValues();
		// Writes 0; populateItem reads only 1 as new.
		values.put(HistoryTable.COLUMNS.NEWMARKABLE, 0);
		// Only MYSTAMP_PHOTO_AUTH_ON narrows to one section; for any other type genericId is not
		// used.
		if (HistoryType.MYSTAMP_PHOTO_AUTH_ON.equals(type)) {
			getDB().update(HistoryTable.TABLE_NAME, values, "type=? AND section_id=? AND user_hash=?",
					new String[] { type.name(), String.valueOf(genericId), String.valueOf(userHash) });
		} else {
			getDB().update(HistoryTable.TABLE_NAME, values, "type=? AND user_hash=?",
					new String[] { type.name(), String.valueOf(userHash) });
		}
	}

	public void addColor(boolean outline, int color) {
		// Outline goes to slot 1 and fill to slot 0.
		addColor(HistoryType.COLOR, outline ? COLOR_OUTLINE : COLOR_FILL, color);
	}

	public List<Integer> getColorList(boolean outline) {
		return getColorList(HistoryType.COLOR, outline ? COLOR_OUTLINE : COLOR_FILL);
	}

	public void addInstagram(int color) {
		addColor(HistoryType.COLOR, COLOR_INSTAGRAM, color);
	}

	public List<Integer> getInstagramColorList() {
		return getColorList(HistoryType.COLOR, COLOR_INSTAGRAM);
	}

	public void addCollageColor(ColorPaletteUiType uiType, int color) {
		// Collage colors use the palette's own history type with slot 0, so they stay apart from
		// text fill colors under COLOR.
		addColor(uiType.getHistoryType(), COLOR_FILL, color);
	}

	public ArrayList<Integer> getCollageColorList(ColorPaletteUiType uiType) {
		return getColorList(uiType.getHistoryType(), COLOR_FILL);
	}

	/**
	 * Removes every history row of the current user.
	 */
	public void delete() {
		doLazyLoad();
		// Only rows with the current hash are removed; rows of other users stay.
		getDB().delete(HistoryTable.TABLE_NAME, "user_hash=?", new String[] { String.valueOf(userHash) });
	}

	private void addColor(HistoryType type, long slot, int color) {
		doLazyLoad();
		// The int is stored as its decimal string, negative values included, for example "-1".
		String name = String.valueOf(color);
		remove(type, name, slot);
		ContentValues values = new ContentValues();
		values.put(HistoryTable.COLUMNS.TYPE, type.name());
		values.put(HistoryTable.COLUMNS.NAME, name);
		values.put(HistoryTable.COLUMNS.USER_HASH, userHash);
		values.put(HistoryTable.COLUMNS.SECTION_ID, slot);
		getDB().insert(HistoryTable.TABLE_NAME, null, values);

		Cursor c = getDB().query(HistoryTable.TABLE_NAME, null, "type=? AND section_id=? AND user_hash=?",
				new String[] { type.name(), String.valueOf(slot), String.valueOf(userHash) }, null, null, "_id asc");
		try {
			// Trims per slot, and may remove more than one row. Example: max 10 and 12 rows;
			// excess is 2 and the loop deletes the two oldest from the ascending cursor.
			int excess = c.getCount() - type.max;
			while (excess-- > 0 && c.moveToNext()) {
				getDB().delete(HistoryTable.TABLE_NAME, "_id=?",
						new String[] { String.valueOf(c.getLong(c.getColumnIndex(HistoryTable.COLUMNS._ID))) });
			}
		} finally {
			c.close();
		}
	}

	private ArrayList<Integer> getColorList(HistoryType type, long slot) {
		doLazyLoad();
		ArrayList<Integer> colors = new ArrayList<Integer>();
		for (HistoryDaoItem item : query("type=? AND section_id=? AND user_hash=?",
				new String[] { type.name(), String.valueOf(slot), String.valueOf(userHash) }, type.max)) {
			try {
				// A name that does not parse as an int is logged and skipped.
				colors.add(Integer.valueOf(item.name));
			} catch (NumberFormatException e) {
				LOG.warn(e);
			}
		}
		return colors;
	}

	private void remove(HistoryType type, String name, long sectionId) {
		// Matches section_id as well, so the same name stays under other sections or color slots.
		getDB().delete(HistoryTable.TABLE_NAME, "type=? AND name=? AND section_id=? AND user_hash=?",
				new String[] { type.name(), name, String.valueOf(sectionId), String.valueOf(userHash) });
	}

	/**
	 * Drops the oldest row of the type when it holds more than max rows, and returns its name.
	 */
	private String deleteOldest(HistoryType type, int max) {
		String ret = null;
		Cursor c = getDB().query(HistoryTable.TABLE_NAME, null, "type=? AND user_hash=?",
				new String[] { type.name(), String.valueOf(userHash) }, null, null, "_id asc");
		try {
			// At most one row is removed per call.
			if (c.getCount() > max && c.moveToFirst()) {
				ret = c.getString(c.getColumnIndex(HistoryTable.COLUMNS.NAME));
				getDB().delete(HistoryTable.TABLE_NAME, "_id=?",
						new String[] { String.valueOf(c.getLong(c.getColumnIndex(HistoryTable.COLUMNS._ID))) });
			}
		} finally {
			c.close();
		}
		return ret;
	}

	private List<HistoryDaoItem> query(String where, String[] args, int max) {
		List<HistoryDaoItem> list = new ArrayList<HistoryDaoItem>();
		Cursor c = null;
		try {
			// A max of 0 or less passes no limit and reads every matching row.
			c = getDB().query(HistoryTable.TABLE_NAME, null, where, args, null, null, "_id desc",
					max > 0 ? String.valueOf(max) : null);
			while (c.moveToNext()) {
				list.add(populateItem(c));
			}
		} catch (Exception e) {
			// Any error is logged and the rows read before it are returned; a row whose type
			// string is not a HistoryType ends the list there.
			LOG.warn(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	private HistoryDaoItem populateItem(Cursor c) {
		HistoryDaoItem item = new HistoryDaoItem(c.getString(c.getColumnIndex(HistoryTable.COLUMNS.NAME)));
		// valueOf throws for a stored type name that the enum does not define.
		item.historyType = HistoryType.valueOf(c.getString(c.getColumnIndex(HistoryTable.COLUMNS.TYPE)));
		item.sectionId = c.getLong(c.getColumnIndex(HistoryTable.COLUMNS.SECTION_ID));
		item.sectionTitle = c.getString(c.getColumnIndex(HistoryTable.COLUMNS.SECTION_TITLE));
		item.packageName = c.getString(c.getColumnIndex(HistoryTable.COLUMNS.PACKAGE_NAME));
		item.scale = c.getFloat(c.getColumnIndex(HistoryTable.COLUMNS.SCALE));
		item.newmarkable = c.getInt(c.getColumnIndex(HistoryTable.COLUMNS.NEWMARKABLE)) == 1;
		return item;
	}
}

/*
 * Keeps a per-user list of recently used fonts. Adding deletes the same font first and inserts it
 * again, so the newest use has the highest _id. It then drops the oldest row once the user has
 * more than maxHistory. Fonts are stored as type and format ints plus id and name, and rebuilt
 * from those columns.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.FontHistoryTable;
import jp.quatenex.linecamera.android.resource.model.font.FontFormat;
import jp.quatenex.linecamera.android.resource.model.font.FontType;
import jp.quatenex.linecamera.android.resource.model.font.GenericFont;

/**
 * Fonts used lately, newest first, scoped to the user hash like the text history.
 */
public class FontHistoryDaoImpl extends BaseDao implements FontHistoryDao {
	public static final int DEFAULT_MAX_HISTORY = 20;
	/**
	 * Public and static, so a change applies to every instance; it is checked only when a font is
	 * added.
	 */
	public static int maxHistory = DEFAULT_MAX_HISTORY;

	/**
	 * Separate from HistoryDao's hash; rows written before setUserHash carry 0, and changing it
	 * switches every later read and delete.
	 */
	private static int userHash = 0;

	public static void setUserHash(int hash) {
		userHash = hash;
	}

	public FontHistoryDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public GenericFont addAndDeleteIfMaxExceeded(GenericFont font) {
		doLazyLoad();
		// Removing the same type and id first moves a reused font to the top instead of keeping
		// two rows.
		delete(font);

		ContentValues values = new ContentValues();
		values.put(FontHistoryTable.COLUMNS.FONT_TYPE, font.fontType.getValue());
		values.put(FontHistoryTable.COLUMNS.FONT_FORMAT, font.fontFormat.getValue());
		values.put(FontHistoryTable.COLUMNS.FONT_ID, font.fontId);
		values.put(FontHistoryTable.COLUMNS.FONT_NAME, font.fontName);
		values.put(FontHistoryTable.COLUMNS.USER_HASH, userHash);
		getDB().insert(FontHistoryTable.TABLE_NAME, null, values);

		GenericFont ret = null;
		Cursor c = getDB().query(FontHistoryTable.TABLE_NAME, null, "user_hash=?",
				new String[] { Integer.toString(userHash) }, null, null, "_id asc");
		try {
			// Only one row is removed per call. Example: maxHistory 20 and 21 rows for the user;
			// the lowest _id is deleted and returned.
			if (c.getCount() > maxHistory && c.moveToFirst()) {
				ret = populateItem(c);
				getDB().delete(FontHistoryTable.TABLE_NAME, "_id=?",
						new String[] { String.valueOf(c.getLong(c.getColumnIndex(FontHistoryTable.COLUMNS._ID))) });
			}
		} finally {
			c.close();
		}
		return ret;
	}

	@Override
	public List<GenericFont> getList() {
		doLazyLoad();
		List<GenericFont> list = new ArrayList<GenericFont>();
		Cursor c = null;
		try {
			c = getDB().query(FontHistoryTable.TABLE_NAME, null, "user_hash=?",
					new String[] { Integer.toString(userHash) }, null, null, "_id desc");
			while (c.moveToNext()) {
				list.add(populateItem(c));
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
	public void delete(GenericFont font) {
		doLazyLoad();
		// The name is not part of the match; type, id and user identify a font.
		getDB().delete(FontHistoryTable.TABLE_NAME, "font_type=? AND font_id=? AND user_hash=?",
				new String[] { Integer.toString(font.fontType.getValue()), font.fontId, Integer.toString(userHash) });
	}

	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete(FontHistoryTable.TABLE_NAME, "user_hash=?", new String[] { Integer.toString(userHash) });
	}

	private GenericFont populateItem(Cursor c) {
		// Type and format are rebuilt from their stored int values.
		return new GenericFont(
				FontType.getFontTypeFromValue(c.getInt(c.getColumnIndex(FontHistoryTable.COLUMNS.FONT_TYPE))),
				FontFormat.getFontFormatFromValue(c.getInt(c.getColumnIndex(FontHistoryTable.COLUMNS.FONT_FORMAT))),
				c.getString(c.getColumnIndex(FontHistoryTable.COLUMNS.FONT_ID)),
				c.getString(c.getColumnIndex(FontHistoryTable.COLUMNS.FONT_NAME)));
	}
}

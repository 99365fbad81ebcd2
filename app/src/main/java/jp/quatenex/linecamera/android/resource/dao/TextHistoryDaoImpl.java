/*
 * Keeps a per-user history of entered text with its font settings in "text_history". Every query
 * and delete is filtered by the static userHash, so all instances share one current user. Adding
 * an entry deletes any entry with the same name, inserts the new one and then trims the oldest if
 * the count goes past maxHistory. Lists come back newest first, ordered by _id descending.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.resource.model.font.FontFormat;
import jp.quatenex.linecamera.android.resource.model.font.FontType;
import jp.quatenex.linecamera.android.resource.model.font.TextHistory;

public class TextHistoryDaoImpl extends BaseDao implements TextHistoryDao {
	public static final int DEFAULT_MAX_HISTORY = 100;
	/**
	 * Static and mutable, so changing it affects every instance. Trimming happens only when the
	 * count is strictly greater, so the history can hold exactly maxHistory rows.
	 */
	public static int maxHistory = DEFAULT_MAX_HISTORY;
	/**
	 * Starts at 0 until setUserHash is called, so rows written before that carry a user_hash of 0
	 * and are visible only while the hash is 0.
	 */
	private static int userHash = 0;
	
	/**
	 * userHashを設定します
	 * @param hash
	 */
	public static void setUserHash(int hash){
		userHash = hash;
	}

	public TextHistoryDaoImpl(DBLazyLoadable lazyDB) {
		super(lazyDB);
	}

	/**
	 * Returns the name of the entry removed by trimming, or null when nothing was trimmed.
	 * Removing the same name first means re-entering existing text moves it to the newest _id
	 * instead of duplicating it.
	 */
	@Override
	public String addAndDeleteIfMaxExceeded(TextHistory history) {
		this.doLazyLoad();
		
		//delete same text before add.
		this.delete(history.name);

    	ContentValues values = new ContentValues();
    	values.put("name", history.name);
    	values.put("user_hash", userHash);
    	values.put("content", history.getContent());
    	values.put("font_name", history.fontId);
    	values.put("font_type", history.fontType.getValue());
    	values.put("font_format", history.fontFormat.getValue());
    	values.put("font_size", history.fontSize);
    	values.put("scale", history.scale);
    	this.getDB().insert("text_history", null, values);
    	
		String ret = null;
		
		String whereClause = "user_hash=?";
		
		String[] whereArgs = {Integer.toString(userHash)};
		
    	// Ascending _id puts the oldest entry of this user first, which is the one the trim
    	// removes.
    	Cursor cursor = this.getDB().query("text_history", 
				null, //columns
				whereClause, 
				whereArgs,
				null,
				null,
				"_id asc");  
    	try {
    		// Example: with maxHistory 100 and 101 rows after the insert, the first row (the
    		// oldest) is read and deleted by name. Only one row is removed per call.
    		if (cursor.getCount() > maxHistory) {
    			cursor.moveToNext();
    			ret = cursor.getString(cursor.getColumnIndex("name"));
    			delete(ret);
    		}
    	} finally {
    		cursor.close();
    	}
    	
		return ret;
	}

	@Override
	public List<TextHistory> getList() {
		doLazyLoad();

		ArrayList<TextHistory> list = new ArrayList<TextHistory>();
		
		String whereClause = "user_hash=?";

		String[] whereArgs = {Integer.toString(userHash)};

		// The cast holds because the private helper adds to the list it is given and returns that
		// same ArrayList.
		list = (ArrayList<TextHistory>) getList(list, whereClause, whereArgs);
		
		return list;
	}

	/**
	 * Reads back every stored column except user_hash. The font type and format ints are turned
	 * back into their enums through the fromValue lookups.
	 */
	TextHistory populateItem(Cursor cursor) {
		TextHistory item = new TextHistory();
		item.name = cursor.getString(cursor.getColumnIndex("name"));
		item.setContent(cursor.getString(cursor.getColumnIndex("content")));
		item.fontId = cursor.getString(cursor.getColumnIndex("font_name"));
		item.scale = cursor.getFloat(cursor.getColumnIndex("scale"));
		item.fontType = FontType.getFontTypeFromValue(cursor.getInt(cursor.getColumnIndex("font_type")));
		item.fontFormat = FontFormat.getFontFormatFromValue(cursor.getInt(cursor.getColumnIndex("font_format")));
		item.fontSize = cursor.getFloat(cursor.getColumnIndex("font_size"));
        
		return item;
	}

	@Override
	public void delete(String name) {
		doLazyLoad();

		// Matching on both name and user hash leaves other users' entries with the same text
		// untouched.
		String whereClause = "name=? AND user_hash=?";
		String[] whereArgs = {name,Integer.toString(userHash)};
		this.getDB().delete("text_history", whereClause, whereArgs);
	}
	
	/**
	 * 現在のuserHashのHistoryをすべて削除
	 */
	@Override
	public void delete(){
		doLazyLoad();

		String whereClause = "user_hash=?";
		String[] whereArgs = {Integer.toString(userHash)};
		this.getDB().delete("text_history", whereClause, whereArgs);
	}

	@Override
	public List<TextHistory> getList(FontType fontType, String fontId) {
		doLazyLoad();

		ArrayList<TextHistory> list = new ArrayList<TextHistory>();

		String whereClause = "font_name=? AND "
				+ "font_type=? AND " 
				+ "user_hash=?";

		// The font type is matched by its int value passed as a string argument, the same value
		// that addAndDeleteIfMaxExceeded stores.
		String[] whereArgs = {fontId, Integer.toString(fontType.getValue()), Integer.toString(userHash)};

		list = (ArrayList<TextHistory>) getList(list, whereClause, whereArgs);

		return list;
	}

	/**
	 * Shared query path for both public getList methods. Results are ordered newest first.
	 * Exceptions are logged and the list filled so far is returned, never null.
	 */
	private List<TextHistory> getList(List<TextHistory> list, String whereClause, String[] whereArgs) {
		HandyProfiler profiler = new HandyProfiler(LOG);
		Cursor cursor = null;
		try {
			cursor = getDB().query("text_history", null, whereClause, whereArgs, null, null, "_id desc");
			while (cursor.moveToNext()) {
				list.add(populateItem(cursor));
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("TextHistoryDaoImpl.getList");
			}
		}
		return list;
	}
}

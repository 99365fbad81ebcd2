/*
 * Stores and reads sticker status rows in the "sticker" table. A write first tries an insert and,
 * if that returns -1, updates the row with the same sticker_id. A read rebuilds StickerStatus
 * objects column by column. A delete empties the table. Each public method calls doLazyLoad before
 * it uses getDB.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.shooting.controller.StickerStatus;

public class StickerDao extends BaseDao {

	public StickerDao(DBLazyLoadable target) {
		super(target);
	}

	/**
	 * Insert-then-update: when the insert reports failure with -1, the same values go through an
	 * update matched on sticker_id, so one call covers both new and existing stickers.
	 */
	public void update(StickerStatus status) {
		doLazyLoad();
		long id = insert(status);
		if (id == -1) {
			getDB().update("sticker", build(status), "sticker_id= ?", new String[] {String.valueOf(status.stickerId)});
		}
	}

	private ContentValues build(StickerStatus status) {
		ContentValues values = new ContentValues();
		values.put("sticker_id", status.stickerId);
		values.put("status", status.getReadyStatus().value);
		values.put("modified_date", status.modifedDate);
		// The boolean is stored as 1 or 0, and getList reads it back as true for any non-zero
		// value.
		values.put("read", status.readFlag ? 1 : 0);
		values.put("downloaded_date", status.downloadedDate);
		return values;
	}

	private long insert(StickerStatus status) {
		return insertWithoutWarn("sticker", null, build(status));
	}

	/**
	 * Returns every row with no filter or ordering. If the query or a read throws, the exception
	 * is logged and the rows read so far are returned, so callers may get a partial or empty list
	 * but never null.
	 */
	public List<StickerStatus> getList() {
		doLazyLoad();

		HandyProfiler profiler = new HandyProfiler(LOG);
		List<StickerStatus> list = new ArrayList<StickerStatus>();
		Cursor cursor = null;
		try {
			cursor = getDB().query("sticker", null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				StickerStatus status = new StickerStatus();
				status.stickerId = cursor.getLong(cursor.getColumnIndex("sticker_id"));
				status.setReadyStatusOnly(StickerStatus.ReadyStatus.fromDbValue(cursor.getInt(cursor.getColumnIndex("status"))));
				status.modifedDate = cursor.getLong(cursor.getColumnIndex("modified_date"));
				status.readFlag = cursor.getInt(cursor.getColumnIndex("read")) == 0 ? false : true;
				status.downloadedDate = cursor.getLong(cursor.getColumnIndex("downloaded_date"));

				list.add(status);
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("getList");
			}
		}

		return list;
	}

	public void delete() {
		doLazyLoad();

		// Null where clause and null args delete all rows in the table.
		getDB().delete("sticker", null, null);
	}

}

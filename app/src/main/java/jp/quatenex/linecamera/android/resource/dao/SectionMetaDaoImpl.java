/*
 * Reads and writes per-section display and download state in the section meta table that the
 * resource type picks. Each update method builds a ContentValues holding only the columns it
 * changes and passes it to updateOrInsert, so an update leaves the other columns alone. Reads go
 * through populateItem, which turns a row into a SectionMeta. Read errors are logged, and callers
 * get null or a partial map rather than an exception.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.BaseSectionMetaTable.COLUMNS;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.model.DownloadStatus;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;

/**
 * DAO for the section meta table of one resource type (stamp or frame). Each update touches the
 * section's row, or inserts it when the section has none yet.
 */
public class SectionMetaDaoImpl extends BaseDao implements SectionMetaDao {

	private final ResourceType resourceType;

	public SectionMetaDaoImpl(DBLazyLoadable dbLazyLoadable, ResourceType resourceType) {
		super(dbLazyLoadable);
		this.resourceType = resourceType;
	}

	private String table() {
		return resourceType.secionMetaTableName;
	}

	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete(table(), null, null);
	}

	@Override
	public void update(long sectionId, boolean folded) {
		ContentValues values = new ContentValues();
		// Booleans are stored as 1 and 0; populateItem reads only exactly 1 as true.
		values.put(COLUMNS.FOLDED, folded ? 1 : 0);
		updateOrInsert(sectionId, values);
	}

	@Override
	public void update(long sectionId, String foldedItemName) {
		ContentValues values = new ContentValues();
		values.put(COLUMNS.FOLDED_ITEM_NAME, foldedItemName);
		updateOrInsert(sectionId, values);
	}

	@Override
	public void update(long sectionId, Date lastReadDate) {
		ContentValues values = new ContentValues();
		// A null date is stored as 0, which populateItem reads back as the epoch, not as null.
		values.put(COLUMNS.LAST_READ_DATE_NEWMARK, lastReadDate == null ? 0L : lastReadDate.getTime());
		updateOrInsert(sectionId, values);
	}

	@Override
	public void updateSectionIndex(List<SectionMeta> metaList) {
		doLazyLoad();
		getDB().beginTransaction();
		try {
			// Each position doubles as the new index: for sections [7, 3], section 7 gets 0 and
			// section 3 gets 1, both in the objects and in their rows. The updateOrInsert calls
			// run inside this one transaction, so a throw leaves every stored index as it was.
			for (int i = 0; i < metaList.size(); i++) {
				SectionMeta meta = metaList.get(i);
				meta.sectionIndex = i;
				ContentValues values = new ContentValues();
				values.put(COLUMNS.SECTION_INDEX, i);
				updateOrInsert(meta.sectionId, values);
			}
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
		}
	}

	@Override
	public void updateDownloadStatus(SectionMeta meta) {
		ContentValues values = new ContentValues();
		values.put(COLUMNS.DOWNLOAD_STATUS, meta.getDownloadStatus().getValue());
		// A null download date is stored as 0 and populateItem reads 0 back as null, so null
		// survives the round trip.
		values.put(COLUMNS.DOWNLOADED_DATE, meta.downloadedDate == null ? 0L : meta.downloadedDate.getTime());
		values.put(COLUMNS.AVAILABLE_DAYS, meta.availableDays);
		values.put(COLUMNS.LOCKED, meta.locked ? 1 : 0);
		values.put(COLUMNS.SERIAL_VALIDATED, meta.mustItemValidated ? 1 : 0);
		updateOrInsert(meta.sectionId, values);
	}

	@Override
	public SectionMeta get(long sectionId) {
		doLazyLoad();
		Cursor c = null;
		try {
			c = getDB().query(table(), null, COLUMNS.SECTION_ID + "= ?",
					new String[] { String.valueOf(sectionId) }, null, null, "_id");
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

	@Override
	public Map<Long, SectionMeta> getMap() {
		doLazyLoad();
		Map<Long, SectionMeta> ret = new HashMap<Long, SectionMeta>();
		Cursor c = null;
		try {
			c = getDB().query(table(), null, null, null, null, null, "_id");
			while (c.moveToNext()) {
				SectionMeta meta = populateItem(c);
				// A later row with the same section id replaces an earlier one in the map.
				ret.put(meta.sectionId, meta);
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}

	private void updateOrInsert(long sectionId, ContentValues values) {
		doLazyLoad();
		// The update tries the existing row first. When it matched none, the section id is added
		// to these same values and a row is inserted, so a new row holds only the written columns
		// and the id. This also changes the caller's ContentValues.
		int count = getDB().update(table(), values, COLUMNS.SECTION_ID + "= ?",
				new String[] { String.valueOf(sectionId) });
		if (count <= 0) {
			values.put(COLUMNS.SECTION_ID, sectionId);
			getDB().insert(table(), null, values);
		}
	}

	private SectionMeta populateItem(Cursor c) {
		SectionMeta meta = new SectionMeta(c.getLong(c.getColumnIndex(COLUMNS.SECTION_ID)));
		meta.sectionIndex = c.getInt(c.getColumnIndex(COLUMNS.SECTION_INDEX));
		meta.folded = c.getInt(c.getColumnIndex(COLUMNS.FOLDED)) == 1;
		meta.foldedItemName = c.getString(c.getColumnIndex(COLUMNS.FOLDED_ITEM_NAME));
		meta.setDownloadStatus(DownloadStatus.getDownloadStatusFromValue(c.getInt(c.getColumnIndex(COLUMNS.DOWNLOAD_STATUS))));
		long downloaded = c.getLong(c.getColumnIndex(COLUMNS.DOWNLOADED_DATE));
		meta.downloadedDate = downloaded == 0L ? null : new Date(downloaded);
		meta.lastReadDateOfNewMark = new Date(c.getLong(c.getColumnIndex(COLUMNS.LAST_READ_DATE_NEWMARK)));
		meta.availableDays = c.getInt(c.getColumnIndex(COLUMNS.AVAILABLE_DAYS));
		meta.locked = c.getInt(c.getColumnIndex(COLUMNS.LOCKED)) == 1;
		meta.mustItemValidated = c.getInt(c.getColumnIndex(COLUMNS.SERIAL_VALIDATED)) == 1;
		return meta;
	}
}

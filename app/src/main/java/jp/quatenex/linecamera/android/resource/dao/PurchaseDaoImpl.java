/*
 * Keeps one purchase state per product id. Writes go through update-then-insert, and reads turn
 * each row into a PurchaseMeta through populateItem. Read errors are logged rather than thrown, so
 * callers get null or a partial map.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.PurchaseTable;
import jp.quatenex.linecamera.android.resource.model.PurchaseMeta;

/**
 * DAO for the purchase table. A stored status that no Status knows reads as NOT_PAID.
 */
public class PurchaseDaoImpl extends BaseDao implements PurchaseDao {

	public PurchaseDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public void insertOrUpdate(PurchaseMeta meta) {
		doLazyLoad();
		ContentValues values = new ContentValues();
		// The status is stored as its number and the date as milliseconds since the epoch;
		// populateItem reads both back the same way.
		values.put(PurchaseTable.COLUMNS.STATUS, meta.status.getValue());
		values.put(PurchaseTable.COLUMNS.DATE, meta.purchaseDate.getTime());
		// Updating first keeps an existing row for the product; only when no row matched is the
		// product id added to the values and a new row inserted.
		int count = getDB().update(PurchaseTable.TABLE_NAME, values, PurchaseTable.COLUMNS.PRODUCT_ID + "= ?",
				new String[] { meta.productId });
		if (count <= 0) {
			values.put(PurchaseTable.COLUMNS.PRODUCT_ID, meta.productId);
			getDB().insert(PurchaseTable.TABLE_NAME, null, values);
		}
	}

	@Override
	public PurchaseMeta get(String productId) {
		doLazyLoad();
		Cursor c = null;
		try {
			c = getDB().query(PurchaseTable.TABLE_NAME, null, PurchaseTable.COLUMNS.PRODUCT_ID + "= ?",
					new String[] { productId }, null, null, null);
			// Only the first matching row is read.
			if (c.moveToFirst()) {
				return populateItem(c);
			}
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
	public Map<String, PurchaseMeta> getMap() {
		doLazyLoad();
		Map<String, PurchaseMeta> ret = new HashMap<String, PurchaseMeta>();
		Cursor c = null;
		try {
			c = getDB().query(PurchaseTable.TABLE_NAME, null, null, null, null, null, "_id");
			while (c.moveToNext()) {
				PurchaseMeta meta = populateItem(c);
				// Rows come in _id order, so if two rows share a product id, the later one wins
				// the map entry.
				ret.put(meta.productId, meta);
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

	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete(PurchaseTable.TABLE_NAME, null, null);
	}

	private PurchaseMeta populateItem(Cursor c) {
		PurchaseTable.Status status = PurchaseTable.Status.forValue(c.getInt(c.getColumnIndex(PurchaseTable.COLUMNS.STATUS)));
		if (status == null) {
			status = PurchaseTable.Status.NOT_PAID;
		}
		return new PurchaseMeta(c.getString(c.getColumnIndex(PurchaseTable.COLUMNS.PRODUCT_ID)), status,
				c.getLong(c.getColumnIndex(PurchaseTable.COLUMNS.DATE)));
	}
}

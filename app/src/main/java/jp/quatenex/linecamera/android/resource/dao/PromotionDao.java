/*
 * Records promotion outcomes as rows of two tables: completed event ids, and product ids given for
 * free. Each insert first calls doLazyLoad, then writes the id with the current wall-clock time in
 * milliseconds as its date.
 */
package jp.quatenex.linecamera.android.resource.dao;

import android.content.ContentValues;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.PromotionCompletedTable;
import jp.quatenex.linecamera.android.common.db.table.PromotionProductTable;

/**
 * DAO for promotion events the user completed and products a promotion gave for free.
 */
public class PromotionDao extends BaseDao {

	public PromotionDao(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	/**
	 * Adds a row on each call; this method does not look for an existing row for the same event.
	 */
	public void insertCompleted(long eventId) {
		doLazyLoad();
		ContentValues values = new ContentValues();
		values.put(PromotionCompletedTable.COLUMNS.EVENT_ID, eventId);
		values.put(PromotionCompletedTable.COLUMNS.DATE, System.currentTimeMillis());
		getDB().insert(PromotionCompletedTable.TABLE_NAME, null, values);
	}

	public void insertFreeProduct(String productId) {
		doLazyLoad();
		ContentValues values = new ContentValues();
		values.put(PromotionProductTable.COLUMNS.PRODUCT_ID, productId);
		values.put(PromotionProductTable.COLUMNS.DATE, System.currentTimeMillis());
		getDB().insert(PromotionProductTable.TABLE_NAME, null, values);
	}
}

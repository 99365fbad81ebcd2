package jp.quatenex.linecamera.android.resource.dao;

import java.util.Map;

import jp.quatenex.linecamera.android.resource.model.PurchaseMeta;

public interface PurchaseDao {
	/** Adds or replaces the row of meta.productId. */
	void insertOrUpdate(PurchaseMeta meta);

	/** Null when the product has no row, which reads as not paid. */
	PurchaseMeta get(String productId);

	Map<String, PurchaseMeta> getMap();

	void delete();
}

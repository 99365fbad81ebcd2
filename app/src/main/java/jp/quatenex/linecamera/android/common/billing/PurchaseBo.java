package jp.quatenex.linecamera.android.common.billing;

import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.table.PurchaseTable;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;
import jp.quatenex.linecamera.android.resource.model.PurchaseMeta;

/**
 * Records products that became the user's own (a completed promotion gives the product free).
 */
public class PurchaseBo {
    public static void insertPurchasedProduct(String productId, AbstractSectionDetail sectionDetail) {
        DBContainer.instance().purchaseDao.insertOrUpdate(
                new PurchaseMeta(productId, PurchaseTable.Status.PURCHASED, System.currentTimeMillis()));
    }
}

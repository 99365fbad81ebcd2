/*
 * Checks that a paid stamp section's purchased state follows the purchase table row for its
 * product id. paidSection() builds a new section on each call and attaches what purchaseDao.get()
 * returns for stamp_12, so each assertion sees the row as last written. tearDown closes the
 * container.
 */
package jp.quatenex.linecamera.android.common.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linecamera.android.common.db.table.PurchaseTable.Status;
import jp.quatenex.linecamera.android.resource.model.PurchaseMeta;
import jp.quatenex.linecamera.android.resource.model.SaleType;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDaoTest {

	private DBContainer db;

	@Before
	public void setUp() {
		DBContainer.setContext(RuntimeEnvironment.getApplication());
		db = new DBContainer();
	}

	@After
	public void tearDown() {
		db.close();
	}

	private StampSectionSummary paidSection() {
		StampSectionSummary section = new StampSectionSummary();
		section.id = 12;
		section.productId = "stamp_12";
		section.saleType = SaleType.PAID;
		section.setPurchaseMeta(db.purchaseDao.get(section.productId));
		return section;
	}

	@Test
	public void purchasedStateComesFromThePurchaseTable() {
		// With no row yet for stamp_12, the paid section is neither purchased nor purchased and
		// valid.
		assertFalse(paidSection().isPurchased());
		assertFalse(paidSection().isPurchasedAndValid());

		// Each insertOrUpdate on the same product id replaces the status: PURCHASED counts as
		// purchased and valid, ABUSED does not count, and RESTORED counts as purchased again.
		db.purchaseDao.insertOrUpdate(new PurchaseMeta("stamp_12", Status.PURCHASED, 1L));
		assertTrue(paidSection().isPurchased());
		assertTrue(paidSection().isPurchasedAndValid());

		db.purchaseDao.insertOrUpdate(new PurchaseMeta("stamp_12", Status.ABUSED, 2L));
		assertFalse(paidSection().isPurchased());

		db.purchaseDao.insertOrUpdate(new PurchaseMeta("stamp_12", Status.RESTORED, 3L));
		assertTrue(db.purchaseDao.getMap().get("stamp_12").status.isEffectivlyPurchased());
		assertTrue(paidSection().isPurchased());
	}
}

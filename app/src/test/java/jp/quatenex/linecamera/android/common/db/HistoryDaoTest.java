/*
 * Exercises the history DAO through a DBContainer on the test application: stamp history order and
 * limit, per-section history of linked app photos, and separate histories per user hash. setUp
 * saves HistoryType.STAMP.max and tearDown puts it back, because that limit is a shared enum field
 * which the first test lowers to 3 and which would otherwise stay lowered for later tests.
 * tearDown also closes the container opened in setUp.
 */
package jp.quatenex.linecamera.android.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import jp.quatenex.linecamera.android.edit.helper.MyStampHelper.MyStampParam;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao.HistoryDaoItem;

@RunWith(RobolectricTestRunner.class)
public class HistoryDaoTest {

	private DBContainer db;
	private int stampMax;

	@Before
	public void setUp() {
		DBContainer.setContext(RuntimeEnvironment.getApplication());
		db = new DBContainer();
		// Saved here so tearDown can restore the enum's limit whatever a test sets it to.
		stampMax = HistoryType.STAMP.max;
	}

	@After
	public void tearDown() {
		HistoryType.STAMP.max = stampMax;
		db.close();
	}

	@Test
	public void usedStampsAreListedNewestFirstWithinTheLimitAndDeletedOneByOne() {
		// With a limit of 3, adding a, b and c fills the history exactly.
		HistoryType.STAMP.max = 3;
		// addHistory returns null when nothing had to be pushed out.
		assertNull(db.historyDao.addHistory(new MyStampParam.Builder(HistoryType.STAMP, "a").build()));
		db.historyDao.addHistory(new MyStampParam.Builder(HistoryType.STAMP, "b").build());
		db.historyDao.addHistory(new MyStampParam.Builder(HistoryType.STAMP, "c").build());
		// using "a" again moves it to the top instead of adding a second row
		assertNull(db.historyDao.addHistory(new MyStampParam.Builder(HistoryType.STAMP, "a").build()));
		assertEquals(Arrays.asList("a", "c", "b"), HistoryDaoItem.getNameList(db.historyDao.getList(HistoryType.STAMP)));

		// a fourth stamp drops the oldest and reports it
		assertEquals("b", db.historyDao.addHistory(new MyStampParam.Builder(HistoryType.STAMP, "d").build()));
		// After a moved to the top, b was the oldest, so adding d leaves d, a, c.
		assertEquals(Arrays.asList("d", "a", "c"), HistoryDaoItem.getNameList(db.historyDao.getList(HistoryType.STAMP)));

		// Removal goes by type and name and takes out only the a row.
		db.historyDao.removeHistory(new MyStampParam.Builder(HistoryType.STAMP, "a").build());
		assertEquals(Arrays.asList("d", "c"), HistoryDaoItem.getNameList(db.historyDao.getList(HistoryType.STAMP)));
		// other kinds keep their own history
		assertEquals(0, db.historyDao.getBrushList().size());
	}

	@Test
	public void linkedAppPhotosAreDeletedBySection() {
		HistoryType type = HistoryType.MYSTAMP_PHOTO_AUTH_ON;
		// p1 and p3 share section 100001 and p2 is in 100002, so listing 100001 must give p3 then
		// p1, newest first, each with its stored section title.
		db.historyDao.addHistory(new MyStampParam.Builder(type, "p1").setSectionId(100001).setSectionTitle("one").build());
		db.historyDao.addHistory(new MyStampParam.Builder(type, "p2").setSectionId(100002).setSectionTitle("two").build());
		db.historyDao.addHistory(new MyStampParam.Builder(type, "p3").setSectionId(100001).setSectionTitle("one").build());

		List<HistoryDaoItem> first = db.historyDao.getList(type, 100001);
		assertEquals(Arrays.asList("p3", "p1"), HistoryDaoItem.getNameList(first));
		assertEquals("one", first.get(0).sectionTitle);

		// A builder given only a type and a section id removes every row of that section, leaving
		// p2 alone.
		db.historyDao.removeAllHistory(new MyStampParam.Builder(type).setSectionId(100001).build());
		List<HistoryDaoItem> left = db.historyDao.getMyStampList(type);
		assertEquals(Arrays.asList("p2"), HistoryDaoItem.getNameList(left));
		assertEquals(100002, left.get(0).sectionId);
	}

	@Test
	public void historiesAreKeptPerUser() {
		// The user hash is set on the shared DBContainer instance; a row added under one hash must
		// not be listed under another.
		DBContainer.instance().setUserHash("alice");
		db.historyDao.addHistory(new MyStampParam.Builder(HistoryType.FRAME, "f1").build());
		DBContainer.instance().setUserHash("bob");
		assertEquals(0, db.historyDao.getList(HistoryType.FRAME).size());
		// Cleared so later code runs with no user hash set.
		DBContainer.instance().setUserHash(null);
	}
}

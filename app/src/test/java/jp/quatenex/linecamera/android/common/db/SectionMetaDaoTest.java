/*
 * Writes section metadata through the stamp and frame section DAOs of a DBContainer, reads it
 * back, and checks new mark rows and download expiry. Dates are whole days counted from the epoch,
 * built from DAY in milliseconds.
 */
package jp.quatenex.linecamera.android.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.resource.dao.NewMarkDao.NewMarkInfo;
import jp.quatenex.linecamera.android.resource.model.DownloadStatus;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;

@RunWith(RobolectricTestRunner.class)
public class SectionMetaDaoTest {

	/**
	 * One day in milliseconds, computed as a long because of 24L.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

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

	@Test
	public void foldingOrderDownloadStateAndNewMarksAreStoredAndReadBack() {
		// Section 5 is folded with stamp_3 as its folded item; the order list then puts 7 first
		// and 5 second, so 7 gets index 0 and 5 index 1.
		db.stampSectionMetaDao.update(5, true);
		db.stampSectionMetaDao.update(5, "stamp_3");
		db.stampSectionMetaDao.updateSectionIndex(Arrays.asList(new SectionMeta(7), new SectionMeta(5)));

		SectionMeta downloaded = new SectionMeta(5);
		downloaded.setDownloadStatus(DownloadStatus.DOWNLOADED);
		downloaded.downloadedDate = new Date(1000L * DAY);
		downloaded.availableDays = 30;
		// updateDownloadStatus stores the status, download date (day 1000) and 30 available days;
		// the later update with a Date sets the new mark read date (day 2000) and must leave those
		// three as they were.
		db.stampSectionMetaDao.updateDownloadStatus(downloaded);
		db.stampSectionMetaDao.update(5, new Date(2000L * DAY));

		SectionMeta meta = db.stampSectionMetaDao.get(5);
		assertTrue(meta.folded);
		assertEquals("stamp_3", meta.foldedItemName);
		assertEquals(1, meta.sectionIndex);
		assertEquals(DownloadStatus.DOWNLOADED, meta.getDownloadStatus());
		assertEquals(new Date(1000L * DAY), meta.downloadedDate);
		assertEquals(30, meta.availableDays);
		assertEquals(new Date(2000L * DAY), meta.lastReadDateOfNewMark);
		assertEquals(0, db.stampSectionMetaDao.get(7).sectionIndex);
		// stamp and frame sections live in separate tables
		Map<Long, SectionMeta> frames = db.frameSectionMetaDao.getMap();
		assertTrue(frames.isEmpty());

		db.newMarkDao.insert(Arrays.asList(new NewMarkInfo(3, NewMarkType.FILTER), new NewMarkInfo(3, NewMarkType.SKIN)));
		// Deleting the FILTER mark for id 3 must leave the SKIN mark with the same id, so rows are
		// told apart by type as well as id.
		db.newMarkDao.delete(Arrays.asList(new NewMarkInfo(3, NewMarkType.FILTER)));
		assertEquals(Arrays.asList(new NewMarkInfo(3, NewMarkType.SKIN)), db.newMarkDao.getList());
	}

	@Test
	public void aDownloadExpiresAfterItsAvailableDays() {
		SectionMeta meta = new SectionMeta(9);
		meta.setDownloadStatus(DownloadStatus.DOWNLOADED);
		meta.availableDays = 3;
		// Downloaded 4 days ago with 3 available days is past the limit, so the warning must show.
		meta.downloadedDate = new Date(System.currentTimeMillis() - 4 * DAY);
		db.frameSectionMetaDao.updateDownloadStatus(meta);

		SectionMeta read = db.frameSectionMetaDao.get(9);
		assertTrue(read.needToShowExpireWarnning());
		// Moved to 2 days ago, the download is within its 3 days and shows no warning.
		read.downloadedDate = new Date(System.currentTimeMillis() - 2 * DAY);
		assertFalse(read.needToShowExpireWarnning());
		// With 0 available days no warning shows, even for a download dated at the epoch.
		read.availableDays = 0;
		read.downloadedDate = new Date(0L);
		assertFalse(read.needToShowExpireWarnning());
	}
}

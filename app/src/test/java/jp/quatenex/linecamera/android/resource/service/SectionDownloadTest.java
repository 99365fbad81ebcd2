/*
 * Downloads a free stamp section and a free frame section from a local ShopServer through their
 * download services. It checks that the unpacked images sit at the paths EditImageDownloader gives
 * the editor, and that the DBContainer DAOs record the section as downloaded with its item rows.
 * For frames, cancelDownload on the detail BO must then remove the directory, the downloaded flag
 * and the rows. An unknown section must end in FAILED with no unpack or download directory left.
 * Result and await are package-level so FontDownloadTest reuses them for its own download.
 */
package jp.quatenex.linecamera.android.resource.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.edit.util.EditImageDownloader;
import jp.quatenex.linecamera.android.resource.bo.EmptyOnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.FrameSectionDetailBoImpl;
import jp.quatenex.linecamera.android.resource.bo.SectionDetailBo;
import jp.quatenex.linecamera.android.resource.bo.StampSectionDetailBoImpl;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionDetail;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionDetail;
import standin.shop.ShopServer;

/**
 * Free stamp and frame sections download from the stand-in, unpack into the app's files
 * and are recorded as downloaded; cancelling a download leaves nothing behind.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionDownloadTest {

	private ShopServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = ShopServer.start();
		System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, server.getBaseUrl());
		// The application context gives the files and cache directories that the asserts check.
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		System.clearProperty(ServerTypeHelper.STANDIN_PROPERTY);
		server.stop();
	}

	/**
	 * Keeps only the last reported ResultType; progress reports are ignored.
	 */
	static class Result implements DownloadListener {
		ResultType resultType;

		@Override
		public void onResult(long id, ResultType result, Exception exception) {
			resultType = result;
		}

		@Override
		public void onProgress(long id, int progress) {
		}
	}

	/**
	 * Idles the main looper so callbacks posted to it run, then sleeps 20 ms, for up to 1500
	 * rounds (about 30 s of sleep). It returns null if no result came, which makes the caller's
	 * assertEquals fail.
	 */
	static ResultType await(Result result) throws InterruptedException {
		for (int i = 0; i < 1500 && result.resultType == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return result.resultType;
	}

	@Test
	public void freeStampSectionDownloadsAndIsRecorded() throws Exception {
		SectionDetailBo<StampSectionDetail> detailBo = new StampSectionDetailBoImpl();
		// The detail is read right after load, so load is taken to have finished by the time it
		// returns.
		detailBo.load(105, false, new EmptyOnLoadListener());
		StampSectionDetail detail = detailBo.getSectionDetail();
		assertNotNull(detail);

		BeanContainer beans = BeanContainerImpl.instance();
		StampSectionDownloadService service = beans.getBean(StampSectionDownloadService.class);
		Result result = new Result();
		service.registerListener(result);
		service.download(detail);
		assertEquals(ResultType.SUCCESS, await(result));
		// Unregistered after the result so this Result stops receiving reports.
		service.unregisterListener(result);

		// each image is where the editor looks for the stamp (the cacher of its section's download type)
		Stamp stamp = detail.stamps.get(2);
		// getStampImageFilePath can give several paths for one stamp; every one must be an
		// existing file.
		for (String path : EditImageDownloader.getStampImageFilePath(stamp)) {
			assertTrue(path, new File(path).isFile());
		}
		assertTrue(DBContainer.instance().stampSectionMetaDao.get(105).isDownloaded());
		// Section 105 must end with three stamp rows, which matches reading stamps.get(2) above.
		assertEquals(3, DBContainer.instance().stampSectionDetailDao.getList(105).size());
		assertFalse(service.isDownloading(105));
	}

	@Test
	public void frameSectionDownloadsAndCancellingLeavesNothing() throws Exception {
		SectionDetailBo<FrameSectionDetail> detailBo = new FrameSectionDetailBoImpl();
		detailBo.load(201, false, new EmptyOnLoadListener());

		FrameSectionDownloadService service = BeanContainerImpl.instance().getBean(FrameSectionDownloadService.class);
		Result result = new Result();
		service.registerListener(result);
		service.download(detailBo.getSectionDetail());
		assertEquals(ResultType.SUCCESS, await(result));
		// The frame section's unpack directory; it is checked again after the cancel.
		File dir = new File(context.getFilesDir(), "resource/frame/201");
		assertEquals(2, DBContainer.instance().frameSectionDetailDao.getList(201).size());
		Frame frame = DBContainer.instance().frameSectionDetailDao.getList(201).get(1);
		// The first path given for the second of the two frames must exist on disk.
		assertTrue(new File(EditImageDownloader.getFrameImageFilePath(frame)[0]).isFile());

		// Cancelling after a finished download must remove the directory, clear the downloaded
		// flag and delete the frame rows.
		detailBo.cancelDownload(201);
		assertFalse(dir.exists());
		assertFalse(DBContainer.instance().frameSectionMetaDao.get(201).isDownloaded());
		assertTrue(DBContainer.instance().frameSectionDetailDao.getList(201).isEmpty());
	}

	@Test
	public void unknownSectionFailsAndLeavesNothing() throws Exception {
		StampSectionDetail missing = new StampSectionDetail();
		// Only sectionId is set, to an id the server does not serve, so the download fails.
		missing.sectionId = 999;
		StampSectionDownloadService service = BeanContainerImpl.instance().getBean(StampSectionDownloadService.class);
		Result result = new Result();
		service.registerListener(result);
		service.download(missing);
		assertEquals(ResultType.FAILED, await(result));
		assertFalse(new File(context.getFilesDir(), "resource/stamp/999").exists());
		// Neither the unpack directory under files nor the download directory under cache may
		// remain after the failure.
		assertFalse(new File(context.getCacheDir(), "download/stamp/999").exists());
	}
}

/*
 * Runs a font download end to end against a local ShopServer. The FontOverviewBo taken from
 * BeanContainerImpl first lists one server font and nothing downloaded. FontDownloadService then
 * downloads id 301 and reports through SectionDownloadTest.Result, which SectionDownloadTest.await
 * polls. After a refresh the font moves to downloadedListWithAppLang with its file in
 * FontType.DOWNLOADED's directory. DownloadedFontBoImpl.cancelDownload then deletes the file, and
 * the next refresh lists the font as a server font again.
 */
package jp.quatenex.linecamera.android.resource.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.resource.bo.DownloadedFontBoImpl;
import jp.quatenex.linecamera.android.resource.bo.EmptyOnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.FontOverviewBo;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.font.FontOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.font.FontType;
import standin.shop.ShopServer;

/**
 * A server font downloads to the font folder and is listed as downloaded; deleting it
 * removes file and row.
 */
@RunWith(RobolectricTestRunner.class)
public class FontDownloadTest {

	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		server = ShopServer.start();
		System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, server.getBaseUrl());
	}

	@After
	public void tearDown() {
		System.clearProperty(ServerTypeHelper.STANDIN_PROPERTY);
		server.stop();
	}

	@Test
	public void fontDownloadsIsListedAndDeletes() throws Exception {
		BeanContainer beans = BeanContainerImpl.instance();
		FontOverviewBo fontBo = beans.getBean(FontOverviewBo.class);
		// The container is read right after refresh, so the listing is taken as filled by the time
		// refresh returns.
		fontBo.refresh(new EmptyOnLoadListener());
		assertEquals(1, fontBo.getContainer().listWithAppLang.size());
		assertTrue(fontBo.getContainer().downloadedListWithAppLang.isEmpty());

		FontDownloadService service = beans.getBean(FontDownloadService.class);
		SectionDownloadTest.Result result = new SectionDownloadTest.Result();
		service.registerListener(result);
		service.download(301L);
		// await returns null if no result arrives in time, so this assert fails instead of the
		// test hanging.
		assertEquals(ResultType.SUCCESS, SectionDownloadTest.await(result));

		File fontFile = new File(FontType.DOWNLOADED.getDir(), "301.ttf");
		assertTrue(fontFile.isFile());
		// The listing is refreshed after each change before it is read again.
		fontBo.refresh(new EmptyOnLoadListener());
		FontOverviewContainer container = fontBo.getContainer();
		assertTrue(container.listWithAppLang.isEmpty());
		assertEquals(301, container.downloadedListWithAppLang.get(0).getId());
		assertEquals(fontFile, container.downloadedListWithAppLang.get(0).getFontFile());

		new DownloadedFontBoImpl().cancelDownload(301);
		assertFalse(fontFile.exists());
		fontBo.refresh(new EmptyOnLoadListener());
		assertTrue(fontBo.getContainer().downloadedListWithAppLang.isEmpty());
		assertEquals(1, fontBo.getContainer().listWithAppLang.size());
	}
}

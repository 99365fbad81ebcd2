/*
 * Loads the stamp, frame and font overviews through the beans in BeanContainerImpl, against a
 * ShopServer started fresh for each test. The server's base URL is set as a system property and
 * cleared again after each test. One test refreshes each bo twice and expects the second round to
 * produce one not-modified reply per bo. The other puts the server in maintenance and expects the
 * failure to reach the listener as ServerErrorException, with nothing loaded.
 */
package jp.quatenex.linecamera.android.resource.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.resource.exception.ServerErrorException;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import standin.shop.ShopServer;

/**
 * The stamp, frame and font overviews load from the shop stand-in through the beans that
 * the application registers, revalidated with their ETag.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopCatalogueTest {

	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		server = ShopServer.start();
		// Set before any bo is used, so their requests go to this test's server.
		System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, server.getBaseUrl());
	}

	@After
	public void tearDown() {
		System.clearProperty(ServerTypeHelper.STANDIN_PROPERTY);
		server.stop();
	}

	/**
	 * Records the listener callbacks. The asserts follow refresh directly, so refresh must call
	 * back before it returns.
	 */
	static class Result implements OnLoadListener {
		Exception exception;
		boolean loaded;

		@Override
		public void onException(Exception e) {
			exception = e;
		}

		@Override
		public void onDataLoaded() {
			loaded = true;
		}
	}

	@Test
	public void overviewsLoadAndAnUnchangedEtagUsesTheCache() {
		BeanContainer beans = BeanContainerImpl.instance();
		OverviewBo<?>[] bos = { beans.getBean(StampOverviewBo.class), beans.getBean(FrameOverviewBo.class),
				beans.getBean(FontOverviewBo.class) };
		for (OverviewBo<?> bo : bos) {
			Result first = new Result();
			bo.refresh(first);
			// The first round must load without error and leave each bo's container non-empty.
			assertNull(first.exception);
			assertTrue(first.loaded);
			assertFalse(bo.isContainerEmpty());
		}
		assertEquals(4, beans.getBean(StampOverviewBo.class).getContainer().categories.size());
		// No not-modified replies yet, because the first round fetched everything.
		assertEquals(0, server.getNotModifiedCount());

		for (OverviewBo<?> bo : bos) {
			Result second = new Result();
			bo.refresh(second);
			assertTrue(second.loaded);
			assertFalse(bo.isContainerEmpty());
		}
		// Three not-modified replies, one per bo, show that each sent its stored ETag and kept its
		// container.
		assertEquals(3, server.getNotModifiedCount());
	}

	@Test
	public void serverErrorReachesTheCallerAsServerErrorException() {
		server.setMaintenance(true);
		// Built directly instead of taken from the container, so it starts empty and the failed
		// load must leave it empty.
		StampOverviewBo bo = new StampOverviewBoImpl();
		Result result = new Result();
		bo.refresh(result);
		assertFalse(result.loaded);
		assertTrue(result.exception instanceof ServerErrorException);
		assertTrue(bo.isContainerEmpty());
	}
}

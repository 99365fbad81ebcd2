/*
 * Sends one launch log and two section view logs, waits for the log executor to drain, then checks
 * the paths and JSON body fields the ShopServer recorded, in send order. A fresh server is started
 * for each test, and its URL is set under the property ServerTypeHelper names.
 */
package jp.quatenex.linecamera.android.resource.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linecamera.android.common.model.ResourceType;
import standin.shop.ShopServer;

/**
 * The launch log and the section view logs reach the stand-in's log endpoint with the body
 * fields the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerLogTest {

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

	/**
	 * Submits an empty task and waits up to 10 s for it. This waits out earlier log tasks only if
	 * the executor runs its tasks one at a time and in order.
	 */
	private static void flush() throws Exception {
		LogExecutor.getExecutorService().submit(new Runnable() {
			@Override
			public void run() {
			}
		}).get(10, TimeUnit.SECONDS);
	}

	@Test
	public void launchAndSectionViewLogsReachTheLogServer() throws Exception {
		new LaunchLogHelper(RuntimeEnvironment.getApplication()).send();
		AppServerLogHelper.getInstance().sendLog(AppServerLogHelper.LogType.SECTION_CATEGORY_VIEW, "new",
				ResourceType.STAMP);
		AppServerLogHelper.getInstance().sendLog(AppServerLogHelper.LogType.SECTION_DOWNLOAD_VIEW, 101);
		flush();

		List<ShopServer.LogRecord> logs = server.getLogs();
		// Three records in send order: the launch log, then the category view, then the download
		// view.
		assertEquals(3, logs.size());
		assertEquals("/log/launch/log/LBC", logs.get(0).path);
		for (String field : new String[] { "\"deviceId\"", "\"locale\"", "\"logId\"" }) {
			assertTrue(logs.get(0).body, logs.get(0).body.contains(field));
		}
		// Collapses any run of slashes to one, for example when urlPath itself begins or ends with
		// a slash.
		assertEquals(("/log/" + ResourceType.STAMP.urlPath + "/log/SCV").replaceAll("/{2,}", "/"), logs.get(1).path);
		assertTrue(logs.get(1).body.contains("\"logId\":\"new\""));
		// The download-view log carries no resource type segment, and its numeric section id 101
		// is sent as the string logId "101".
		assertEquals("/log/log/SDV", logs.get(2).path);
		assertTrue(logs.get(2).body.contains("\"logId\":\"101\""));
	}
}

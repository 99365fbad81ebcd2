/*
 * Drives HandyJsonClientWithCacheImpl against a local ShopServer, reached through the system
 * property ServerTypeHelper.STANDIN_PROPERTY, with a JsonWithEtagCacherImpl rooted at "/json" that
 * keeps its etags in EtagPreference. Each test calls load and then reads what its listener was
 * handed: the JsonWithEtag with its fromCache flag and etag, the first line of the body, or the
 * exception. The asserts read the listener right after load returns, so the callbacks are expected
 * to have run by then. Together the tests cover a cached repeat load, a changed file on the
 * server, a parse failure that must not be kept, and HTTP and envelope errors reaching
 * onException.
 */
package jp.quatenex.linecamera.android.resource.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;

import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linecamera.android.resource.api.GsonHelper;
import jp.quatenex.linecamera.android.resource.exception.ServerErrorException;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import standin.shop.ShopServer;

/**
 * Catalogue loading through the JSON client with its ETag cache, against the shop stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HandyJsonClientWithCacheTest {

	private ShopServer server;
	private HandyJsonClientWithCacheImpl client;

	@Before
	public void setUp() throws IOException {
		server = ShopServer.start();
		// The property is set before the client is built, and tearDown clears it before stopping
		// the server so a later test does not pick up the address of a stopped server.
		System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, server.getBaseUrl());
		Context context = RuntimeEnvironment.getApplication();
		JsonWithEtagCacherImpl cacher = new JsonWithEtagCacherImpl(new EtagPreference(context));
		// The top cache directory is set before the cacher is handed to the client that uses it.
		cacher.setTopCacheDir("/json");
		client = new HandyJsonClientWithCacheImpl(cacher);
	}

	@After
	public void tearDown() {
		System.clearProperty(ServerTypeHelper.STANDIN_PROPERTY);
		server.stop();
	}

	/**
	 * Keeps whatever the last load delivered. With failParse set, onReadyToParse throws after
	 * reading the body, so the test can check that the failure reaches onException and that the
	 * body is not served from the cache afterwards.
	 */
	static class Recorder implements HandyJsonClientWithCache.OnLoadJsonListener {
		JsonWithEtag result;
		String body;
		Exception exception;
		boolean failParse;

		@Override
		public void onReadyToParse(JsonWithEtag result) throws Exception {
			this.result = result;
			// Only the first line is read; the asserts compare this line, so each served body is
			// expected on a single line.
			this.body = new BufferedReader(result.reader).readLine();
			if (failParse) {
				throw new IllegalStateException("parse failed");
			}
		}

		@Override
		public void onException(Exception e) {
			exception = e;
		}
	}

	private String overviewUrl(String type) {
		// Each load of a type builds the URL the same way, so the second load asks for exactly the
		// URL the first one cached.
		return SuffixedUrlBuilder.getSuffixedUrlFromUrl(ServerTypeHelper.getApiServer() + "/" + type + "/overview");
	}

	@Test
	public void secondLoadWithUnchangedEtagUsesTheCache() {
		// All three types run in one test, and each first load must not come from the cache, so
		// every type needs its own cache entry.
		for (String type : new String[] { "stamp", "frame", "font" }) {
			Recorder first = new Recorder();
			client.load(overviewUrl(type), first);
			assertNull(first.exception);
			assertFalse(first.result.fromCache);
			assertNotNull(first.result.etag);
			// The served file arrives wrapped in a {"result":...,"error":null} envelope, as the
			// exact body checked in changedCatalogueIsLoadedAgain shows.
			assertTrue(first.body.startsWith("{\"result\":"));

			Recorder second = new Recorder();
			client.load(overviewUrl(type), second);
			assertNull(second.exception);
			assertTrue(second.result.fromCache);
			assertEquals(first.result.etag, second.result.etag);
			assertEquals(first.body, second.body);
		}
	}

	@Test
	public void changedCatalogueIsLoadedAgain() {
		Recorder first = new Recorder();
		client.load(overviewUrl("stamp"), first);
		// The file is replaced between the two loads, so the server's etag changes and the second
		// load must fetch the new envelope instead of reading the cache.
		server.putFile("stamp/overview.json", "{\"categories\":[],\"stores\":[]}");

		Recorder second = new Recorder();
		client.load(overviewUrl("stamp"), second);
		assertFalse(second.result.fromCache);
		assertFalse(first.result.etag.equals(second.result.etag));
		assertEquals("{\"result\":{\"categories\":[],\"stores\":[]},\"error\":null}", second.body);
	}

	@Test
	public void bodyThatFailsToParseIsNotCached() {
		Recorder broken = new Recorder();
		broken.failParse = true;
		// The listener throws while parsing, and load hands that exception to onException. The
		// next load must then go back to the server.
		client.load(overviewUrl("frame"), broken);
		assertNotNull(broken.exception);

		Recorder next = new Recorder();
		client.load(overviewUrl("frame"), next);
		assertNull(next.exception);
		assertFalse(next.result.fromCache);
	}

	@Test
	public void httpErrorReachesTheListener() {
		Recorder recorder = new Recorder();
		// A package path the server does not hold: onReadyToParse is never called, so result stays
		// null and only the status-code exception arrives.
		client.load(ServerTypeHelper.getCDNServer() + "stamp/999/package.zip", recorder);
		assertNull(recorder.result);
		assertTrue(recorder.exception instanceof jp.quatenex.android.common.exception.InvalidStatusCodeException);
	}

	@Test
	public void errorEnvelopeReachesTheParserAsServerErrorException() {
		// A one-element array lets the anonymous listener store the exception.
		final Exception[] thrown = new Exception[1];
		client.load(SuffixedUrlBuilder.getSuffixedUrlFromUrl(ServerTypeHelper.getApiServer()
				+ "/stamp/section/detail?sectionId=999"), new HandyJsonClientWithCache.OnLoadJsonListener() {
			@Override
			public void onReadyToParse(JsonWithEtag result) throws Exception {
				// Parses the envelope with Gson into a ResultContainer; checkError then throws
				// ServerErrorException, and load passes that exception to onException.
				ResultContainer<Object> container = GsonHelper.buildDateParsableGson().fromJson(result.reader,
						new TypeToken<ResultContainer<Object>>() {
						}.getType());
				ServerErrorException.checkError(container);
			}

			@Override
			public void onException(Exception e) {
				thrown[0] = e;
			}
		});
		assertTrue(thrown[0] instanceof ServerErrorException);
		// The error code from the envelope appears in the exception's text.
		assertTrue(thrown[0].toString().contains("NOT_FOUND"));
	}
}

package jp.quatenex.linecamera.android.resource.net;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.InvalidStatusCodeException;

/**
 * GETs the URL with the cached ETag in If-None-Match. On 304 the cached body is handed to the
 * listener; on 200 the new body is handed over and, once it parsed without error, cached with its
 * ETag. Any other status, network or parse failure goes to onException.
 */
public class HandyJsonClientWithCacheImpl implements HandyJsonClientWithCache {

	static final int TIMEOUT_MS = 15000;
	static final long SLOW_NETWORK_DELAY_MS = 3000;

	private static volatile boolean emulateSlowNetwork = false;

	/** Debug setting: each load waits a few seconds first, as on a slow network. */
	public static void setEmulateSlowNetwork(boolean emulate) {
		emulateSlowNetwork = emulate;
	}

	private JsonWithEtagCacher cacher;

	public HandyJsonClientWithCacheImpl() {
	}

	public HandyJsonClientWithCacheImpl(JsonWithEtagCacher cacher) {
		this.cacher = cacher;
	}

	private JsonWithEtagCacher getCacher() {
		if (cacher == null) {
			cacher = BeanContainerImpl.instance().getBean(JsonWithEtagCacher.class);
		}
		return cacher;
	}

	@Override
	public void load(String url, OnLoadJsonListener listener) {
		JsonWithEtagCacher cacher = getCacher();
		HttpURLConnection connection = null;
		try {
			if (emulateSlowNetwork) {
				SystemClock.sleep(SLOW_NETWORK_DELAY_MS);
			}
			String cachedEtag = cacher.getEtag(url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("Accept-Encoding", "gzip");
			if (cachedEtag != null) {
				connection.setRequestProperty("If-None-Match", cachedEtag);
			}
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED && cachedEtag != null) {
				JsonWithEtag cached = cacher.getCached(url);
				if (cached != null) {
					listener.onReadyToParse(cached);
					return;
				}
				throw new InvalidStatusCodeException("not modified, but no cache for " + url, status);
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new InvalidStatusCodeException("failed to load " + url, status);
			}
			byte[] body = readBody(connection);
			String etag = connection.getHeaderField("ETag");
			listener.onReadyToParse(new JsonWithEtag(new InputStreamReader(new ByteArrayInputStream(body), "UTF-8"), etag,
					false));
			// Cached only after a successful parse, so a broken body is fetched again next time.
			try {
				cacher.put(url, etag, body);
			} catch (IOException e) {
				cacher.remove(url);
			}
		} catch (Exception e) {
			listener.onException(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	static byte[] readBody(HttpURLConnection connection) throws IOException {
		InputStream is = connection.getInputStream();
		try {
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				is = new GZIPInputStream(is);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) >= 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			is.close();
		}
	}
}

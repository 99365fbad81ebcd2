/*
 * Sends one JSON POST to the API server and unwraps the reply. post builds the suffixed URL from
 * the API server plus the path, writes the body as UTF-8 JSON with the date-aware Gson and rejects
 * any status but 200. It then reads the whole reply into memory, parses it into the caller's
 * ResultContainer type and lets ServerErrorException check the envelope before returning its
 * result. Each call opens and disconnects its own connection.
 */
package jp.quatenex.linecamera.android.resource.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.linecamera.android.resource.exception.ServerErrorException;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.net.SuffixedUrlBuilder;

/**
 * POSTs a JSON body to a path of the API server and returns the envelope's result. An error in
 * the envelope is thrown as the server's exception.
 */
class ApiRequest {
	/**
	 * Used for both the connect and the read timeout, in milliseconds: 15 seconds each.
	 */
	static final int TIMEOUT_MS = 15000;

	/**
	 * resultContainerType must be a ResultContainer of T, usually from a TypeToken, because the
	 * parsed result is returned as T without a check.
	 */
	static <T> T post(String path, Object body, Type resultContainerType) throws Exception {
		String url = SuffixedUrlBuilder.getSuffixedUrlFromUrl(ServerTypeHelper.getApiServer() + path);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream os = connection.getOutputStream();
			try {
				os.write(GsonHelper.buildDateParsableGson().toJson(body).getBytes("UTF-8"));
			} finally {
				os.close();
			}
			int status = connection.getResponseCode();
			// Any other status, even another 2xx one, throws with the status code before the body
			// is read.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new InvalidStatusCodeException("failed to request " + path, status);
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) >= 0) {
					out.write(buf, 0, n);
				}
			} finally {
				is.close();
			}
			ResultContainer<T> container = GsonHelper.buildDateParsableGson().fromJson(
					new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), "UTF-8"), resultContainerType);
			ServerErrorException.checkError(container);
			return container.result;
		} finally {
			connection.disconnect();
		}
	}
}

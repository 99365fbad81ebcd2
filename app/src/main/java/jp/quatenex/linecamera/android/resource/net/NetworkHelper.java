package jp.quatenex.linecamera.android.resource.net;

import java.io.Closeable;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class NetworkHelper {

	/**
	 * Releases what a request used; each of the three may be null. Failures while releasing are
	 * ignored.
	 */
	public static void cleanUp(InputStream is, HttpEntity httpEntity, Object httpClient) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				// ignored
			}
		}
		if (httpEntity != null) {
			try {
				httpEntity.consumeContent();
			} catch (Exception e) {
				// ignored
			}
		}
		if (httpClient instanceof Closeable) {
			try {
				((Closeable) httpClient).close();
			} catch (Exception e) {
				// ignored
			}
		}
	}
}

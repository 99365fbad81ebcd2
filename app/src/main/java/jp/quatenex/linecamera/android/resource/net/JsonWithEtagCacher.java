package jp.quatenex.linecamera.android.resource.net;

import java.io.IOException;

/**
 * Keeps the last JSON body of each URL with its ETag.
 */
public interface JsonWithEtagCacher {

	/** The ETag of the cached body, or null when nothing usable is cached. */
	String getEtag(String url);

	/** The cached body, or null when there is none. */
	JsonWithEtag getCached(String url) throws IOException;

	void put(String url, String etag, byte[] json) throws IOException;

	void remove(String url);
}

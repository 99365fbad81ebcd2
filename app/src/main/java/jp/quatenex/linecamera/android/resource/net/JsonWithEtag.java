package jp.quatenex.linecamera.android.resource.net;

import java.io.Reader;

/**
 * A JSON body ready to parse, with the ETag it was served under. fromCache is true when the server
 * answered "not modified" and the body comes from the cache.
 */
public class JsonWithEtag {
	public final Reader reader;
	public final String etag;
	public final boolean fromCache;

	public JsonWithEtag(Reader reader, String etag, boolean fromCache) {
		this.reader = reader;
		this.etag = etag;
		this.fromCache = fromCache;
	}
}

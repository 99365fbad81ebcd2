/*
 * Builds a POST request that carries the JSON body as UTF-8 with a JSON content type. The body is
 * "{}" unless setJsonBody was called before buildRequest.
 */
package jp.quatenex.linecamera.android.resource.net;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Makes the HTTP client POST its URL with a JSON body instead of a GET.
 */
public class HttpJsonBodyPostRequestStrategy {

	private String jsonBody = "{}";

	public void setJsonBody(String jsonBody) {
		this.jsonBody = jsonBody;
	}

	public HttpUriRequest buildRequest(String url) {
		HttpPost post = new HttpPost(url);
		try {
			ByteArrayEntity entity = new ByteArrayEntity(jsonBody.getBytes("UTF-8"));
			entity.setContentType("application/json; charset=UTF-8");
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this is not expected. It is
			// rethrown as an unchecked exception.
			throw new IllegalStateException(e);
		}
		return post;
	}
}

/*
 * Builds HTTP clients for image downloads with 20-second connect and read timeouts and a user
 * agent. The agent defaults to a static value that setUserAgent changes for every client created
 * after the call. Callers create a client with newInstance and must call close when done, which
 * shuts down its connection manager.
 */
package jp.quatenex.common.android.image;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The HTTP client of image downloads: the app's user agent, fixed timeouts, closed after use.
 */
public class AndroidHttpClient extends DefaultHttpClient {
    private static final int TIMEOUT_MILLIS = 20000;
    /**
     * Starts as "Android" until setUserAgent is called; clients that already exist keep the agent
     * they were built with.
     */
    private static String defaultUserAgent = "Android";

    public static void setUserAgent(String userAgent) {
        defaultUserAgent = userAgent;
    }

    public static AndroidHttpClient newInstance() {
        return newInstance(defaultUserAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
        // A null agent leaves the library's own default in the parameters.
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }
        return client;
    }

    public void close() {
        // Releases the client's connections, and the client can't send further requests after
        // this.
        getConnectionManager().shutdown();
    }
}

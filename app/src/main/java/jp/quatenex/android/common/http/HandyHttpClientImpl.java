/*
 * Sends one HTTP request per call with the user agent built by init. That agent is a static string
 * shared by all instances, so init must run before requests if the header is to be set. Without a
 * strategy the call is a plain GET of the URL, and with one the strategy builds the request from
 * the URL. The caller gets back the raw response and reads its entity.
 */
package jp.quatenex.android.common.http;

import android.content.Context;
import android.os.Build;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;

import jp.quatenex.linecamera.android.resource.net.HttpJsonBodyPostRequestStrategy;

/**
 * An HTTP client sending the app's user agent. It GETs the URL unless a request strategy is
 * set, which then builds the request.
 */
public class HandyHttpClientImpl {
    private static final int TIMEOUT_MILLIS = 20000;

    /** Set by init: "<appId>/<versionName> (Android <release>; <model>)". */
    public static String userAgent;

    private HttpJsonBodyPostRequestStrategy requestStrategy;

    /**
     * When the package lookup fails, the version falls back to "0", so init always produces a user
     * agent.
     */
    public static void init(Context context, String appIdForUA) {
        String version = "0";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignore) {
        }
        // For example, "cam", version "1.2", release "4.4" and model "X" give "cam/1.2 (Android
        // 4.4; X)".
        userAgent = appIdForUA + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public void setHttpReqeustStategy(HttpJsonBodyPostRequestStrategy strategy) {
        this.requestStrategy = strategy;
    }

    public HttpResponse getHttpResponse(String url) throws IOException {
        // A fresh client is built for each call, so the timeouts apply to this request alone.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        // Allows 20 seconds to connect and 20 seconds between reads.
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
        HttpUriRequest request = requestStrategy == null ? new HttpGet(url) : requestStrategy.buildRequest(url);
        // Before init runs, userAgent is null and the library's default agent is sent.
        if (userAgent != null) {
            request.setHeader("User-Agent", userAgent);
        }
        return client.execute(request);
    }
}

package jp.quatenex.common.android.image.helper;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Changes an image request before it is sent (e.g. headers). EMPTY changes nothing.
 */
public class AdditionalOption {
    public static final AdditionalOption EMPTY = new AdditionalOption();

    public void onPreRequest(HttpRequestBase request) {
    }
}

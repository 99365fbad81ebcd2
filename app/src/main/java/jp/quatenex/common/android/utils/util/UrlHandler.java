package jp.quatenex.common.android.utils.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens the links a page may hold that are no web page (store, app schemes, "intent:" links,
 * mail, phone) in the app that handles them. Web pages are left to the caller.
 */
public class UrlHandler {

    private final Activity owner;

    public UrlHandler(Activity owner) {
        this.owner = owner;
    }

    /**
     * @return true when an app was started for the url; false for a web page, a bad url or a
     *         url no app handles
     */
    public boolean startActivityForUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        Intent intent;
        if ("intent".equalsIgnoreCase(scheme)) {
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } catch (URISyntaxException e) {
                return false;
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            owner.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

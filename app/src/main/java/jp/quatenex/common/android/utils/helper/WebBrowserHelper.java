package jp.quatenex.common.android.utils.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link in the outside browser.
 */
public class WebBrowserHelper {

    public static boolean startWebBrowser(Activity owner, String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        try {
            owner.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

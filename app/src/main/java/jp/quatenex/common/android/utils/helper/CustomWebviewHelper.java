package jp.quatenex.common.android.utils.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import jp.quatenex.linecamera.android.activity.CustomWebviewActivity;

/**
 * Opens a page in the app's own web view screen or in an outside browser.
 */
public class CustomWebviewHelper {

    static final int INVALID_REQUEST_CODE = -1;

    /**
     * Whether the device has a WebView to run the in-app browser.
     */
    public static boolean ableToRunInAppBrowser(Activity owner) {
        return owner.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }

    public static boolean openAtInAppBrowser(Activity owner, String url, int requestCode) {
        Intent intent = new Intent(owner, CustomWebviewActivity.class);
        intent.putExtra(CustomWebviewActivity.PARAM_URL, url);
        return start(owner, intent, requestCode);
    }

    public static boolean openAtExternalBrowser(Activity owner, String url, int requestCode) {
        return start(owner, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
    }

    /**
     * True for the result of a page that finished loading in the in-app browser.
     */
    public static boolean isValidResultCode(int resultCode) {
        return resultCode == CustomWebviewActivity.RESULT_PAGE_LOAD_FINISHED;
    }

    private static boolean start(Activity owner, Intent intent, int requestCode) {
        try {
            if (requestCode == INVALID_REQUEST_CODE) {
                owner.startActivity(intent);
            } else {
                owner.startActivityForResult(intent, requestCode);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

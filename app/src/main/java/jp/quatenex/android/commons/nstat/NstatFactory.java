package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.util.Log;

/**
 * Click statistics. The statistics server is not part of this build: init records the
 * application ids and every click is written to the log with them.
 */
public class NstatFactory {
    private static final String TAG = "Nstat";
    private static String appId;
    private static String pageType;
    private static boolean started = false;

    public static void init(Context context, String anAppId, String aPageType, String appIdForUA, int version) {
        appId = anAppId;
        pageType = aPageType;
    }

    public static void useOCC(Context context) {
    }

    public static void appStartWithoutSendingLCS() {
        started = true;
    }

    public static void click(String area, String code) {
        Log.d(TAG, "click " + appId + "/" + pageType + " " + area + "." + code);
    }
}

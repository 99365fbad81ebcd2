package jp.quatenex.common.android.utils.nstat;

import jp.quatenex.linecamera.android.common.model.EditMode;
import standin.analytics.AnalyticsRecorder;

/**
 * Sends the app's click statistics (area code, item code, and an optional detail such as a
 * save's gdid). The statistics service is a stand-in that records each event.
 */
public class NStatHelper {

    static final String SERVICE = "nstat";

    public static void sendEvent(String areaCode, String itemCode) {
        AnalyticsRecorder.record(SERVICE, areaCode, itemCode);
    }

    public static void sendEvent(String areaCode, String itemCode, String detail) {
        AnalyticsRecorder.record(SERVICE, areaCode, itemCode, detail);
    }

    /**
     * An event of an edit flow, tagged with the flow's mode.
     */
    public static void sendEvent(EditMode editMode, String areaCode, String itemCode) {
        AnalyticsRecorder.record(SERVICE, areaCode, itemCode, "mode=" + editMode);
    }

    public static void sendEvent(EditMode editMode, String areaCode, String itemCode, String detail) {
        AnalyticsRecorder.record(SERVICE, areaCode, itemCode, detail, "mode=" + editMode);
    }

    /**
     * The launch count (LCS) event of a main screen.
     */
    public static void sendLCS() {
        AnalyticsRecorder.record(SERVICE, "lcs");
    }
}

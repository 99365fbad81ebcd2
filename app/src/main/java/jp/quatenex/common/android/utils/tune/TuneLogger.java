package jp.quatenex.common.android.utils.tune;

import android.app.Activity;

import standin.analytics.AnalyticsRecorder;

/**
 * Measures events for the TUNE attribution service. The service is a stand-in that records each
 * event; events measured before init are dropped.
 */
public enum TuneLogger {
    INSTACE;

    static final String SERVICE = "tune";

    private String packageName;

    public void init(Activity activity) {
        packageName = activity.getPackageName();
        AnalyticsRecorder.record(SERVICE, "session", packageName);
    }

    public void measureEvent(int eventId) {
        if (packageName == null) {
            return;
        }
        AnalyticsRecorder.record(SERVICE, "event", String.valueOf(eventId));
    }
}

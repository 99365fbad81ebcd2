/*
 * Runs each queued intent on the IntentService worker thread. The six string extras are copied
 * into a NotiParams and passed to NotificationUtil.generateNotificationForPush. An intent with no
 * extras, or with an empty bundle, produces no notification. The finally block releases the wake
 * lock that PushGCMBroadcastReceiver took for this intent, even if building the notification
 * throws.
 */
package jp.quatenex.linecamera.android.common.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Handles one push message handed over by PushGCMBroadcastReceiver: its extras (title, message,
 * statusIconUrl, bigPicture640Url, bigPicture320Url, clickEnd) become a notification.
 */
public class PushGCMIntentService extends IntentService {
    private static final LogObject LOG = PushUtilities.LOG;

    public PushGCMIntentService() {
        super("PushGCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // onHandleIntent can be handed a null intent, so both the extras read and the release
            // step check for it.
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras != null && !extras.isEmpty()) {
                NotificationUtil.NotiParams params = new NotificationUtil.NotiParams();
                params.title = extras.getString("title");
                params.message = extras.getString("message");
                params.statusIconUrl = extras.getString("statusIconUrl");
                params.bigPicture640Url = extras.getString("bigPicture640Url");
                params.bigPicture320Url = extras.getString("bigPicture320Url");
                params.clickEnd = extras.getString("clickEnd");
                LOG.debug("PushGCMIntentService.onHandleIntent " + params.title);
                NotificationUtil.generateNotificationForPush(this, params);
            }
        } finally {
            if (intent != null) {
                // The receiver finds its wake lock through an id stored in the intent, which is
                // why releasing it needs the intent.
                PushGCMBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }
}

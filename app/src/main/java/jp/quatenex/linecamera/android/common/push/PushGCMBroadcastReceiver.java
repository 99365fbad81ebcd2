package jp.quatenex.linecamera.android.common.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to {@link PushGCMIntentService}, while ensuring that the device does
 * not go back to sleep in the transition.
 */
public class PushGCMBroadcastReceiver extends WakefulBroadcastReceiver {
	
    private static final LogObject LOG = PushUtilities.LOG;

    @Override
    public void onReceive(Context context, Intent intent) {
    	LOG.debug("GcmBroadcastReceiver.onReceive = " + intent);
        // Explicitly specify that PushGCMIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                PushGCMIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}

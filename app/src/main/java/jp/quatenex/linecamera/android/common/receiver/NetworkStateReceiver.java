/*
 * Keeps one application-wide receiver for connectivity broadcasts and remembers whether the device
 * was online at the last broadcast, so that `onReceive` can post only on the offline-to-online
 * change. `init` must run before any posting can happen. The state it needs is seeded in the
 * constructor, before registration.
 */
package jp.quatenex.linecamera.android.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.quatenex.linecamera.android.common.util.BusHolder;

/**
 * Watches the connection and posts NetworkActivated on the global bus whenever the device comes
 * online after being offline.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public enum NetworkActivated {
        STATUS
    }

    private static NetworkStateReceiver receiver;
    private boolean connected;

    /**
     * Seeding `connected` here matters because the connectivity broadcast is sticky and arrives
     * right after registration. If the device is already online, that first delivery then posts
     * nothing.
     */
    NetworkStateReceiver(Context context) {
        connected = isConnected(context);
    }

    /**
     * Synchronized and guarded so repeated calls register only one receiver. The application
     * context keeps the registration from being tied to the calling activity.
     */
    public static synchronized void init(Context context) {
        if (receiver == null) {
            Context app = context.getApplicationContext();
            receiver = new NetworkStateReceiver(app);
            app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean nowConnected = isConnected(context);
        // Only false-to-true posts. A broadcast while already online, such as a switch between
        // networks, leaves `connected` true and posts nothing.
        if (nowConnected && !connected) {
            BusHolder.gBus.post(NetworkActivated.STATUS);
        }
        connected = nowConnected;
    }

    static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

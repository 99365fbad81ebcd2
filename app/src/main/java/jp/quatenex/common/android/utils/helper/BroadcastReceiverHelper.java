/*
 * Unregisters a receiver without failing when either argument is null or the receiver is not
 * registered, which Android reports as IllegalArgumentException.
 */
package jp.quatenex.common.android.utils.helper;

import android.content.BroadcastReceiver;
import android.content.Context;

/**
 * Unregisters a receiver that may not be registered.
 */
public class BroadcastReceiverHelper {

    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }
}

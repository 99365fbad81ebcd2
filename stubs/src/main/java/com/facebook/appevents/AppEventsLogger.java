/*
 * Stand-in for Facebook's app event logger (com.facebook.appevents.AppEventsLogger): sends nothing, and, like the
 * real one, refuses to log before FacebookSdk.sdkInitialize.
 */
package com.facebook.appevents;

import android.content.Context;

import com.facebook.FacebookSdk;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        checkInitialized();
    }

    public static void deactivateApp(Context context) {
        checkInitialized();
    }

    private static void checkInitialized() {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
    }
}

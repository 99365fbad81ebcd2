/*
 * Stand-in for Facebook's SDK (com.facebook.FacebookSdk). The served facebook-core fetches its settings from
 * Facebook's servers at start, which can't be had here; this stand-in only remembers that it was initialized.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }
}

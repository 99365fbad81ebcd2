// Part of the stand-in for Google Play Services Ads (not served here): no ad server is reachable.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Reports on the main thread, as the ads library does, that a request got no ad. */
final class NoFill {
    private NoFill() {
    }

    static void report(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}

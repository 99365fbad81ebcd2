// Stands in for Google Play Services Ads' com.google.android.gms.ads.AdListener (not served here).
package com.google.android.gms.ads;

/** Callbacks of an ad load; subclasses override the ones they need. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

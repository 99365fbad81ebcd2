// Stands in for Google Play Services Ads' com.google.android.gms.ads.formats.NativeAppInstallAd (not served here).
package com.google.android.gms.ads.formats;

/** A native ad for an app install; the stand-in loaders never deliver one. */
public abstract class NativeAppInstallAd extends NativeAd {
    public abstract CharSequence getHeadline();

    public abstract CharSequence getCallToAction();

    public abstract NativeAd.Image getIcon();

    /** Null when the ad has no rating. */
    public abstract Double getStarRating();

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}

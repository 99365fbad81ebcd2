// Stands in for Google Play Services Ads' com.google.android.gms.ads.formats.NativeContentAd (not served here).
package com.google.android.gms.ads.formats;

import java.util.List;

/** A native content ad; the stand-in loaders never deliver one. */
public abstract class NativeContentAd extends NativeAd {
    public abstract CharSequence getHeadline();

    public abstract CharSequence getCallToAction();

    public abstract CharSequence getAdvertiser();

    public abstract List<NativeAd.Image> getImages();

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}

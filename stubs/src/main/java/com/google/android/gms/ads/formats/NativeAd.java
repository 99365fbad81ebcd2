// Stands in for Google Play Services Ads' com.google.android.gms.ads.formats.NativeAd (not served here).
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/** A native ad's assets; the stand-in loaders never deliver one. */
public abstract class NativeAd {
    /** An image asset of a native ad. */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}

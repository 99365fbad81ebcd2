// Stands in for Google Play Services Ads' com.google.android.gms.ads.AdRequest (not served here).
package com.google.android.gms.ads;

/** The targeting of one ad request. */
public final class AdRequest {
    /** The error code the stand-in reports: the ad server had no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final String contentUrl;

    private AdRequest(Builder builder) {
        this.contentUrl = builder.contentUrl;
    }

    public static final class Builder {
        private String contentUrl;

        public Builder setContentUrl(String contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}

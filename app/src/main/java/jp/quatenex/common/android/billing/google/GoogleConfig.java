package jp.quatenex.common.android.billing.google;

/**
 * Settings of the Google Play billing plugin.
 */
public class GoogleConfig {

    /** The request code of the store's purchase screen. */
    public static final int requestCodePurchase = 10001;
}

package jp.quatenex.common.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * One store's billing.
 */
public interface BillingManagerPlugin {

    /** The user closed the store's purchase screen. */
    int ERROR_USER_CANCELED = 302;

    void purchase(Activity activity, String productId, BillingListener listener);

    void restore(Context context, BillingListener listener);

    void handleActivityResult(int requestCode, int resultCode, Intent data);
}

package jp.quatenex.common.android.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import jp.quatenex.common.android.billing.BillingListener;
import jp.quatenex.common.android.billing.BillingManagerPlugin;
import standin.billing.PlayBillingService;

/**
 * Billing through Google Play. The Play billing service is not on this machine; its stand-in
 * answers every purchase "billing unavailable" and every query "no purchase" (only a test may
 * set a purchase there).
 */
public class BillingManagerGooglePlugin implements BillingManagerPlugin {

    static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BillingListener pendingListener;
    private String pendingProductId;

    @Override
    public void purchase(Activity activity, final String productId, final BillingListener listener) {
        final int response = PlayBillingService.purchase(productId);
        if (response == PlayBillingService.RESULT_OK) {
            // The store would now show its purchase screen; its answer comes to handleActivityResult.
            pendingListener = listener;
            pendingProductId = productId;
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (response == PlayBillingService.RESULT_ITEM_ALREADY_OWNED) {
                    listener.onPurchased(true, productId, 0);
                } else {
                    listener.onPurchased(false, productId, response);
                }
            }
        });
    }

    @Override
    public void restore(Context context, final BillingListener listener) {
        final List<String> owned = PlayBillingService.queryPurchases();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRestored(true, owned, 0);
            }
        });
    }

    /**
     * The answer of the store's purchase screen: a cancelled screen gives ERROR_USER_CANCELED,
     * otherwise the screen's response code decides.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != GoogleConfig.requestCodePurchase || pendingListener == null) {
            return;
        }
        BillingListener listener = pendingListener;
        String productId = pendingProductId;
        pendingListener = null;
        pendingProductId = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchased(false, productId, ERROR_USER_CANCELED);
            return;
        }
        int response = data == null ? PlayBillingService.RESULT_BILLING_UNAVAILABLE
                : data.getIntExtra(RESPONSE_CODE, PlayBillingService.RESULT_BILLING_UNAVAILABLE);
        listener.onPurchased(response == PlayBillingService.RESULT_OK, productId, response);
    }
}

package jp.quatenex.common.android.billing;

import java.util.List;

/**
 * Receives the answers of the billing library on the main thread.
 */
public interface BillingListener {

    /**
     * @param errorStatus 0 on success, else the store's status (see BillingManagerPlugin)
     */
    void onPurchased(boolean result, String productId, int errorStatus);

    void onRestored(boolean result, List<String> productIds, int errorStatus);
}

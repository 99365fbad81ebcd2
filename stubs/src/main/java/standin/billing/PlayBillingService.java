package standin.billing;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for Google Play's in-app billing service. Nothing can be paid on this machine: a
 * purchase answers "billing unavailable" and a query finds no purchase. Only a test's own call to
 * setPurchasedForTest makes a product owned; nothing in the app calls it.
 * Response codes are those of the Play billing API.
 */
public final class PlayBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Set<String> OWNED = new LinkedHashSet<String>();

    private PlayBillingService() {
    }

    /**
     * Asks to buy the product: RESULT_ITEM_ALREADY_OWNED when a test made it owned, otherwise
     * RESULT_BILLING_UNAVAILABLE.
     */
    public static synchronized int purchase(String productId) {
        return OWNED.contains(productId) ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE;
    }

    /** The products owned (none unless a test set one). */
    public static synchronized List<String> queryPurchases() {
        return new ArrayList<String>(OWNED);
    }

    /** For tests only. */
    public static synchronized void setPurchasedForTest(String productId) {
        OWNED.add(productId);
    }

    /** For tests only. */
    public static synchronized void clearForTest() {
        OWNED.clear();
    }
}

package jp.quatenex.linecamera.android.common.billing;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.List;

import jp.quatenex.common.android.billing.BillingListener;
import jp.quatenex.common.android.billing.PG;

import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.table.PurchaseTable;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;
import jp.quatenex.linecamera.android.resource.model.PurchaseMeta;

/**
 * The app's side of in-app billing: purchase, restore and abuse check, each answered by a
 * broadcast (ACTION_PURCHASED / ACTION_RESTORED / ACTION_ABUSED with "result", "productId",
 * "productIds", "errorStatus"); a product bought or restored is recorded in the purchase table
 * first. Purchase and restore go through the billing library, whose
 * stand-in store answers unpaid: a purchase fails as unavailable and a restore finds nothing. A virtual
 * purchase flag is only set by the test screen.
 */
public class BillingFacade {

    public static final String ACTION_PURCHASED = "jp.quatenex.linecamera.android.billing.ACTION_PURCHASED";
    public static final String ACTION_RESTORED = "jp.quatenex.linecamera.android.billing.ACTION_RESTORED";
    public static final String ACTION_ABUSED = "jp.quatenex.linecamera.android.billing.ACTION_ABUSED";

    private static BillingFacade instance;

    private Context context;
    private boolean virtualPurchase;

    public static synchronized BillingFacade instance() {
        if (instance == null) {
            instance = new BillingFacade();
        }
        return instance;
    }

    public void init(Application application) {
        context = application.getApplicationContext();
    }

    public void registerReceiver(Context context, BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public void purchase(final Activity activity, final AbstractSectionDetail sectionDetail) {
        PG.GOOGLE.getPlugin().purchase(activity, sectionDetail.getProductId(), new BillingListener() {
            @Override
            public void onPurchased(boolean result, String productId, int errorStatus) {
                if (result) {
                    PurchaseBo.insertPurchasedProduct(productId, sectionDetail);
                }
                Intent intent = new Intent(ACTION_PURCHASED);
                intent.putExtra("result", result);
                intent.putExtra("productId", productId);
                intent.putExtra("errorStatus", errorStatus);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }

            @Override
            public void onRestored(boolean result, List<String> productIds, int errorStatus) {
            }
        });
    }

    /** Looks up the purchase history through the billing library (its stand-in store has none). */
    public void restore(final Context context, final boolean silent) {
        PG.GOOGLE.getPlugin().restore(context, new BillingListener() {
            @Override
            public void onPurchased(boolean result, String productId, int errorStatus) {
            }

            @Override
            public void onRestored(boolean result, List<String> productIds, int errorStatus) {
                for (String productId : productIds) {
                    DBContainer.instance().purchaseDao.insertOrUpdate(
                            new PurchaseMeta(productId, PurchaseTable.Status.RESTORED, System.currentTimeMillis()));
                }
                Intent intent = new Intent(ACTION_RESTORED);
                intent.putExtra("result", result);
                intent.putExtra("productIds", productIds.toArray(new String[0]));
                intent.putExtra("errorStatus", errorStatus);
                intent.putExtra("silent", silent);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    /** Checks the purchases for abuse when a check is due; with no purchases nothing is abused. */
    public void abuseCheck(Context context) {
        if (!AbuseCheckHelper.checkDue(System.currentTimeMillis())) {
            return;
        }
        Intent intent = new Intent(ACTION_ABUSED);
        intent.putExtra("result", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void showBillingError(Context context, Intent intent, int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    public boolean isVirtualPurchase() {
        return virtualPurchase;
    }

    public void setVirtualPurchase(boolean virtualPurchase) {
        this.virtualPurchase = virtualPurchase;
    }
}

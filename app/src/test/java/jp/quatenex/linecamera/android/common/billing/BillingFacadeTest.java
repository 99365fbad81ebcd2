package jp.quatenex.linecamera.android.common.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.billing.PlayBillingService;

/**
 * Billing job: a purchase (as the shop detail pages ask for it) and a restore (as the app's first resume asks for
 * it) go through BillingFacade and the billing library to the Play billing stand-in, and come back unpaid as the
 * broadcasts the shop screens listen to.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingFacadeTest {

    @Test
    public void purchaseAndRestoreComeBackUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Intent> answers = new ArrayList<Intent>();
        BillingFacade.instance().registerReceiver(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, BillingFacade.ACTION_PURCHASED, BillingFacade.ACTION_RESTORED);
        StampSectionDetail detail = new StampSectionDetail();
        detail.productId = "stamp.pack.1";

        BillingFacade.instance().purchase(activity, detail);
        BillingFacade.instance().restore(activity, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, answers.size());
        Intent purchased = answers.get(0);
        assertEquals(BillingFacade.ACTION_PURCHASED, purchased.getAction());
        assertFalse(purchased.getBooleanExtra("result", true));
        assertEquals("stamp.pack.1", purchased.getStringExtra("productId"));
        assertEquals(PlayBillingService.RESULT_BILLING_UNAVAILABLE, purchased.getIntExtra("errorStatus", 0));
        Intent restored = answers.get(1);
        assertEquals(BillingFacade.ACTION_RESTORED, restored.getAction());
        assertTrue(restored.getBooleanExtra("silent", false));
        assertEquals(0, restored.getStringArrayExtra("productIds").length);
    }
}

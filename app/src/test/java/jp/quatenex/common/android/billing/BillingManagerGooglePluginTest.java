package jp.quatenex.common.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.billing.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingManagerGooglePluginTest {

    private final List<Object[]> answers = new ArrayList<Object[]>();

    private final BillingListener listener = new BillingListener() {
        @Override
        public void onPurchased(boolean result, String productId, int errorStatus) {
            answers.add(new Object[] { "purchase", result, productId, errorStatus });
        }

        @Override
        public void onRestored(boolean result, List<String> productIds, int errorStatus) {
            answers.add(new Object[] { "restore", result, productIds, errorStatus });
        }
    };

    @After
    public void tearDown() {
        PlayBillingService.clearForTest();
    }

    @Test
    public void purchaseAndRestoreComeBackUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManagerPlugin plugin = PG.GOOGLE.getPlugin();

        plugin.purchase(activity, "stamp.pack.1", listener);
        plugin.restore(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, answers.size());
        assertEquals(false, answers.get(0)[1]);
        assertEquals("stamp.pack.1", answers.get(0)[2]);
        assertEquals(PlayBillingService.RESULT_BILLING_UNAVAILABLE, answers.get(0)[3]);
        assertEquals(true, answers.get(1)[1]);
        assertTrue(((List<?>) answers.get(1)[2]).isEmpty());
    }

    @Test
    public void onlyAPurchaseTheTestSetIsOwned() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayBillingService.setPurchasedForTest("frame.pack.2");
        BillingManagerPlugin plugin = PG.GOOGLE.getPlugin();

        plugin.purchase(activity, "frame.pack.2", listener);
        plugin.purchase(activity, "frame.pack.3", listener);
        plugin.restore(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(true, answers.get(0)[1]);
        assertEquals(false, answers.get(1)[1]);
        assertEquals(1, ((List<?>) answers.get(2)[2]).size());
        assertEquals("frame.pack.2", ((List<?>) answers.get(2)[2]).get(0));
    }
}

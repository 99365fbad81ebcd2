/*
 * Follows a push message end to end: an ordered broadcast reaches PushGCMBroadcastReceiver, which
 * starts PushGCMIntentService, which posts a notification whose tap intent goes through
 * StartActivityDispatchService to ProxyActivity and ShopTabActivity. The same test then toggles
 * the push switch in basic settings twice and waits each time until PushRegisterEx agrees with the
 * switch. StandIns is started once for the class and stopped after all its tests.
 */
package jp.quatenex.linecamera.android.common.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.jobs.StandIns;
import jp.quatenex.linecamera.android.settings.activity.SettingsBasicActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A push message becomes a notification whose tap opens the linked screen; the switch drives registration. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    private static StandIns standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.stop();
    }

    @Test
    public void pushShowsNotificationAndTapOpensLink_switchDrivesRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants these runtime permissions up front, including POST_NOTIFICATIONS, so no
        // permission check on the notification path or in the screens opened later stops the flow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // Marks the welcome as seen, so the screens started below go on with their own work.
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);

        // title is what the notification shows and clickEnd where its tap leads; here the stamp
        // shop, which ends in ShopTabActivity.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "New stamps").putExtra("message", "Have a look")
                .putExtra("clickEnd", NotificationUtil.STAMP_SHOP_SUB_URL)
                .addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // GCM delivers to the receiver as an ordered broadcast (its manifest entry asks for GCM's own permission).
        app.registerReceiver(new PushGCMBroadcastReceiver(), new IntentFilter(push.getAction()));
        // The null permission lets any receiver registered for the action get it, so the
        // dynamically registered receiver above is reached.
        app.sendOrderedBroadcast(push, null);
        // Runs the receiver on the main looper; it only asks to start the service, which
        // Robolectric records instead of running.
        ShadowLooper.idleMainLooper();
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(PushGCMIntentService.class.getName(), toService.getComponent().getClassName());
        // Built and created by hand, then given the recorded intent; onHandleIntent runs on this
        // thread, so the notification is posted before the next line.
        PushGCMIntentService service = Robolectric.buildIntentService(PushGCMIntentService.class, toService).create().get();
        service.onHandleIntent(toService);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification: none, or a second post, fails here.
        assertEquals(1, shown.size());
        assertEquals("New stamps", shadowOf(shown.get(0)).getContentTitle().toString());

        // The intent saved inside the notification's PendingIntent, which is what a tap would
        // send.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(StartActivityDispatchService.class.getName(), tap.getComponent().getClassName());
        // Delivers the tap intent to the dispatch service as a start request with flags 0 and
        // start id 1.
        Robolectric.buildService(StartActivityDispatchService.class, tap).create().startCommand(0, 1);
        // Advances the main looper by one second so delayed work posted by the dispatch service
        // runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> started = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) started.add(i.getComponent().getClassName());
        assertTrue(started.toString(), started.contains(ProxyActivity.class.getName()));
        assertTrue(started.toString(), started.contains(ShopTabActivity.class.getName()));

        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist.
        SettingsBasicActivity basic = Robolectric.buildActivity(SettingsBasicActivity.class).setup().get();
        View pushSwitch = basic.findViewById(R.id.push_notification_checkbox);
        pushSwitch.performClick();
        // isSelected is the state the click produced; registration is stored on another executor,
        // so wait for it before comparing.
        waitRegistered(pushSwitch.isSelected());
        assertEquals(pushSwitch.isSelected(), PushRegisterEx.instance().isRegistered());
        // A second click flips the switch back, so both registering and unregistering are checked.
        pushSwitch.performClick();
        waitRegistered(pushSwitch.isSelected());
        assertEquals(pushSwitch.isSelected(), PushRegisterEx.instance().isRegistered());
    }

    /** Until the registration that the switch asked for is stored (on the app's own executor), up to 30 s. */
    private static void waitRegistered(boolean registered) throws InterruptedException {
        // Polls every 10 ms; on timeout it returns quietly and the assertEquals after the call
        // reports the mismatch.
        long end = System.currentTimeMillis() + 30000;
        while (PushRegisterEx.instance().isRegistered() != registered && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }
}

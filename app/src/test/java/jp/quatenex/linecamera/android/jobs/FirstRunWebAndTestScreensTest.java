/*
 * Drives the app's first-run and entry screens under Robolectric. Each test builds an activity,
 * clicks views or calls its web client, then reads the next started intent to see which screen it
 * opened. StandIns is started once for the class and stopped after it; only the web view test uses
 * its notice base URL. Before each test the application is fetched and four runtime permissions
 * are granted, and a test that needs a denial revokes one itself. Preferences are singletons
 * shared across tests, so each test first sets the welcome flag it relies on.
 */
package jp.quatenex.linecamera.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.CustomWebviewActivity;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.PermissionActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.activity.TextInputActivity;
import jp.quatenex.linecamera.android.activity.etc.WelcomeActivity;
import jp.quatenex.linecamera.android.common.migration.MigrationActivity;
import jp.quatenex.linecamera.android.common.migration.MigrationPreference;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.settings.activity.SettingsMainActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsSkinAndHomeActivity;
import jp.quatenex.linecamera.android.test.CameraMainTestActivity;
import jp.quatenex.linecamera.android.test.GTMTestActivity;
import jp.quatenex.linecamera.android.test.MainTestActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The web view, the first-run and maintenance screens, the test screens. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunWebAndTestScreensTest {
    /**
     * Shared by every test in the class; it is started in startStandIns and stopped in
     * stopStandIns.
     */
    private static StandIns standIns;
    private Application app;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.stop();
    }

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        // Granting these before each test keeps every test on the granted path unless it denies
        // one; the first test denies READ_PHONE_STATE to reach the permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Pops one intent from the activity's queue of started activities, so repeated calls walk the
     * queue in order. It returns null once the queue is empty, and otherwise the class name of the
     * intent's component.
     */
    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void welcomeThenPermissionThenMigration() {
        // With the flag cleared, the first screen Home starts must be WelcomeActivity.
        AppPreferenceAsyncImpl.instance().setWelcomeShown(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        assertEquals(WelcomeActivity.class.getName(), next(home));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Clicking start must both record the flag and finish the welcome screen.
        welcome.findViewById(R.id.welcome_start_btn).performClick();
        assertTrue(AppPreferenceAsyncImpl.instance().isWelcomeShown());
        assertTrue(welcome.isFinishing());

        // Once welcomed, a missing phone-state permission leads to the permission screen.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        String started;
        boolean sawPermission = false;
        while ((started = next(home)) != null) sawPermission |= PermissionActivity.class.getName().equals(started);
        assertTrue(sawPermission);
        assertTrue(home.isFinishing());
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // The permission is granted before the click, so the request button goes straight on to
        // ProxyActivity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        permission.findViewById(R.id.permission_request_btn).performClick();
        assertEquals(ProxyActivity.class.getName(), next(permission));
        assertTrue(permission.isFinishing());

        // A pending skin migration opens MigrationActivity, which clears it and closes.
        MigrationPreference.instance().putNeedToSkinChanged(true);
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        assertEquals(MigrationActivity.class.getName(), next(home));
        MigrationActivity migration = Robolectric.buildActivity(MigrationActivity.class).setup().get();
        // The loop takes turns idling the main looper and sleeping 10 ms until the screen finishes
        // or 30 seconds pass. An interrupt ends the wait early, and the assertion below reports
        // either case.
        long end = System.currentTimeMillis() + 30000;
        while (!migration.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        assertTrue(migration.isFinishing());
        assertFalse(MigrationPreference.instance().isNeedToMigrate());
    }

    @Test
    public void webViewLoadsUrlAndPassesAppLinks() {
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
        // The notice base URL from StandIns plus a path, so the check compares against exactly the
        // URL handed in as PARAM_URL.
        String url = standIns.notice.getBaseUrl() + "/board/notice";
        Intent open = new Intent(app, CustomWebviewActivity.class).putExtra(CustomWebviewActivity.PARAM_URL, url);
        CustomWebviewActivity web = Robolectric.buildActivity(CustomWebviewActivity.class, open).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webview);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // Calls the installed WebViewClient directly with an app link. It must return true, so the
        // web view does not load the link itself; instead the activity starts screens,
        // CameraActivity among them, and finishes.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "linecamera://camera"));
        boolean sawCamera = false;
        String started;
        while ((started = next(web)) != null) sawCamera |= CameraActivity.class.getName().equals(started);
        assertTrue(sawCamera);
        assertTrue(web.isFinishing());
    }

    @Test
    public void testScreensStartWhatTheyName() {
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
        MainTestActivity main = Robolectric.buildActivity(MainTestActivity.class).setup().get();
        // rows and screens are parallel arrays, so clicking rows[i] must start screens[i]. Each
        // click's intent is popped right after the click, which keeps the queue at one entry per
        // click.
        int[] rows = { R.id.row_on_click_g_t_m_test, R.id.row_on_click_camera_btn, R.id.row_on_click_sharing_settings_btn,
                R.id.row_on_click_welcome_btn, R.id.row_on_click_migration };
        Class<?>[] screens = { GTMTestActivity.class, CameraMainTestActivity.class, SettingsMainActivity.class,
                WelcomeActivity.class, MigrationActivity.class };
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next(main));
        }
        // The text input row opens one text input screen, the one given its extras.
        main.findViewById(R.id.row_on_click_text_input_size_btn).performClick();
        assertEquals(TextInputActivity.class.getName(), next(main));
        assertEquals(null, next(main));
        // GTMTestActivity only has to build and set up without throwing.
        Robolectric.buildActivity(GTMTestActivity.class).setup();
        CameraMainTestActivity camera = Robolectric.buildActivity(CameraMainTestActivity.class).setup().get();
        // The rows of CameraMainTestActivity are checked the same way, with one click and one
        // popped intent each.
        camera.findViewById(R.id.row_on_click_home_btn).performClick();
        assertEquals(HomeActivity.class.getName(), next(camera));
        camera.findViewById(R.id.row_on_click_home_theme_setting_btn).performClick();
        assertEquals(SettingsSkinAndHomeActivity.class.getName(), next(camera));
        camera.findViewById(R.id.row_on_click_proxy_btn).performClick();
        assertEquals(ProxyActivity.class.getName(), next(camera));
    }
}

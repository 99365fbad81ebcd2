package jp.quatenex.linecamera.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.FrameShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.activity.SchemeActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.StampShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.TextFontDownloadDetailActivity;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.settings.activity.SettingsBasicActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsCameraActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsEditingActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsMainActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsOpenSourceLicenseActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsSavingActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsSerialNumberActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsSkinAndHomeActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsSpecialThanksActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 3 and 6: app links through SchemeActivity; the settings rows and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndSettingsTest {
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
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
    }

    private static List<String> started(Activity a) {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private void assertLink(String link, Class<?> expected) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SchemeActivity.class);
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, view).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(scheme.isFinishing());
        List<String> names = started(scheme);
        assertTrue(link + " -> " + names, names.contains(expected.getName()));
    }

    @Test
    public void job3_linksOpenTheirScreens_unknownOpensTheApp() {
        assertLink("linecamera://stamp/detail/1", StampShopSectionDetailActivity.class);
        assertLink("linecamera://stamp/category/1", ShopTabActivity.class);
        assertLink("aillis://stamp/store/1", StampShopListActivity.class);
        assertLink("linecamera://frame/detail/2", FrameShopSectionDetailActivity.class);
        assertLink("linecamera://frame/category/2", ShopTabActivity.class);
        assertLink("linecamera://font/detail/3", TextFontDownloadDetailActivity.class);
        assertLink("http://app-one.example/app/camera", CameraActivity.class);
        assertLink("linecamera://nothing/here", ProxyActivity.class);
    }

    @Test
    public void job6_settingsRowsOpenEachScreen() throws Exception {
        standIns.notice.setAppInfo("99.0.0", "99", "market://details?id=" + app.getPackageName());
        SettingsMainActivity main = Robolectric.buildActivity(SettingsMainActivity.class,
                new Intent(app, SettingsMainActivity.class)).setup().get();
        int[] rows = { R.id.row_on_home_theme_click, R.id.row_on_basic_setting_click, R.id.row_on_camera_setting_click,
                R.id.row_on_deco_setting_click, R.id.row_on_save_setting_click, R.id.row_on_click_serial_number,
                R.id.row_on_click_special_thanks, R.id.row_on_click_open_source_license };
        Class<?>[] screens = { SettingsSkinAndHomeActivity.class, SettingsBasicActivity.class, SettingsCameraActivity.class,
                SettingsEditingActivity.class, SettingsSavingActivity.class, SettingsSerialNumberActivity.class,
                SettingsSpecialThanksActivity.class, SettingsOpenSourceLicenseActivity.class };
        // The version check against the notice stand-in: its newer version shows the new mark.
        long end = System.currentTimeMillis() + 30000;
        while (main.findViewById(R.id.setting_version_new).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.setting_version_new).getVisibility());
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], next).setup().get();
            ShadowLooper.idleMainLooper();
            assertTrue(screens[i].getSimpleName(), screen.getWindow().getDecorView() != null);
        }

        SettingsOpenSourceLicenseActivity licences = Robolectric.buildActivity(SettingsOpenSourceLicenseActivity.class,
                new Intent(app, SettingsOpenSourceLicenseActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) licences.findViewById(R.id.open_source_license_text)).getText().length() > 0);
    }
}

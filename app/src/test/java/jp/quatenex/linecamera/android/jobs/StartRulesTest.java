/*
 * Checks two rules under Robolectric, with the StandIns servers running for the class. First, a
 * stamp/detail link with a non-numeric id finishes SchemeActivity and starts nothing except
 * possibly ProxyActivity. Second, the settings screen's new-version mark follows a part-by-part
 * comparison of the server's version name with the app's. Each version case sets the notice
 * server's app info, builds a fresh SettingsMainActivity and waits until that screen holds the
 * matching answer before reading the mark.
 */
package jp.quatenex.linecamera.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.SchemeActivity;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.settings.activity.SettingsMainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The rules the jobs rest on: a bad link id opens nothing; the version check compares version names part by part. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
    /**
     * Shared by every test in the class; created in startStandIns and stopped in stopStandIns.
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
        // Runs before each test, so every activity built afterwards has these permissions and sees
        // the welcome as already shown.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
    }

    @Test
    public void linkWithNonNumericIdOpensNothing() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("linecamera://stamp/detail/abc")).setClass(app, SchemeActivity.class);
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, view).setup().get();
        // Runs posted work so any start or finish the link triggers has happened before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertTrue(scheme.isFinishing());
        Intent next;
        // Each recorded intent may only target a class whose name ends in ProxyActivity; no intent
        // at all also passes.
        while ((next = shadowOf(scheme).getNextStartedActivity()) != null) {
            assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().endsWith("ProxyActivity"));
        }
    }

    @Test
    public void versionNamesCompareByParts() throws Exception {
        // The app is 1.0.0; without a version code the server's version name decides.
        assertEquals(View.VISIBLE, newMarkFor("1.0.10"));
        assertEquals(View.GONE, newMarkFor("1.0.0"));
        assertEquals(View.GONE, newMarkFor("0.9.12"));
    }

    private int newMarkFor(String serverVersion) throws Exception {
        standIns.notice.setAppInfo(serverVersion, "", "");
        // A new activity is built for each case, so the mark read below comes from this case's
        // answer.
        SettingsMainActivity main = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        View mark = main.findViewById(R.id.setting_version_new);
        // the screen has the stand-in's answer (it may come before or after setup returns) and set the mark from it
        long end = System.currentTimeMillis() + 30000;
        // Polls up to 30 s, checking the screen's own field rather than the server, since the
        // answer can arrive during setup or after it.
        while (!servedTo(main, serverVersion) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails unless the screen holds this version's answer, so the visibility returned is the
        // one set from it.
        assertTrue("version answer", servedTo(main, serverVersion));
        return mark.getVisibility();
    }

    private static boolean servedTo(SettingsMainActivity main, String version) {
        // Reads the private appInfoData field by reflection; it stays null until the screen has an
        // answer.
        AppInfoData info = ReflectionHelpers.getField(main, "appInfoData");
        return info != null && version.equals(info.version);
    }
}

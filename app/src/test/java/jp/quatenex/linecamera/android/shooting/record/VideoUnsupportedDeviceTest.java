/*
 * Opens Home with the welcome marked as shown and drains the activities it starts by itself. It
 * then taps the video tile while Build.VERSION.SDK_INT reads 15. The test checks that no activity
 * is started and that the latest dialog shows the unavailable-version message.
 */
package jp.quatenex.linecamera.android.shooting.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.jobs.StandIns;

/** On a phone below Android 4.1 (API 16) Home's video tile only says that video needs a newer Android. */
@RunWith(RobolectricTestRunner.class)
public class VideoUnsupportedDeviceTest {
    private static StandIns standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = StandIns.start(); // Home's shop and notice servers
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.stop();
    }

    @Test
    public void videoTileRefusesAnOldAndroid() {
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes each intent it returns, so this empty loop drains the
        // queue and the later null check sees only what the tile tap starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what Home starts by itself (the permission request)
        }
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten by reflection for the tap alone; the finally restores the real
        // value so that a throwing tap cannot leave 15 in place for later tests in the run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            home.onItemClick(null, null, 3, 3); // the video tile of Home's first page
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        assertNull(shadowOf(home).getNextStartedActivity());
        // The dialog's contentView field is read by reflection, and its text is compared with the
        // app's string resource.
        TextView content = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "contentView");
        assertEquals(home.getString(R.string.home_video_unavailable_version_android), content.getText().toString());
    }
}

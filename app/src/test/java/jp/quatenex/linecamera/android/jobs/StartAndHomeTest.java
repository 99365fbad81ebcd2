package jp.quatenex.linecamera.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.DrawModeActivity;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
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

/** Jobs 1 and 2: the start routes by the start-page preference; Home's tiles start their screens. */
@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {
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

    private static Intent launcher(Application app) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ProxyActivity.class);
    }

    @Test
    public void job1_startPageCameraOpensCamera_andCaptureIntentGoesToCamera() {
        BasicPreferenceAsyncImpl.instance().setUseHomeFlag(false);
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, launcher(app)).setup().get();
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("camera"));
        assertTrue(proxy.isFinishing());

        BasicPreferenceAsyncImpl.instance().setUseHomeFlag(true);
        proxy = Robolectric.buildActivity(ProxyActivity.class, launcher(app)).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());

        for (String action : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, "jp.quatenex.linecamera.android.IMAGE_CAPTURE" }) {
            Intent capture = new Intent(action).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(capture, 0);
            assertEquals(CameraActivity.class.getName(), info.activityInfo.name);
        }
    }

    @Test
    public void job2_homeTilesSettingsSwipeAndBack() {
        Intent toHome = new Intent(app, HomeActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().visible().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_menu_pager);
        assertEquals(2, pager.getAdapter().getCount());

        String[] page0 = { CameraActivity.class.getName(), null, EditActivity.class.getName(),
                CameraActivity.class.getName(), DrawModeActivity.class.getName(), ShopTabActivity.class.getName() };
        RecyclerView grid = grid(pager, 0);
        assertEquals(page0.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < page0.length; i++) {
            if (page0[i] == null) continue; // the album opens through the gallery stater
            tile(grid, i).performClick();
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertNotNull("tile " + i, started);
            assertEquals("tile " + i, page0[i], started.getComponent().getClassName());
        }

        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        RecyclerView grid1 = grid(pager, 1);
        assertEquals(4, grid1.getAdapter().getItemCount());
        // The sister apps aren't installed: B612 opens its store page, Foodie its download page.
        tile(grid1, 2).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        tile(grid1, 3).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        if (web == null) web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());

        home.findViewById(R.id.home_button_setting).performClick();
        assertEquals(SettingsMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.startCameraActivityFromGesture();
        assertEquals(CameraActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** The tile at position i, scrolled into view as a user would. */
    private static View tile(RecyclerView grid, int i) {
        grid.scrollToPosition(i);
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        return grid.findViewHolderForAdapterPosition(i).itemView;
    }

    private static RecyclerView grid(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof RecyclerView && ((RecyclerView) child).getChildCount() > 0
                    && ((RecyclerView) child).getAdapter().getItemCount() == (page == 0 ? 6 : 4)) {
                return (RecyclerView) child;
            }
        }
        throw new AssertionError("no grid for page " + page);
    }
}

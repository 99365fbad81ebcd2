/*
 * Covers the app's entry point and Home screen under Robolectric, with the StandIns servers
 * running for the whole class. The tests check that ProxyActivity routes by the use-home
 * preference and that capture intents resolve to CameraActivity. They also check that Home's tiles
 * and buttons start their screens, that the album tile leads through the gallery to the editor,
 * that the campaign tiles show the server's campaigns, and that a server notice appears as a
 * dialog on Home. Activities never really start one another: each test reads the intent recorded
 * on a shadow and, where it needs the next screen, builds that screen itself. Background loads are
 * awaited with waitFor.
 */
package jp.quatenex.linecamera.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.DrawModeActivity;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.LineGalleryActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.gallery.FakeMediaStore;
import jp.quatenex.linecamera.android.gallery.media.ImageFacade;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;
import jp.quatenex.linecamera.android.settings.activity.SettingsMainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.notice.NoticeServer;

/** The start routes by the start-page preference; Home's tiles start their screens, Home shows the notices. */
@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {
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

    /**
     * Builds the MAIN/LAUNCHER intent aimed at ProxyActivity, the entry point the start-page and
     * notice tests drive.
     */
    private static Intent launcher(Application app) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ProxyActivity.class);
    }

    @Test
    public void startPageCameraOpensCamera_andCaptureIntentGoesToCamera() {
        // With the use-home flag off, ProxyActivity must hand over to CameraActivity with a
        // "camera" extra and finish itself.
        BasicPreferenceAsyncImpl.instance().setUseHomeFlag(false);
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, launcher(app)).setup().get();
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("camera"));
        assertTrue(proxy.isFinishing());

        // The same launch with the flag on must go to HomeActivity instead.
        BasicPreferenceAsyncImpl.instance().setUseHomeFlag(true);
        proxy = Robolectric.buildActivity(ProxyActivity.class, launcher(app)).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(proxy).getNextStartedActivity().getComponent().getClassName());

        // Both the system capture action and the app's own action, limited to the app's package,
        // must resolve through the manifest to CameraActivity.
        for (String action : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, "jp.quatenex.linecamera.android.IMAGE_CAPTURE" }) {
            Intent capture = new Intent(action).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(capture, 0);
            assertEquals(CameraActivity.class.getName(), info.activityInfo.name);
        }
    }

    @Test
    public void homeTilesSettingsSwipeAndBack() {
        Intent toHome = new Intent(app, HomeActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().visible().get();
        // Runs posted work so the pager and its grids exist before grid() searches them.
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_menu_pager);
        assertEquals(2, pager.getAdapter().getCount());

        // Expected target for each of the seven tiles on the first page, in adapter order; null
        // marks the album and campaign tiles, which are skipped.
        String[] page0 = { CameraActivity.class.getName(), null, EditActivity.class.getName(),
                CameraActivity.class.getName(), DrawModeActivity.class.getName(), ShopTabActivity.class.getName(), null };
        RecyclerView grid = grid(pager, 0);
        assertEquals(page0.length, grid.getAdapter().getItemCount());
        for (int i = 0; i < page0.length; i++) {
            if (page0[i] == null) continue; // the album and the campaign: tests of their own
            tile(grid, i).performClick();
            ShadowLooper.idleMainLooper();
            // Consuming the intent here means a tile that starts nothing fails its assertNotNull
            // instead of reading the previous tile's intent.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertNotNull("tile " + i, started);
            assertEquals("tile " + i, page0[i], started.getComponent().getClassName());
        }

        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        RecyclerView grid1 = grid(pager, 1);
        assertEquals(3, grid1.getAdapter().getItemCount());
        // The sister apps aren't installed: B612 opens its store page, Foodie its download page.
        tile(grid1, 1).performClick();
        // This tile's intent is read from the application's shadow, not the activity's.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        tile(grid1, 2).performClick();
        Intent web = shadowOf(home).getNextStartedActivity();
        // The download-page intent is accepted from either the activity's shadow or the
        // application's.
        if (web == null) web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());

        home.findViewById(R.id.home_button_setting).performClick();
        assertEquals(SettingsMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The gesture path is called directly and must start CameraActivity, like the camera
        // tiles.
        home.startCameraActivityFromGesture();
        assertEquals(CameraActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Back on Home must finish the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * Predicate polled by waitFor; the lambdas below re-read view and model state each time it is
     * called.
     */
    interface Condition {
        boolean done();
    }

    /** Runs the main looper (its clock too) while background work goes on, until the condition holds or 60 s passed. */
    private static void waitFor(Condition condition) throws Exception {
        // Each round advances the main looper's clock by 50 ms and sleeps 10 ms of real time, so
        // both posted delays and other threads make progress. After 60 s the final assert fails
        // with "timed out".
        for (long end = System.currentTimeMillis() + 60000; !condition.done() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.done());
    }

    @Test
    public void albumSelectOpensThePhotoInTheEditor() throws Exception {
        // Adds one red photo under the camera DCIM folder of the fake media store; the returned
        // Uri is the one the editor must receive.
        FakeMediaStore.install();
        Uri photo = FakeMediaStore.addPhoto(ImageFacade.CAMERA_DCIM_PATH + "Camera/a.jpg", System.currentTimeMillis(), Color.RED);
        // Clears the GalleryModel singleton so the gallery builds a new model that includes the
        // photo just added.
        ReflectionHelpers.setStaticField(GalleryModel.class, "INSTANCE", null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().visible().get();
        // Tile 1 of the first page opens the album; the gallery is then built from the intent it
        // recorded.
        tile(grid((ViewPager) home.findViewById(R.id.home_menu_pager), 0), 1).performClick();
        final LineGalleryActivity gallery = Robolectric.buildActivity(LineGalleryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The model must be loaded and the loading layout gone before the bucket's first item is
        // opened.
        waitFor(() -> GalleryModel.getInstance().isLoaded() && gallery.findViewById(R.id.gallery_loading_layout).getVisibility() == View.GONE);
        gallery.openPhotoEnd(ImageFacade.INTERNAL_CAMERA_BUCKET_ID, "Camera",
                GalleryModel.getInstance().getMediaSet(ImageFacade.INTERNAL_CAMERA_BUCKET_ID, false).getItem(0));
        final FragmentManager fragments = gallery.getSupportFragmentManager();
        // Waits until the photo-end fragment exists, has a view, and shows a total count of "1",
        // the single photo added above.
        waitFor(() -> fragments.findFragmentByTag(LineGalleryActivity.TAG_PHOTO_END) != null
                && fragments.findFragmentByTag(LineGalleryActivity.TAG_PHOTO_END).getView() != null
                && "1".equals(((TextView) fragments.findFragmentByTag(LineGalleryActivity.TAG_PHOTO_END).getView()
                        .findViewById(R.id.infobar_top_total_count_textview)).getText().toString()));
        fragments.findFragmentByTag(LineGalleryActivity.TAG_PHOTO_END).getView().findViewById(R.id.btn_action).performClick();
        // peek leaves the intent recorded, so the next line can still take it with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        Intent editor = shadowOf(gallery).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
        // The editor's "edit" parameter must carry the Uri of the photo that was added.
        assertEquals(photo, ((EditParam) editor.getParcelableExtra("edit")).inputImageUri);
    }

    @Test
    public void campaignTilesShowTheServersCampaigns_aTapOpensItsLink() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().visible().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_menu_pager);
        final RecyclerView grid0 = grid(pager, 0);
        // Tile 6 is the last of the seven on page 0. Its title is read only after it becomes
        // visible, which the test waits for while the server is queried.
        waitFor(() -> tile(grid0, 6).getVisibility() == View.VISIBLE);
        assertEquals("Heart stamps", ((TextView) tile(grid0, 6).findViewById(R.id.home_item_title)).getText().toString());
        tile(grid0, 6).performClick();
        // Tapping the campaign must start a view of its link, here the stamp/detail/101 link.
        assertEquals(Uri.parse("linecamera://stamp/detail/101"), shadowOf(home).getNextStartedActivity().getData());

        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // The second campaign is expected on the first tile of page 1.
        View second = tile(grid(pager, 1), 0);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertEquals("New frames", ((TextView) second.findViewById(R.id.home_item_title)).getText().toString());
    }

    @Test
    public void aNoticeShowsOnHome() throws Exception {
        // Registered on the notice server before the launch, so the notice is available when Home
        // asks for notices.
        standIns.notice.addNotice(new NoticeServer.Entry("home1", "Maintenance", "Tonight 2:00-3:00", System.currentTimeMillis()));
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, launcher(app)).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(proxy).getNextStartedActivity()).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tonight 2:00-3:00", shadowOf(notice).getMessage().toString());
        // The dialog's context must wrap this HomeActivity, so the notice is tied to Home and not
        // to ProxyActivity.
        assertEquals(home, ((ContextWrapper) notice.getContext()).getBaseContext());
    }

    /** The tile at position i, scrolled into view as a user would. */
    private static View tile(RecyclerView grid, int i) {
        // Scrolling, then measuring and laying out at the grid's current size, makes RecyclerView
        // bind a holder at position i. Without this layout pass, findViewHolderForAdapterPosition
        // can return null for an off-screen tile.
        grid.scrollToPosition(i);
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        return grid.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Picks the pager child that is a RecyclerView with laid-out children and an item count of 7
     * for page 0 (3 for any other page). If no child matches, it throws an AssertionError.
     */
    private static RecyclerView grid(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof RecyclerView && ((RecyclerView) child).getChildCount() > 0
                    && ((RecyclerView) child).getAdapter().getItemCount() == (page == 0 ? 7 : 3)) {
                return (RecyclerView) child;
            }
        }
        throw new AssertionError("no grid for page " + page);
    }
}

/*
 * Drives the app under Robolectric against the servers that StandIns starts once for the whole
 * class. One test follows a stamp/detail link through SchemeActivity into
 * StampShopSectionDetailActivity, taps a section's sample thumbnail, checks the image list handed
 * to SampleImageActivity, pinches the shown image and waits for the full-size page. The other test
 * launches through ProxyActivity into HomeActivity, then waits for a launch log on the shop server
 * and for the Tag Manager screen name. Both tests poll the main looper between real sleeps, so
 * work on other threads can finish while posted UI work runs.
 */
package jp.quatenex.linecamera.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.Waits;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.activity.SampleImageActivity;
import jp.quatenex.linecamera.android.activity.SchemeActivity;
import jp.quatenex.linecamera.android.activity.StampShopSectionDetailActivity;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A section's sample images from the stand-in CDN with pinch zoom; the launch logs and GTM events. */
@RunWith(RobolectricTestRunner.class)
public class SampleImagesAndLogsTest {
    /**
     * Shared by both tests: it is created in startStandIns and stopped in stopStandIns, so the
     * servers live for the whole class.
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
        // Set before each test, so every activity built afterwards runs with these permissions
        // granted and with the welcome already marked as shown.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
    }

    @Test
    public void sectionSampleImagesFromCdnAndZoom() throws Exception {
        // The section's detail (from its link) shows the sample thumbnails above the items; a tap opens them large.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("linecamera://stamp/detail/101")).setClass(app, SchemeActivity.class);
        // setup() runs create, start and resume. The intents SchemeActivity starts are only
        // recorded on its shadow, and the loop below drains them.
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, link).setup().get();
        Intent toDetail = null;
        // Drains every recorded intent and keeps the last one aimed at
        // StampShopSectionDetailActivity, skipping intents for other screens.
        for (Intent i; (i = shadowOf(scheme).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(StampShopSectionDetailActivity.class.getName())) toDetail = i;
        }
        Activity detail = Robolectric.buildActivity(StampShopSectionDetailActivity.class, toDetail).setup().visible().get();
        ViewGroup pager = (ViewGroup) detail.findViewById(R.id.section_detail_pager);
        View thumb = null;
        // Polls up to 100 rounds, each a 100 ms sleep plus 100 ms of looper time (about 10 s),
        // until the page named "Basic hearts" has a shown first thumbnail. The pager's children
        // are rescanned each round because they can change between rounds.
        for (int t = 0; t < 100 && (thumb == null || !thumb.isShown()); t++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView name = (TextView) pager.getChildAt(i).findViewById(R.id.section_detail_name);
                if (name != null && "Basic hearts".equals(name.getText().toString())) {
                    thumb = pager.getChildAt(i).findViewById(R.id.section_detail_thumb_1);
                }
            }
        }
        // The click only records the started intent on the detail activity's shadow; it does not
        // build SampleImageActivity.
        thumb.performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        ArrayList<SampleImageActivity.ImageInfo> infos = open.getParcelableArrayListExtra(SampleImageActivity.PARAM_IMAGE_INFOS);
        assertEquals(2, infos.size());
        // Expected URLs are the shop base URL plus /cdn/stamp/101/. For the second image, the
        // thumbnail is 101_s2_type1.jpg and the original is 101_s2.jpg.
        String cdn = standIns.shop.getBaseUrl() + "/cdn/stamp/101/";
        assertEquals(cdn + "101_s2_type1.jpg", infos.get(1).thumbUrl);
        assertEquals(cdn + "101_s2.jpg", infos.get(1).origUrl);
        int[] at = new int[2];
        thumb.getLocationOnScreen(at);
        // beginRect of the first image must equal the tapped thumbnail's screen bounds, taken as
        // its screen location plus its width and height.
        assertEquals(new Rect(at[0], at[1], at[0] + thumb.getWidth(), at[1] + thumb.getHeight()), infos.get(0).beginRect);

        SampleImageActivity sample = Robolectric.buildActivity(SampleImageActivity.class, open).setup().visible().get();
        ImageView anim = (ImageView) sample.findViewById(R.id.post_animview);
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 s of real time for the animation view to get a drawable; the sleep lets
        // loading on other threads proceed.
        while (anim.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(anim.getDrawable());
        assertEquals("1 / 2", ((TextView) sample.findViewById(R.id.pager_index_text)).getText().toString());

        // Two fingers spreading apart zoom the image in, from the size it is shown at.
        float[] fitted = new float[9];
        // Captured before any touch, so the scale after the pinch can be compared with the scale
        // the image was fitted at.
        anim.getImageMatrix().getValues(fitted);
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = { props(0), props(1) };
        // First finger down at (100,100); a pointer count of 1 makes obtain use only the first
        // entry of ids and coords.
        anim.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, ids, coords(100, 100), 0, 0, 1, 1, 0, 0, 0, 0));
        // Second finger down: pointer index 1 is packed into the action bits with
        // ACTION_POINTER_INDEX_SHIFT. The fingers start 20 px apart on each axis, at (100,100) and
        // (120,120).
        anim.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, ids, coords(100, 100, 120, 120), 0, 0, 1, 1, 0, 0, 0, 0));
        // Each of the five moves spreads the fingers 15 px per axis, so at step 5 they sit at
        // (25,25) and (195,195): 170 px apart per axis instead of 20.
        for (int step = 1; step <= 5; step++) {
            anim.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, 2, ids,
                    coords(100 - step * 15, 100 - step * 15, 120 + step * 15, 120 + step * 15), 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The image matrix only reflects the pinch if the view has switched to the MATRIX scale
        // type.
        assertEquals(ImageView.ScaleType.MATRIX, anim.getScaleType());
        float[] zoomed = new float[9];
        anim.getImageMatrix().getValues(zoomed);
        assertTrue(zoomed[Matrix.MSCALE_X] > fitted[Matrix.MSCALE_X]);

        // The page shown first gets its original (320x240), not only its 80x60 thumbnail.
        View samplePager = sample.findViewById(R.id.sample_view_pager);
        // Pages are found by their position tag. The wait holds until page 0 shows a bitmap 320 px
        // wide, the original's width rather than the thumbnail's 80.
        Waits.waitFor(() -> {
            ImageView page = (ImageView) samplePager.findViewWithTag(0);
            return page != null && page.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 320;
        });
    }

    /**
     * Builds the pointer id and finger tool type for MotionEvent.obtain; ids 0 and 1 tell the two
     * fingers apart across events.
     */
    private static MotionEvent.PointerProperties props(int id) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = id;
        p.toolType = MotionEvent.TOOL_TYPE_FINGER;
        return p;
    }

    /**
     * Turns a flat x,y list into pointer coordinates, two values per pointer; for example,
     * coords(100,100,120,120) gives two pointers. Pressure and size are 1 for every pointer.
     */
    private static MotionEvent.PointerCoords[] coords(float... xy) {
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < c.length; i++) {
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
            c[i].pressure = 1;
            c[i].size = 1;
        }
        return c;
    }

    /**
     * True once any request logged by the shop server has a path starting with /log/launch; it is
     * rechecked in each polling round.
     */
    private static boolean launchLogged() {
        for (standin.shop.ShopServer.LogRecord r : standIns.shop.getLogs()) {
            if (r.path.startsWith("/log/launch")) return true;
        }
        return false;
    }

    @Test
    public void launchLogsAndGtmEvents() throws Exception {
        // A launcher intent lets ProxyActivity choose the next screen. Its first recorded intent
        // is then used to build HomeActivity by hand.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ProxyActivity.class);
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, launch).setup().get();
        Robolectric.buildActivity(HomeActivity.class, shadowOf(proxy).getNextStartedActivity()).setup();
        long end = System.currentTimeMillis() + 30000;
        // Polls up to 30 s, advancing both the looper and real time, since the launch log is not
        // sent synchronously during setup.
        while (!launchLogged() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // If the launch log never arrived, the failure message lists every request the server
        // logged.
        assertTrue(standIns.shop.getLogs().toString(), launchLogged());
        // Checks that HomeActivity has put its screen name into the Tag Manager data layer.
        assertEquals("activity.HomeActivity", TagManager.getInstance(app).getDataLayer().get("screenName"));
    }
}

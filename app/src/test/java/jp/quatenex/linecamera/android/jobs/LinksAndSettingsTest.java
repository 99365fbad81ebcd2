/*
 * Checks the app-link entry point and the settings screens under Robolectric. Links are fed to
 * SchemeActivity as VIEW intents, and the test asserts that it finishes and started the expected
 * screen. The settings tests click each row of SettingsMainActivity and build the screen that row
 * names. One test fetches the special thanks page from the shop base URL. The last test drives the
 * home background editor through a photo, a blur and a colour, then checks what HomeActivity
 * draws. StandIns is shared by the class, and before each test four permissions are granted and
 * the welcome flag is set.
 */
package jp.quatenex.linecamera.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.Editors;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.FrameShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.activity.SchemeActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.StampShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.TextFontDownloadDetailActivity;
import jp.quatenex.linecamera.android.common.home.HomeStyleApplier;
import jp.quatenex.linecamera.android.common.home.background.HomeBgGridItem;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** App links through SchemeActivity; the settings rows and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class LinksAndSettingsTest {
    /**
     * Shared by every test; it is started in startStandIns and stopped in stopStandIns.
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
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // Marked as shown so that the welcome flag stays the same in every test, whatever an
        // earlier test left in the singleton.
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
    }

    /**
     * Drains the whole started-activity queue, so a later call sees only intents started after
     * this one. Intents with no component, which are implicit ones, are skipped instead of failing
     * on a null component.
     */
    private static List<String> started(Activity a) {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            if (i.getComponent() != null) names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Builds SchemeActivity with an ACTION_VIEW intent for the link that is explicitly aimed at
     * it, then idles the main looper so posted work runs. It requires that the activity finished
     * and that the expected class is somewhere in everything it started; on failure the message
     * shows the link and the started list.
     */
    private void assertLink(String link, Class<?> expected) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SchemeActivity.class);
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, view).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(scheme.isFinishing());
        List<String> names = started(scheme);
        assertTrue(link + " -> " + names, names.contains(expected.getName()));
    }

    @Test
    public void linksOpenTheirScreens_unknownOpensTheApp() {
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
    public void fontLinkAtAColdStartLoadsTheFontListFirst() throws Exception {
        // Unlike assertLink, this does not idle the looper. The last started intent naming
        // TextFontDownloadDetailActivity is kept and used as-is to build the font screen, so its
        // extras carry id 301.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("linecamera://font/detail/301")).setClass(app, SchemeActivity.class);
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, view).setup().get();
        Intent detail = null;
        for (Intent i; (i = shadowOf(scheme).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(TextFontDownloadDetailActivity.class.getName())) detail = i;
        }
        TextFontDownloadDetailActivity font = Robolectric.buildActivity(TextFontDownloadDetailActivity.class, detail).setup().get();
        TextView name = (TextView) font.findViewById(R.id.font_detail_name);
        // Polls up to 100 times, 100 ms apart, idling the looper after each sleep, about 10
        // seconds in all, until the name text is non-empty. After that the name must match and the
        // download button must be enabled.
        for (int t = 0; t < 100 && name.getText().length() == 0; t++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Mono Oblique", name.getText().toString());
        assertTrue(font.findViewById(R.id.font_detail_download_btn).isEnabled());
    }

    @Test
    public void settingsRowsOpenEachScreen() throws Exception {
        // Sets the app info that the notice service reports, with version 99.0.0 and a market link
        // built from this app's package name.
        standIns.notice.setAppInfo("99.0.0", "99", "market://details?id=" + app.getPackageName());
        SettingsMainActivity main = Robolectric.buildActivity(SettingsMainActivity.class,
                new Intent(app, SettingsMainActivity.class)).setup().get();
        // rows and screens are parallel arrays. Each click's own intent is used to build that
        // screen, so any extras it carries pass through, and a screen counts as opened once set-up
        // yields a decor view.
        int[] rows = { R.id.row_on_home_theme_click, R.id.row_on_basic_setting_click, R.id.row_on_camera_setting_click,
                R.id.row_on_deco_setting_click, R.id.row_on_save_setting_click, R.id.row_on_click_serial_number,
                R.id.row_on_click_special_thanks, R.id.row_on_click_open_source_license };
        Class<?>[] screens = { SettingsSkinAndHomeActivity.class, SettingsBasicActivity.class, SettingsCameraActivity.class,
                SettingsEditingActivity.class, SettingsSavingActivity.class, SettingsSerialNumberActivity.class,
                SettingsSpecialThanksActivity.class, SettingsOpenSourceLicenseActivity.class };
        // The version check against the notice stand-in: its newer version shows the new mark.
        long end = System.currentTimeMillis() + 30000;
        // Polls every 10 ms for up to 30 seconds, idling the looper each time, so that the result
        // of the version check can reach the view.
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

        // Built a second time on its own, to check that the licence text is actually filled in and
        // not just that the screen opens.
        SettingsOpenSourceLicenseActivity licences = Robolectric.buildActivity(SettingsOpenSourceLicenseActivity.class,
                new Intent(app, SettingsOpenSourceLicenseActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) licences.findViewById(R.id.open_source_license_text)).getText().length() > 0);
    }

    @Test
    public void specialThanksIsThePageOfTheShopStandIn() throws Exception {
        SettingsSpecialThanksActivity thanks = Robolectric.buildActivity(SettingsSpecialThanksActivity.class,
                new Intent(app, SettingsSpecialThanksActivity.class)).setup().get();
        // The screen must load the shop's specialthanks path, and fetching that same URL must
        // return the heading. The \A delimiter makes Scanner return the whole stream as a single
        // token.
        String url = shadowOf((WebView) thanks.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(standIns.shop.getBaseUrl() + "/web/font/specialthanks", url);
        try (java.util.Scanner page = new java.util.Scanner(new URL(url).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("<h1>Special thanks</h1>"));
        }
    }

    /**
     * Native graphics mode gives bitmaps real pixels, and the pixel reads at the end of this test
     * depend on that.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeBackgroundBlurIsSavedAndDrawnAtFullSize() throws Exception {
        SettingsSkinAndHomeActivity skin = Robolectric.buildActivity(SettingsSkinAndHomeActivity.class,
                new Intent(app, SettingsSkinAndHomeActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        View root = skin.findViewById(R.id.root_view);
        View bg = skin.findViewById(R.id.home_image_bg);
        // The background must be exactly the root's size. Both sizes are compared as "WxH"
        // strings, so a failure shows both of them.
        assertEquals(root.getWidth() + "x" + root.getHeight(), bg.getWidth() + "x" + bg.getHeight());

        skin.onThemeBgSettingClick(null);
        // My photo, as the crop screen hands it back.
        assertTrue(Editors.photo("mine.jpg", 200, 300, Color.RED).renameTo(new File(app.getFilesDir(), "homeBgCropPhotoURI")));
        skin.onActivityResult(1003, Activity.RESULT_OK, new Intent("cropped"));
        // homeApplier is private, so it is read by reflection. The wait lasts until the preview's
        // selected value becomes -10 after the result is handled.
        final HomeStyleApplier preview = ReflectionHelpers.getField(skin, "homeApplier");
        waitFor(() -> preview.getPreviewBackground().getSelectedValue() == -10);
        SeekBar blur = (SeekBar) skin.findViewById(R.id.blurSeekBar);
        // The sliders lie below the grid: the user scrolls down to them.
        ScrollView scroll = (ScrollView) blur.getParent().getParent();
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        ShadowLooper.idleMainLooper();
        Rect shown = new Rect();
        assertTrue(blur.getGlobalVisibleRect(shown) && shown.height() == blur.getHeight());
        // A down and an up at the centre of the bar, sharing one timestamp, act as a tap that must
        // raise the progress above zero. Each event is recycled after it is dispatched.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent e = MotionEvent.obtain(now, now, action, blur.getWidth() / 2f, blur.getHeight() / 2f, 0);
            blur.dispatchTouchEvent(e);
            e.recycle();
        }
        assertTrue(blur.getProgress() > 0);
        // The blur is drawn on the background thread; the preview takes it once drawn.
        final int blurred = blur.getProgress();
        // The preview must take on the same blur as the slider before done is clicked. Done then
        // finishes the screen, and the saved background must carry that blur.
        waitFor(() -> preview.getPreviewBackground().blur == blurred);
        skin.findViewById(R.id.theme_setting_done_btn).performClick();
        assertTrue(skin.isFinishing());
        assertEquals(blurred, BasicPreferenceAsyncImpl.instance().getHomeBackground().blur);

        // Open again: the saved photo is previewed; a second photo cropped in the same run is previewed at once
        // and is what Home draws.
        final SettingsSkinAndHomeActivity second = Robolectric.buildActivity(SettingsSkinAndHomeActivity.class,
                new Intent(app, SettingsSkinAndHomeActivity.class)).setup().get();
        final HomeStyleApplier secondPreview = ReflectionHelpers.getField(second, "homeApplier");
        // The mask keeps alpha and the top four bits of red, so any opaque colour with red of at
        // least 0xF0 matches. This leaves room for small shifts in the decoded photo.
        waitFor(() -> (secondPreview.getCurrentBGColor() & 0xFFF00000) == 0xFFF00000); // the opaque red photo, drawn
        second.onThemeBgSettingClick(null);
        assertTrue(Editors.photo("mine2.jpg", 300, 200, Color.BLUE).renameTo(new File(app.getFilesDir(), "homeBgCropPhotoURI")));
        second.onActivityResult(1003, Activity.RESULT_OK, new Intent("cropped"));
        // This mask keeps alpha and the top bits of red and blue. 0xFF0000F0 needs an opaque pixel
        // with red below 0x10 and blue of at least 0xF0, which shows the blue photo has replaced
        // the red one; green is ignored.
        waitFor(() -> (secondPreview.getCurrentBGColor() & 0xFFF000F0) == 0xFF0000F0);
        second.findViewById(R.id.theme_setting_done_btn).performClick();
        // Home is built after done is clicked, so it reads the saved background; its centre pixel
        // must pass the same blue test.
        final ImageView secondHome = (ImageView) Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class))
                .setup().get().findViewById(R.id.home_image_bg);
        waitFor(() -> secondHome.getDrawable() instanceof BitmapDrawable);
        Bitmap blue = ((BitmapDrawable) secondHome.getDrawable()).getBitmap();
        assertEquals(0xFF0000F0, blue.getPixel(blue.getWidth() / 2, blue.getHeight() / 2) & 0xFFF000F0);

        // Open a third time: the second photo is previewed; a colour picked then is what Home draws.
        final SettingsSkinAndHomeActivity again = Robolectric.buildActivity(SettingsSkinAndHomeActivity.class,
                new Intent(app, SettingsSkinAndHomeActivity.class)).setup().get();
        final HomeStyleApplier reopened = ReflectionHelpers.getField(again, "homeApplier");
        waitFor(() -> (reopened.getCurrentBGColor() & 0xFFF000F0) == 0xFF0000F0);
        again.onThemeBgSettingClick(null);
        // Scans the adapter for the first item of type COLOR and clicks it by position, passing no
        // view.
        GridView grid = (GridView) again.findViewById(R.id.bgSelectGrid);
        int i = 0;
        while (((HomeBgGridItem) grid.getAdapter().getItem(i)).type != HomeBgGridItem.BgItemType.COLOR) i++;
        grid.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
        again.findViewById(R.id.theme_setting_done_btn).performClick();
        final ImageView home = (ImageView) Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class))
                .setup().get().findViewById(R.id.home_image_bg);
        waitFor(() -> home.getDrawable() instanceof BitmapDrawable);
        Bitmap drawn = ((BitmapDrawable) home.getDrawable()).getBitmap();
        // The centre pixel Home draws must equal that item's orgResParam1 exactly, so no mask is
        // used here.
        assertEquals(((HomeBgGridItem) grid.getAdapter().getItem(i)).orgResParam1, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
    }
}

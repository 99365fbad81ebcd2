package jp.quatenex.linecamera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.jobs.StandIns;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start as Android runs it: the server stand-ins first, CameraApplication.onCreate, then the launcher
 * ProxyActivity, which routes to Home. Prints what Home shows and writes target/home.png.
 * README: mvn -B install -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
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
    public void launcherShowsHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The configured application must be CameraApplication or a subclass, or the rest would
        // not run the app's own start-up.
        assertTrue(app instanceof CameraApplication);
        // Granted before launch so that permission checks made during start-up see these as held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ProxyActivity.class);
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, launch).setup().get();
        // getNextStartedActivity takes the earliest intent the proxy started, which must name the
        // home screen.
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(proxy.isFinishing());

        // visible() attaches the window so views are laid out with real sizes, which the
        // screenshot needs.
        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View root = home.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        describe(root, shown, "");
        System.out.println("Home shows:\n" + shown);
        // createBitmap throws when the width or height is 0, so the decor view must have been laid
        // out.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory, where a target directory must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(shown.length() > 0);
    }

    private static void describe(View v, StringBuilder out, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids other than NO_ID are looked up by name; others print without a name.
        String name = v.getId() != View.NO_ID && v.getId() > 0 ? safeName(v) : "";
        // TextViews show their text and other views their content description.
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        // A view with neither name nor text is not printed, but its children still are, one indent
        // deeper.
        if (name.length() > 0 || (text != null && text.length() > 0)) {
            out.append(indent).append(v.getClass().getSimpleName()).append(' ').append(name)
                    .append(text != null && text.length() > 0 ? " \"" + text + "\"" : "")
                    .append(v.isClickable() ? " [tap]" : "").append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                describe(((ViewGroup) v).getChildAt(i), out, indent + "  ");
            }
        }
    }

    private static String safeName(View v) {
        try {
            // An id with no resource entry makes getResourceEntryName throw
            // Resources.NotFoundException, a RuntimeException, and the view is then printed
            // unnamed.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}

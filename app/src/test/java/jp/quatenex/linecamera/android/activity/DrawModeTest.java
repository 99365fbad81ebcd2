/*
 * Drives DrawModeActivity started with a plain CameraParam: it taps the ratio and OK buttons, then
 * checks that the activity starts EditActivity with an EditParam marked as a sketch, opening on
 * the stamp tab and pointing at a non-empty file, and that the activity finishes. The editor is
 * started only after work off the tap's call stack, so the test polls for the started intent while
 * advancing the main looper. TestCameraApplication is the application so the app-wide bus and
 * first-resume flag start fresh for this test.
 */
package jp.quatenex.linecamera.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;

/**
 * Sketch mode: the drawing board chosen on DrawModeActivity, opened as the home screen
 * opens it on a fresh install, is written to a file and handed to the editor, which starts on the
 * stamp tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawModeTest {

    @Test
    public void nextWritesTheBoardAndOpensTheEditorOnStamps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front so the board can be written without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, DrawModeActivity.class).putExtra("camera", new CameraParam());
        DrawModeActivity activity = Robolectric.buildActivity(DrawModeActivity.class, intent).setup().get();

        // The ratio button picks the board before OK commits it.
        activity.findViewById(R.id.ratio_btn).performClick();
        activity.findViewById(R.id.ok_btn).performClick();
        Intent next = null;
        // A 30 s wall-time bound; each round advances the looper clock by 20 ms and sleeps 10 ms
        // so background threads get time too.
        long end = System.currentTimeMillis() + 30000;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // getNextStartedActivity removes the intent it returns and gives null while none has
            // been started, so the loop ends on the first one.
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(10);
        }
        if (next == null) {
            fail("the editor was not opened");
        }
        assertEquals(EditActivity.class.getName(), next.getComponent().getClassName());
        EditParam param = next.getParcelableExtra("edit");
        assertNotNull(param);
        assertEquals(PhotoInputType.SKETCH, param.photoInputType);
        assertEquals(EditType.STAMP, param.startEditType);
        // The EditParam's uri is read as a plain file path, which holds for a file uri; the board
        // must exist and be non-empty.
        File board = new File(param.inputImageUri.getPath());
        assertTrue(board.isFile() && board.length() > 0);
        assertTrue(activity.isFinishing());
    }
}

package jp.quatenex.linecamera.android.edit.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.StampDrawActivity;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;

/**
 * Jobs 1 and 3 (stamps): the stamp tab's stamp button opens the shop; from its draw button, the
 * hand-drawn stamp returned by the drawing screen is placed on the photo; a move and a delete are
 * each taken back by undo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampEditorTest {
    private Application app;
    private File photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the filter list's first-run intro is not what this test looks at
        AppPreferenceAsyncImpl.instance().setFilterIntroShown(true);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(90, 140, 200));
        photo = new File(app.getCacheDir(), "stamp_photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @Test
    public void drawnStampIsPlacedMovedDeletedAndUndone() throws Exception {
        EditParam editParam = new EditParam(new CameraParam());
        editParam.inputImageUri = Uri.fromFile(photo);
        editParam.photoInputType = PhotoInputType.LC_GALLERY;
        Intent intent = new Intent(app, EditActivity.class).putExtra("edit", editParam);
        final EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        waitFor(() -> activity.getEditFragment() != null && activity.getEditFragment().isResumed());
        EditFragment fragment = activity.getEditFragment();
        final StampCtrl ctrl = fragment.getStampCtrl();

        // the user opens the stamp tab; its stamp button opens the stamp shop, left with back
        activity.findViewById(R.id.stamp_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.stamp_list_btn).performClick();
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && ShopTabActivity.class.getName().equals(next.getComponent().getClassName());
        });
        shadowOf(activity).getNextStartedActivity();
        assertFalse(activity.findViewById(R.id.brush_btn).isEnabled());
        fragment.onActivityResult(1337, Activity.RESULT_CANCELED, new Intent().putExtra("shopType", ShopType.STAMP));
        assertTrue(activity.findViewById(R.id.brush_btn).isEnabled());

        // the draw button opens the drawing screen
        activity.findViewById(R.id.stamp_draw_btn).performClick();
        waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && StampDrawActivity.class.getName().equals(next.getComponent().getClassName());
        });

        // the drawing screen hands back the uri of the drawing it kept as a my stamp
        Bitmap drawing = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        drawing.eraseColor(Color.RED);
        MyStampHelper.addSafeBitmapToMemoryCache(new SafeBitmap(drawing, "myStamp_drawn_test"));
        fragment.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("resultPhotoUri", "myStamp_drawn_test"));
        waitFor(() -> ctrl.getFocusedStamp() != null);
        final StampObject stamp = ctrl.getFocusedStamp();
        assertTrue(stamp.isVisible);
        assertEquals(1, ctrl.getDeletableCount());

        float x0 = stamp.getCenterX();
        float y0 = stamp.getCenterY();
        ctrl.onScroll(new Point((int) x0 + 30, (int) y0), -30, 0);
        ctrl.onTransformEnd();
        assertEquals(x0 + 30, stamp.getCenterX(), 1f);
        ctrl.undo();
        assertEquals(x0, stamp.getCenterX(), 1f);
        assertEquals(y0, stamp.getCenterY(), 1f);

        ctrl.onClickStampDeleteBtn();
        waitFor(() -> !stamp.isVisible);
        assertEquals(0, ctrl.getDeletableCount());
        ctrl.undo();
        assertTrue(stamp.isVisible);
        assertEquals(1, ctrl.getDeletableCount());
        assertFalse(ctrl.isAllStampHidden());
    }
}

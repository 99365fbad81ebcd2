/*
 * Runs the photo stamp flow end to end. It opens the editor on a generated 400 by 300 photo of
 * rgb(90, 140, 200), presses the stamp tab and its photo button, and hands a red picked photo back
 * through EditFragment.onActivityResult. Robolectric only records started intents, so the crop and
 * border screens are built by hand from the intents their callers recorded, and each result is
 * passed back by hand. Last, it checks the focused stamp, the MYSTAMP_PHOTO history row and the
 * centre pixel of the JPEG saved through the content resolver.
 */
package jp.quatenex.linecamera.android.edit.stamp;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import jp.quatenex.linecamera.android.Editors;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.crop.CropBorderActivity;
import jp.quatenex.linecamera.android.crop.CropPhotoStampActivity;
import jp.quatenex.linecamera.android.crop.view.CropImageView;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;

/**
 * Photo stamp: the stamp tab's photo button opens the album; the picked photo is cropped
 * to a shape and bordered, then placed on the photo as a stamp, kept in the photo stamp history and
 * saved with the photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStampTest {

    /**
     * Peeks first, so the recorded intent is removed with getNextStartedActivity only once it
     * targets the given screen class.
     */
    private static Intent waitForStarted(final ShadowActivity shadow, final Class<?> screen) throws Exception {
        // A one-element array, because the lambda cannot assign to a local variable.
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = shadow.peekNextStartedActivity();
            if (next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                started[0] = shadow.getNextStartedActivity();
                return true;
            }
            return false;
        });
        return started[0];
    }

    @Test
    public void albumPhotoIsCroppedPlacedAndKeptInHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final EditActivity activity = Editors.open(Editors.photo("photo_stamp_base.jpg", 400, 300, Color.rgb(90, 140, 200))).get();
        EditFragment fragment = activity.getEditFragment();
        final StampCtrl ctrl = fragment.getStampCtrl();

        activity.findViewById(R.id.stamp_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.stamp_photo_btn).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        assertNotNull("the album opens", album);

        // the album hands back the picked photo; the shape crop screen opens on it
        fragment.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Editors.photo("picked.jpg", 400, 300, Color.RED))));
        Intent cropIntent = waitForStarted(shadowOf(activity), CropPhotoStampActivity.class);
        final CropPhotoStampActivity crop = Robolectric.buildActivity(CropPhotoStampActivity.class, cropIntent).setup().get();
        final CropImageView cropView = (CropImageView) crop.findViewById(R.id.photo_stamp_image);
        // The next button is pressed only once the crop view has its highlight.
        waitFor(() -> cropView.getHighlightView() != null);
        crop.findViewById(R.id.photo_stamp_next).performClick();

        // the border screen opened by the crop keeps the plain style
        Intent borderIntent = waitForStarted(shadowOf(crop), CropBorderActivity.class);
        final CropBorderActivity border = Robolectric.buildActivity(CropBorderActivity.class, borderIntent).setup().get();
        // (the border screen's photo is loaded in the background)
        waitFor(() -> ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(border, "bitmapParam"), "getBitmap") != null);
        border.findViewById(R.id.ok).performClick();
        waitFor(border::isFinishing);
        // The border screen's result is handed to the crop screen by hand, with the border intent
        // as the request.
        shadowOf(crop).receiveResult(borderIntent, Activity.RESULT_OK, shadowOf(border).getResultIntent());
        waitFor(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // The crop screen's result goes to the fragment, which should then focus a new stamp.
        fragment.onActivityResult(1003, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        waitFor(() -> ctrl.getFocusedStamp() != null);
        final String id = ctrl.getFocusedStamp().stampItem.id;
        assertTrue(id, id.startsWith("mystamp_"));
        // Exactly one deletable stamp exists after the placement.
        assertEquals(1, ctrl.getDeletableCount());
        // Polls the MYSTAMP_PHOTO history until an entry carries the new stamp's id.
        waitFor(() -> {
            for (HistoryDao.HistoryDaoItem item : DBContainer.instance().historyDao.getMyStampList(HistoryType.MYSTAMP_PHOTO)) {
                if (id.equals(item.name)) {
                    return true;
                }
            }
            return false;
        });

        // the stamp shows the picked photo, on screen and in the saved JPEG (at the photo's centre)
        assertNotNull(ctrl.getFocusedStamp().getStampBitmap().getBitmap());
        activity.findViewById(R.id.next_btn).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHARE") != null);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The last insert's DATA column gives the saved file's path, which is decoded back to
        // check pixels.
        Bitmap saved = BitmapFactory.decodeFile(inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.DATA));
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The base photo has red 90 and blue 200, so a centre with red above 200 and blue below 80
        // shows the red picked photo drawn over it.
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 200 && Color.blue(centre) < 80);
    }
}

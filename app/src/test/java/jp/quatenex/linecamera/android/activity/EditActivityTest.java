/*
 * Tests the photo editor on a generated 640x480 JPEG, opened either as from the gallery through
 * Editors.open or, for another app's edit request, through start. Each test drives controls by
 * clicks, touches or direct controller calls, then waits with Waits.waitFor until the shown bitmap
 * object changes, since rendering finishes after the call that asked for it. Checks cover the
 * first tab, filters and favourites, auto level, the compare button, zoom, rotation, the prompt on
 * leaving, and both save paths, which share filterTwiceAutoLevelAndRotate and
 * assertTurnedAndLevelled. setUp rewrites the photo before each test.
 */
package jp.quatenex.linecamera.android.activity;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.Editors;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.controller.FilterCtrlImpl;
import jp.quatenex.linecamera.android.edit.filter.FilterListModel;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.edit.fx.Fx2CtrlImpl;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2EditType;
import jp.quatenex.linecamera.android.edit.model.EditType;

/**
 * The photo editor started as the gallery starts it (an EditParam for a photo file).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {

    /**
     * Set afresh in setUp for each test.
     */
    private Application app;
    private File photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions let the editor read the photo file and write the saved one.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the filter list's intro was seen before
        AppPreferenceAsyncImpl.instance().setFilterIntroShown(true);
        // A 640x480 photo in four colour bands, darker than full range so auto level has work.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // For x 0..639, v = 60 + x*100/640 runs 60..159, so red runs 60..159, green v-20+(y%40)
        // runs 40..178 and blue v/2 runs 30..79; at x=320, y=45 that gives v=110 and
        // rgb(110,95,55). No channel reaches 200 before levelling.
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                int v = 60 + (x * 100 / 640);
                bitmap.setPixel(x, y, Color.rgb(v, v - 20 + (y % 40), v / 2));
            }
        }
        // The file is written to the cache directory, replacing any earlier copy.
        photo = new File(app.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    private EditActivity startFromGallery() throws Exception {
        return Editors.open(photo).get();
    }

    /**
     * Like Editors.open but with the caller's intent, and without its permission and intro setup,
     * which setUp already did.
     */
    private EditActivity start(Intent intent) throws Exception {
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        final EditActivity activity = controller.get();
        waitFor(() -> activity.getEditFragment() != null && activity.getEditFragment().isResumed());
        return activity;
    }

    /**
     * True only when the most recently shown dialog is a CustomAlertDialog still showing; an older
     * dialog under a newer one is not seen.
     */
    private static boolean asking() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog instanceof CustomAlertDialog && dialog.isShowing();
    }

    /**
     * The casts assume the picture view holds a BitmapDrawable; each render sets a new bitmap
     * object, so tests compare references to detect a render.
     */
    private static Bitmap shownPhoto(EditActivity activity) {
        ImageView view = (ImageView) activity.findViewById(R.id.picture_image);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void openingAPhotoShowsItWithTheMenuBarAndTheFilterTabFirst() throws Exception {
        EditActivity activity = startFromGallery();
        EditFragment fragment = activity.getEditFragment();

        // The crop source keeps the full decoded 640x480 size.
        assertEquals(640, activity.getCropSourceImage().getWidth());
        assertEquals(480, activity.getCropSourceImage().getHeight());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gnb_menubar_layout).getVisibility());
        assertEquals(EditType.FILTER, fragment.getEditModel().getEditType());
        assertTrue(activity.findViewById(R.id.filter_btn).isSelected());
    }

    @Test
    public void choosingAFilterRendersItAndAFavouriteIsKept() throws Exception {
        final EditActivity activity = startFromGallery();
        EditFragment fragment = activity.getEditFragment();
        FilterCtrlImpl filterCtrl = (FilterCtrlImpl) fragment.getFilterCtrl();
        final Bitmap before = shownPhoto(activity);

        // Calls the list's item click directly, with a null parent and the position
        // FilterListModel computes for SEPIA, instead of tapping the list.
        filterCtrl.onItemClick(null, new FilterListModel().filterModelToPosition(FilterModel.SEPIA));
        // Reference inequality: it waits for a different bitmap object, not for different pixels.
        waitFor(() -> shownPhoto(activity) != before);

        assertEquals(FilterModel.SEPIA, fragment.getEditModel().getFilterModel());
        assertEquals(FilterModel.SEPIA, filterCtrl.getCurrentFilterHolder().filterModel);

        int opacityBefore = filterCtrl.getCurrentFilterHolder().opacity;
        SeekBar opacity = (SeekBar) activity.findViewById(R.id.filter_opacity_seekbar);
        // Half the seekbar's maximum must differ from the starting opacity for the check below to
        // mean anything.
        opacity.setProgress(opacity.getMax() / 2);
        assertNotEquals(opacityBefore, filterCtrl.getCurrentFilterHolder().opacity);

        activity.findViewById(R.id.filter_favorite_btn).performClick();
        // Runs the tasks the tap posted so the favourite is stored before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CameraStatePreferenceAsyncImpl.instance().getFilterFavoriteList().contains(FilterModel.SEPIA.getTypeId()));
    }

    @Test
    public void autoLevelChangesThePhotosPixels() throws Exception {
        final EditActivity activity = startFromGallery();
        EditFragment fragment = activity.getEditFragment();
        // Opens the tab that holds auto level; idling lets that tab build before its controller is
        // used.
        activity.findViewById(R.id.filter_fx2_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Bitmap before = shownPhoto(activity);
        int pixelBefore = before.getPixel(10, 10);

        ((Fx2CtrlImpl) fragment.getFx2Ctrl()).onItemClick(null, Fx2EditType.AUTO_LEVEL.ordinal());
        waitFor(() -> shownPhoto(activity) != before);

        assertTrue(fragment.getFilterHandler().getFx2Model().isAutoLevel());
        // Before levelling, pixel (10,10) is about rgb(61,51,30): v = 60 + 1000/640 = 61, green 61
        // - 20 + 10 = 51, blue 30.
        assertNotEquals(pixelBefore, shownPhoto(activity).getPixel(10, 10));
    }

    @Test
    public void holdingCompareAgainDuringItsFadeOutBringsTheMenusBack() throws Exception {
        EditActivity activity = startFromGallery();
        View compare = activity.findViewById(R.id.original_button);
        final ImageView original = (ImageView) activity.findViewById(R.id.original_picture_image);
        final View menus = activity.findViewById(R.id.deco_overlay_btn_layout);
        int shown = menus.getVisibility();

        // Press, release, press, release at event times 0, 10, 20 and 30 ms, so the second press
        // comes during the first release's fade-out.
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 5, 5, 0));
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 5, 5, 0));
        // Once the original has hidden again, the menus must be back at the visibility they had
        // before the presses.
        waitFor(() -> original.getVisibility() == View.GONE);
        assertEquals(shown, menus.getVisibility());
    }

    @Test
    public void holdingCompareShowsTheOriginalAndZoomScalesTheView() throws Exception {
        EditActivity activity = startFromGallery();
        EditFragment fragment = activity.getEditFragment();
        View compare = activity.findViewById(R.id.original_button);
        ImageView original = (ImageView) activity.findViewById(R.id.original_picture_image);

        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, original.getVisibility());
        // While held, the original view shows the very bitmap object that getCropImage returns.
        assertTrue(((BitmapDrawable) original.getDrawable()).getBitmap() == activity.getCropImage());
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Zooming to 2x must report a scale within 0.01 of 2.
        fragment.getScaleUtil().zoomImmediately(2f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2f, fragment.getScaleUtil().getScale(), 0.01f);
    }

    @Test
    public void rotatingInTheTransformTabTurnsThePhoto() throws Exception {
        final EditActivity activity = startFromGallery();
        activity.findViewById(R.id.transform_btn).performClick();
        // The rotate button only exists once the transform tab has inflated, so the test waits for
        // it.
        waitFor(() -> activity.findViewById(R.id.transform_rotate_btn) != null);

        activity.findViewById(R.id.transform_rotate_btn).performClick();
        // After a quarter turn the 640x480 photo is taller than wide.
        waitFor(() -> shownPhoto(activity).getHeight() > shownPhoto(activity).getWidth());

        assertEquals(EditType.TRANSFORM, activity.getEditFragment().getEditModel().getEditType());
        assertTrue(activity.getEditFragment().getPhotoTransformer().isEdited());
    }

    @Test
    public void leavingAfterAChangeAsksFirst() throws Exception {
        final EditActivity activity = startFromGallery();
        final Bitmap before = shownPhoto(activity);
        ((FilterCtrlImpl) activity.getEditFragment().getFilterCtrl())
                .onItemClick(null, new FilterListModel().filterModelToPosition(FilterModel.SEPIA));
        waitFor(() -> shownPhoto(activity) != before);

        // A tooltip on screen takes the first back; the next one asks.
        for (int i = 0; i < 3 && !asking(); i++) {
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(asking());
        // The editor must still be open while it asks.
        assertTrue(!activity.isFinishing());
    }

    /**
     * Sepia, then natural, then auto level, then a turn: the editor's photo outlives each render
     * (a render with nothing to apply hands the photo itself back).
     */
    private static void filterTwiceAutoLevelAndRotate(final EditActivity activity) throws Exception {
        EditFragment fragment = activity.getEditFragment();
        FilterCtrlImpl filterCtrl = (FilterCtrlImpl) fragment.getFilterCtrl();
        // Each filter waits for its own render, so the second starts after the first has been
        // shown.
        for (FilterModel filter : new FilterModel[] { FilterModel.SEPIA, FilterModel.NATURAL }) {
            final Bitmap before = shownPhoto(activity);
            filterCtrl.onItemClick(null, new FilterListModel().filterModelToPosition(filter));
            waitFor(() -> shownPhoto(activity) != before);
        }
        activity.findViewById(R.id.filter_fx2_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Bitmap before = shownPhoto(activity);
        ((Fx2CtrlImpl) fragment.getFx2Ctrl()).onItemClick(null, Fx2EditType.AUTO_LEVEL.ordinal());
        waitFor(() -> shownPhoto(activity) != before);
        // Auto level must keep NATURAL as the chosen filter.
        assertEquals(FilterModel.NATURAL, fragment.getEditModel().getFilterModel());

        activity.findViewById(R.id.transform_btn).performClick();
        waitFor(() -> activity.findViewById(R.id.transform_rotate_btn) != null);
        activity.findViewById(R.id.transform_rotate_btn).performClick();
        waitFor(() -> shownPhoto(activity).getHeight() > shownPhoto(activity).getWidth());
        // The renders must not have recycled the source bitmap.
        assertTrue(!activity.getCropSourceImage().isRecycled());
    }

    /** The photo saved upright and auto levelled: its red reaches beyond the 60-160 it had. */
    private static void assertTurnedAndLevelled(File saved) {
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        // (the turn may lose a pixel to rounding)
        assertEquals(480, bitmap.getWidth(), 1);
        assertEquals(640, bitmap.getHeight());
        int maxRed = 0;
        // Samples every 8th pixel both ways, 60 by 80 = 4800 samples on a 480x640 image.
        for (int y = 0; y < bitmap.getHeight(); y += 8) {
            for (int x = 0; x < bitmap.getWidth(); x += 8) {
                maxRed = Math.max(maxRed, Color.red(bitmap.getPixel(x, y)));
            }
        }
        // The source reds top out at 159, so a red above 200 shows that levelling stretched the
        // range.
        assertTrue("max red " + maxRed, maxRed > 200);
    }

    @Test
    public void nextSavesAJpegWithExifRegistersItAndOpensShare() throws Exception {
        final EditActivity activity = startFromGallery();
        filterTwiceAutoLevelAndRotate(activity);

        activity.findViewById(R.id.next_btn).performClick();
        // The share fragment appears only after saving has finished.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHARE") != null);

        // The first insert into the content resolver is taken as the saved photo's media row,
        // whose DATA column holds the file path.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        File saved = new File(values.getAsString(MediaStore.Images.Media.DATA));
        // The file must land in the app's own folder under DCIM.
        assertTrue(saved.getParentFile().getPath().endsWith("DCIM/LINECamera"));
        // An EXIF image length of 640 matches the turned photo's height.
        assertEquals("640", new ExifInterface(saved.getPath()).getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
        assertTurnedAndLevelled(saved);
    }

    @Test
    public void anEditRequestFromAnotherAppAnswersWithTheSavedPhoto() throws Exception {
        File output = new File(app.getCacheDir(), "answer.jpg");
        // An ACTION_EDIT with a file uri and EXTRA_OUTPUT is how another app asks for an edit; the
        // answer must be RESULT_OK with the output uri as its data, and the output file must hold
        // the edited photo.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(photo), app, EditActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        final EditActivity activity = start(intent);
        filterTwiceAutoLevelAndRotate(activity);

        activity.findViewById(R.id.next_btn).performClick();
        // The editor finishes on its own once it has written the answer, so the wait ends when
        // isFinishing turns true.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(output), shadowOf(activity).getResultIntent().getData());
        assertTurnedAndLevelled(output);
    }
}

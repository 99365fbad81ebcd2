package jp.quatenex.linecamera.android.edit.stamp;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.content.ContentValues;
import android.support.v4.graphics.ColorUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.Editors;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.activity.StampDrawActivity;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.edit.adapter.StampShopListAdapter;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.jobs.StandIns;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;

/**
 * Stamps: the stamp tab's stamp button opens the shop; from its draw button, the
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
        photo = Editors.photo("stamp_photo.jpg", 400, 300, Color.rgb(90, 140, 200));
    }

    @Test
    public void drawnStampIsPlacedMovedDeletedAndUndone() throws Exception {
        SkinController.INSTANCE.setSkin(SkinType.PINK); // (a light skin: its icons and labels are dark)
        final EditActivity activity = Editors.open(photo).get();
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
        // the menu bar's icons (3:1) and the stamp buttons' labels (4.5:1) read on what is drawn behind them
        Bitmap shot = screen(activity);
        for (int id : new int[] { R.id.transform_btn, R.id.filter_btn, R.id.beauty_btn, R.id.next_btn,
                R.id.stamp_photo_btn, R.id.stamp_draw_btn, R.id.stamp_undo_btn }) {
            View view = activity.findViewById(id);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            int behind = shot.getPixel(at[0] + 2, at[1] + view.getHeight() / 2);
            boolean label = view instanceof TextView;
            int shown = label ? ((TextView) view).getCurrentTextColor() : shot.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
            assertTrue(activity.getResources().getResourceEntryName(id), ColorUtils.calculateContrast(shown, behind) >= (label ? 4.5 : 3));
        }
        ctrl.undo();
        assertEquals(x0, stamp.getCenterX(), 1f);
        assertEquals(y0, stamp.getCenterY(), 1f);

        IntPredicate red = c -> Color.red(c) > 200 && Color.blue(c) < 80;
        assertTrue(spot(screen(activity), red)[2] > 0);
        ctrl.onClickStampDeleteBtn();
        waitFor(() -> !stamp.isVisible);
        assertEquals(0, ctrl.getDeletableCount());
        // once its animation has ended the deleted stamp is gone from the screen; undo brings it back
        assertTrue(spot(screen(activity), red)[2] <= 0);
        ctrl.undo();
        assertTrue(spot(screen(activity), red)[2] > 0);
        assertTrue(stamp.isVisible);
        assertEquals(1, ctrl.getDeletableCount());
        assertFalse(ctrl.isAllStampHidden());
    }

    /** Closing the detail editor leaves the stamp where it was and the stamp buttons usable. */
    @Test
    public void detailEditorClosesWithTheStampInPlace() throws Exception {
        final EditActivity activity = Editors.open(photo).get();
        final StampCtrl ctrl = activity.getEditFragment().getStampCtrl();
        final StampObject stamp = placeDrawnStamp(activity, "myStamp_detail_test");
        float x0 = stamp.getCenterX();
        float y0 = stamp.getCenterY();
        float zoom0 = stamp.getZoomLevel().x;

        activity.findViewById(R.id.detail_edit_btn).performClick();
        waitFor(() -> !ctrl.isStampAnimating());
        activity.findViewById(R.id.detail_close_btn).performClick();
        waitFor(() -> !ctrl.isStampAnimating());
        assertEquals(x0, stamp.getCenterX(), 1f);
        assertEquals(y0, stamp.getCenterY(), 1f);
        assertEquals(zoom0, stamp.getZoomLevel().x, 0.01f);
        assertTrue(activity.findViewById(R.id.stamp_list_btn).isEnabled());
    }

    /**
     * A stamp chosen in the stamp shop (against the shop stand-in) comes back to the editor
     * and is placed on the photo; a pinch scales and turns it and the detail editor flips it (undo
     * takes each back), the layer button lowers a second stamp under it, and clear all hides both
     * until undo.
     */
    @Test
    public void shopStampIsPlacedTransformedLayeredClearedAndUndone() throws Exception {
        StandIns standIns = StandIns.start();
        try {
            ActivityController<EditActivity> editor = Editors.open(photo);
            final EditActivity activity = editor.get();
            EditFragment fragment = activity.getEditFragment();
            final StampCtrl ctrl = fragment.getStampCtrl();

            activity.findViewById(R.id.stamp_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.stamp_list_btn).performClick();
            final Intent[] shopIntent = new Intent[1];
            waitFor(() -> {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && ShopTabActivity.class.getName().equals(next.getComponent().getClassName())) {
                    shopIntent[0] = next;
                }
                return shopIntent[0] != null;
            });
            final ShopTabActivity shop = Robolectric.buildActivity(ShopTabActivity.class, shopIntent[0]).setup().get();
            // the shop adds its tabs once the stand-in's overview is loaded
            waitFor(() -> shadowOf(shop.getTabHost()).getSpecByTag("stamp" + StampTabType.KIRAKIRA) != null);
            Intent tab = shadowOf(shadowOf(shop.getTabHost()).getSpecByTag("stamp" + StampTabType.KIRAKIRA)).getContentAsIntent();
            final StampShopListActivity list = Robolectric.buildActivity(StampShopListActivity.class, tab).setup().get();

            // the user taps the first stamp once the list shows it; the shop hands it back
            final ListView grid = (ListView) list.findViewById(R.id.stamp_grid);
            final View[] cell = new View[1];
            waitFor(() -> {
                grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 480, 1600);
                for (int i = 0; i < grid.getChildCount() && cell[0] == null; i++) {
                    Object tag = grid.getChildAt(i).getTag();
                    if (tag instanceof StampShopListAdapter.ViewHolder && ((StampShopListAdapter.ViewHolder) tag).stampArray != null
                            && ((StampShopListAdapter.ViewHolder) tag).imgIcon[0].getTag(R.id.safe_bitmap_tag) != null) {
                        cell[0] = ((StampShopListAdapter.ViewHolder) tag).imgIcon[0];
                    }
                }
                return cell[0] != null;
            });
            list.onClickItem(cell[0]);
            waitFor(list::isFinishing);
            Intent result = shadowOf(list).getResultIntent();

            // the editor gets the result while paused and places the stamp when it resumes
            editor.pause();
            fragment.onActivityResult(1337, shadowOf(list).getResultCode(), result);
            editor.resume();
            waitFor(() -> ctrl.getFocusedStamp() != null && ctrl.getFocusedStamp().isVisible);
            final StampObject stamp = ctrl.getFocusedStamp();
            assertEquals(101L, stamp.stampItem.sectionId);

            // a two-finger pinch across the stamp scales it up and turns it
            float cx = stamp.getCenterX();
            float cy = stamp.getCenterY();
            float zoom0 = stamp.getZoomLevel().x;
            float angle0 = stamp.getAngle();
            ctrl.onMultiDown(new float[] { cx - 20, cy, cx + 20, cy });
            Point mid = new Point((int) cx, (int) cy);
            // the first step only takes the fingers' angle; the second turns the line by 45 degrees
            ctrl.onMultiScroll(mid, mid, 40, 40, new float[] { cx - 20, cy - 4, cx + 20, cy + 4 });
            double first = Math.toDegrees(Math.atan2(8, 40));
            float r = 30f;
            float dx = (float) (r * Math.cos(Math.toRadians(first + 45)));
            float dy = (float) (r * Math.sin(Math.toRadians(first + 45)));
            ctrl.onMultiScroll(mid, mid, 40, 60, new float[] { cx - dx, cy - dy, cx + dx, cy + dy });
            ctrl.onMultiUp();
            ctrl.onTransformEnd();
            float turned = (stamp.getAngle() - angle0 + 360f) % 360f;
            assertTrue("zoom " + zoom0 + " -> " + stamp.getZoomLevel().x, stamp.getZoomLevel().x > zoom0 * 1.2f);
            assertEquals("angle " + angle0 + " -> " + stamp.getAngle(), 45f, turned, 2f);
            ctrl.undo();
            assertEquals(zoom0, stamp.getZoomLevel().x, 0.01f);
            assertEquals(angle0 % 360f, stamp.getAngle() % 360f, 0.5f);

            // the detail editor's flip button mirrors the stamp; closing keeps it, undo takes it back
            // (the stand-in's stamp art is one colour, so a two-colour original is cached in its place)
            Bitmap before = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            before.eraseColor(Color.RED);
            before.setPixel(0, 16, Color.BLUE);
            BeanContainerImpl.instance().getBean("bigImageMemoryCacher", ImageMemoryCacherImpl.class)
                    .addSafeBitmapToCache(stamp.originalImgUrl, new SafeBitmap(before, stamp.originalImgUrl));
            activity.findViewById(R.id.detail_edit_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.detail_flip_btn).performClick();
            waitFor(() -> ctrl.getBitmapFromFocusedStamp() != null && ctrl.getBitmapFromFocusedStamp().getBitmap() != null
                    && ctrl.getBitmapFromFocusedStamp().getBitmap().getPixel(31, 16) == Color.BLUE);
            assertEquals(Color.RED, ctrl.getBitmapFromFocusedStamp().getBitmap().getPixel(0, 16));
            activity.findViewById(R.id.detail_close_btn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(stamp.decoImageProperties.isFliped);
            assertTrue(stamp.isManualEditStamp);
            ctrl.undo();
            assertFalse(stamp.decoImageProperties.isFliped);
            assertFalse(stamp.isManualEditStamp);
            assertEquals(stamp.originalImgUrl, stamp.imgUrl);

            // a tap off the stamp places a second one above it; the layer button lowers it again
            ctrl.setFocusStamp(null);
            ctrl.onSingleTapUp(new Point((int) cx + 60, (int) cy + 40), true);
            final StampObject second = ctrl.getFocusedStamp();
            assertTrue(second != null && second != stamp);
            waitFor(() -> second.isVisible);
            assertEquals(0, ctrl.stampList.indexOf(second));
            View down = activity.findViewById(R.id.stamp_zindex_down_btn);
            assertTrue(down.isEnabled());
            down.performClick();
            assertEquals(1, ctrl.stampList.indexOf(second));
            assertEquals(0, ctrl.stampList.indexOf(stamp));

            // clear all hides both; one undo shows them again
            ctrl.clearAllStamp(false);
            waitFor(() -> !stamp.isVisible && !second.isVisible);
            assertTrue(ctrl.isAllStampHidden());
            ctrl.undo();
            assertTrue(stamp.isVisible && second.isVisible);
            assertEquals(2, ctrl.getDeletableCount());
        } finally {
            standIns.stop();
        }
    }

    /** A stamp dragged onto the trash comes back where it was before the drag on undo. */
    @Test
    public void stampDraggedToTheTrashComesBackInPlaceOnUndo() throws Exception {
        final EditActivity activity = Editors.open(photo).get();
        final StampCtrl ctrl = activity.getEditFragment().getStampCtrl();
        final StampObject stamp = placeDrawnStamp(activity, "myStamp_trash_test");
        float x0 = stamp.getCenterX();
        float y0 = stamp.getCenterY();

        // the only step on the undo stack is this drag, which ends on the trash below the photo
        int down = activity.getWindow().getDecorView().getHeight();
        ctrl.onScroll(new Point((int) x0, (int) y0 + down), 0, -down);
        ctrl.onTransformEnd();
        waitFor(() -> !stamp.isVisible);
        ctrl.undo();
        assertTrue(stamp.isVisible);
        assertEquals(x0, stamp.getCenterX(), 1f);
        assertEquals(y0, stamp.getCenterY(), 1f);
    }

    /** A stamp whose picture is not shown yet leaves the save canvas as it found it for what is drawn next. */
    @Test
    public void stampWithoutItsPictureLeavesTheSaveCanvasAsItWas() throws Exception {
        final EditActivity activity = Editors.open(photo).get();
        final StampCtrl ctrl = activity.getEditFragment().getStampCtrl();
        placeDrawnStamp(activity, "myStamp_unshown_test").stampImageView.setImageDrawable(null);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        ctrl.drawCombineBitmap(null, canvas, 2f, 10, 20, 0, false);
        assertEquals(1, canvas.getSaveCount());
        assertTrue(canvas.getMatrix().isIdentity());
    }

    /** Opens the stamp tab and places a red drawn stamp, as the drawing screen hands it back. */
    private static StampObject placeDrawnStamp(EditActivity activity, String uri) throws Exception {
        EditFragment fragment = activity.getEditFragment();
        final StampCtrl ctrl = fragment.getStampCtrl();
        activity.findViewById(R.id.stamp_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap drawing = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        drawing.eraseColor(Color.RED);
        MyStampHelper.addSafeBitmapToMemoryCache(new SafeBitmap(drawing, uri));
        fragment.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("resultPhotoUri", uri));
        waitFor(() -> ctrl.getFocusedStamp() != null && ctrl.getFocusedStamp().isVisible);
        return ctrl.getFocusedStamp();
    }

    /** The centre and size of the pixels that pass the test, as {x, y, w, h}. */
    /** The editor's window as drawn now. */
    private static Bitmap screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }

    private static float[] spot(Bitmap b, IntPredicate test) {
        int minX = b.getWidth(), minY = b.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (test.test(b.getPixel(x, y))) {
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x); minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
            }
        }
        return new float[] { (minX + maxX + 1) / 2f, (minY + maxY + 1) / 2f, maxX + 1 - minX, maxY + 1 - minY };
    }

    /**
     * A photo turned and flipped, with a stamp placed off centre, saves edge to edge, and the
     * stamp sits at the spot of the photo where the screen shows it.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void turnedPhotoSavesEdgeToEdgeWithTheStampWhereTheScreenShowsIt() throws Exception {
        final EditActivity activity = Editors.open(photo).get();
        final EditFragment fragment = activity.getEditFragment();
        final StampCtrl ctrl = fragment.getStampCtrl();
        final ImageView stage = (ImageView) activity.findViewById(R.id.picture_image);

        activity.findViewById(R.id.transform_btn).performClick();
        waitFor(() -> activity.findViewById(R.id.transform_rotate_btn) != null);
        activity.findViewById(R.id.transform_rotate_btn).performClick();
        waitFor(() -> !fragment.getPhotoTransformer().isCropAnimation() && stage.getDrawable().getIntrinsicHeight() > stage.getDrawable().getIntrinsicWidth());
        final Drawable turned = stage.getDrawable();
        activity.findViewById(R.id.transform_flip_btn).performClick();
        waitFor(() -> !fragment.getPhotoTransformer().isCropAnimation() && stage.getDrawable() != turned);

        activity.findViewById(R.id.stamp_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.stamp_draw_btn).performClick();
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
        Bitmap drawing = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        drawing.eraseColor(Color.RED);
        MyStampHelper.addSafeBitmapToMemoryCache(new SafeBitmap(drawing, "myStamp_turned_test"));
        fragment.onActivityResult(6, Activity.RESULT_OK, new Intent().putExtra("resultPhotoUri", "myStamp_turned_test"));
        waitFor(() -> ctrl.getFocusedStamp() != null && ctrl.getFocusedStamp().isVisible);
        StampObject stamp = ctrl.getFocusedStamp();
        ctrl.onScroll(new Point((int) stamp.getCenterX() + 90, (int) stamp.getCenterY() - 120), -90, 120);
        ctrl.onTransformEnd();
        ctrl.setFocusStamp(null);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap screen = screen(activity);
        float[] shownPhoto = spot(screen, c -> Math.abs(Color.blue(c) - 200) < 12 && Math.abs(Color.green(c) - 140) < 12);
        float[] shownStamp = spot(screen, c -> Color.red(c) > 200 && Color.blue(c) < 80);

        activity.findViewById(R.id.next_btn).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHARE") != null);
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        Bitmap saved = BitmapFactory.decodeFile(values.getAsString(MediaStore.Images.Media.DATA));
        float[] savedPhoto = spot(saved, c -> Math.abs(Color.blue(c) - 200) < 12 && Math.abs(Color.green(c) - 140) < 12);
        float[] savedStamp = spot(saved, c -> Color.red(c) > 200 && Color.blue(c) < 80);

        // turned to 3:4 (at least 640 px), photo on every edge
        assertEquals(480, saved.getWidth(), 1);
        assertEquals(640, saved.getHeight());
        assertEquals(saved.getWidth(), savedPhoto[2], 0);
        assertEquals(saved.getHeight(), savedPhoto[3], 0);
        // the stamp keeps its place relative to the photo's top left, at the screen's scale
        float scale = saved.getWidth() / shownPhoto[2];
        assertEquals((shownStamp[0] - (shownPhoto[0] - shownPhoto[2] / 2)) * scale, savedStamp[0], 2f);
        assertEquals((shownStamp[1] - (shownPhoto[1] - shownPhoto[3] / 2)) * scale, savedStamp[1], 2f);
    }
}

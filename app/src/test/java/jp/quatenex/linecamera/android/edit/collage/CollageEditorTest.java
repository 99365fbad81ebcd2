/*
 * Tests the collage editor with real touches and button clicks under Robolectric, using photos
 * generated in a FakeMediaStore. openWithAlbumPhotos starts EditActivity in collage mode, the way
 * the gallery's collage choice does. touch, drag and tap turn layer or view coordinates into
 * window events. chooseLayout, setHeader and findLayoutView search the horizontal layout list.
 * clickable and pickLastColour work the palette rows. code sorts pixels into colour buckets so the
 * screen and a saved photo can be compared. The tests cover the grid flow through ratio and the
 * free layout, a collage started from the home screen, a saved free collage, and palette margins.
 */
package jp.quatenex.linecamera.android.edit.collage;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.home.model.HomeMenu;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrl;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageTrashCtrl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutRatioType;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteProperties;
import jp.quatenex.linecamera.android.common.widget.horizontallist.HorizontalListView;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageFrameView;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageLayoutView;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.edit.stamp.StampObject;
import jp.quatenex.linecamera.android.gallery.FakeMediaStore;
import jp.quatenex.linecamera.android.gallery.media.ImageFacade;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;

/**
 * The collage editor opened with three album photos, as the gallery's collage choice opens it:
 * a layout picked from the list takes the photos, a dragged photo swaps with another or goes to
 * the trash, the tap menu replaces one from the album, the palette sets the border colour, the
 * ratio button steps the ratio, and the free layout shows the photos as stamps with background,
 * border and shadow colours of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
public class CollageEditorTest {

	/**
	 * A finger on the screen at a point of the editor's touch layer (deco_main_layout), dispatched
	 * through the window as the system does.
	 */
	private static void touch(Activity activity, int action, Point at, long downTime) {
		// Adds the layer's window offset to the point. For example, a layer at (0,120) and a point
		// (50,60) give an event at (50,180). Idling after each event lets posted handlers run
		// before the next event.
		int[] layer = new int[2];
		activity.findViewById(R.id.deco_main_layout).getLocationInWindow(layer);
		activity.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.x + layer[0], at.y + layer[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A point of the collage layout in the touch layer's coordinates. */
	private static Point inLayer(EditActivity activity, Point point) {
		// Adds the collage layout's window offset and subtracts the layer's. For example, a
		// collage at (0,200), a layer at (0,120) and a point (10,10) give (10,90).
		int[] layer = new int[2];
		activity.findViewById(R.id.deco_main_layout).getLocationInWindow(layer);
		int[] collage = new int[2];
		activity.findViewById(R.id.collage_layout).getLocationInWindow(collage);
		return new Point(point.x + collage[0] - layer[0], point.y + collage[1] - layer[1]);
	}

	/**
	 * Holds the press for pressMs of looper time so long-press timers can fire. It then makes five
	 * moves, each a fifth further with integer division, and lets 100 ms pass after each. For
	 * example, going from (0,0) to (100,50), step 2 lands at (40,20).
	 */
	private static void drag(EditActivity activity, Point from, Point to, long pressMs) {
		long down = SystemClock.uptimeMillis();
		touch(activity, MotionEvent.ACTION_DOWN, from, down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pressMs));
		for (int step = 1; step <= 5; step++) {
			touch(activity, MotionEvent.ACTION_MOVE, new Point(from.x + (to.x - from.x) * step / 5, from.y + (to.y - from.y) * step / 5), down);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		touch(activity, MotionEvent.ACTION_UP, to, down);
	}

	/**
	 * getLeft and getTop are relative to the parent, and the result is passed to inLayer as a
	 * point of the collage layout. Halving uses integer division.
	 */
	private static Point centre(CollageFrameView view) {
		return new Point(view.getLeft() + view.getWidth() / 2, view.getTop() + view.getHeight() / 2);
	}

	/** The collage editor opened with album photos of these colours, as the gallery's collage choice opens it. */
	private static EditActivity openWithAlbumPhotos(int... colours) throws Exception {
		// Storage permissions are granted before the editor reads the photos. FakeMediaStore must
		// be installed before addPhoto, which writes c0.jpg, c1.jpg and so on in the cache
		// directory, one per colour in order.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		FakeMediaStore.install();
		ArrayList<Uri> photos = new ArrayList<Uri>();
		for (int i = 0; i < colours.length; i++) {
			photos.add(FakeMediaStore.addPhoto(new File(app.getCacheDir(), "c" + i + ".jpg").getPath(), 1000L * i, colours[i]));
		}
		// Collage mode needs the edit mode and the photo input type both set to COLLAGE, with the
		// camera launch type NULL. The URIs travel inside the EditParam under the "edit" extra.
		EditParam param = new EditParam(new CameraParam());
		param.cameraParam.setCameraLaunchType(CameraLaunchType.NULL);
		param.editMode = EditMode.COLLAGE;
		param.photoInputType = PhotoInputType.COLLAGE;
		param.collageUriList = photos;
		Intent intent = new Intent(app, EditActivity.class).putExtra("edit", param);
		final EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		// setup() can return before the edit fragment exists or is resumed, so the helper polls
		// for both.
		waitFor(() -> activity.getEditFragment() != null && activity.getEditFragment().isResumed());
		return activity;
	}

	@Test
	public void photosFollowTheLayoutListDragTapMenuTrashAndColours() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final EditActivity activity = openWithAlbumPhotos(Color.RED, Color.GREEN, Color.BLUE);
		final CollageCtrl ctrl = activity.getEditFragment().getCollageController();
		final CollageLayoutView layoutView = (CollageLayoutView) activity.findViewById(R.id.collage_layout);
		// A collage opened this way starts at the 1:1 ratio, which the ratio step later in the
		// test relies on.
		assertEquals(CollageLayoutRatioType.ONE_TO_ONE, ctrl.getCollageModel().layoutRatio);

		// The layout list: a grid of four frames takes the three photos in order.
		final HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.collage_layout_list);
		waitFor(() -> list.getChildCount() > 1);
		// The set of four-frame layouts folds and unfolds; set and layout rows keep their own views.
		for (int fold = 0; fold < 2; fold++) {
			final int shown = list.getChildCount();
			View set = setHeader(list, 4);
			// The second argument is the header's adapter position: the first visible position
			// plus its index among the children.
			list.performItemClick(set, list.getFirstVisiblePosition() + list.indexOfChild(set), 0);
			waitFor(() -> list.getChildCount() != shown);
		}
		chooseLayout(list, false, 4);
		final CollageLayoutModel four = ctrl.getCurrentLayoutModel();
		assertEquals(4, four.getFrameSize());
		// f3 holding a photo shows all three photos are placed. With only three photos, f4 stays
		// empty.
		waitFor(() -> layoutView.getChildFrameViews().size() == 4 && layoutView.findFrameViewByFrameId("f3").hasPhoto());
		String first = four.getPathByFrameId("f1");
		String second = four.getPathByFrameId("f2");
		assertTrue(first.endsWith("c0.jpg"));
		assertFalse(layoutView.findFrameViewByFrameId("f4").hasPhoto());

		// A long press on a photo drags it; dropped on another frame, the two swap.
		Point from = inLayer(activity, centre(layoutView.findFrameViewByFrameId("f1")));
		Point to = inLayer(activity, centre(layoutView.findFrameViewByFrameId("f2")));
		// The 1500 ms hold is well beyond the system long-press timeout, so the press turns into a
		// drag rather than a tap.
		drag(activity, from, to, 1500);
		assertEquals(second, four.getPathByFrameId("f1"));
		assertEquals(first, four.getPathByFrameId("f2"));

		// A tap on a photo opens its menu; the album's answer replaces that photo.
		long down = SystemClock.uptimeMillis();
		// DOWN and UP at the same point with no wait between form a tap. The following 1000 ms of
		// looper time lets the menu dialog show.
		touch(activity, MotionEvent.ACTION_DOWN, to, down);
		touch(activity, MotionEvent.ACTION_UP, to, down);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.tap_menu_take_album).performClick();
		// The album request is captured, and its answer, a new yellow photo's Uri as data, is fed
		// back through receiveResult.
		Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri replacement = FakeMediaStore.addPhoto(new File(app.getCacheDir(), "c3.jpg").getPath(), 3000L, Color.YELLOW);
		shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(replacement));
		waitFor(() -> four.getPathByFrameId("f2").endsWith("c3.jpg"));
		// Only the tapped frame changes; f1 keeps the photo it got from the swap.
		assertEquals(second, four.getPathByFrameId("f1"));

		// A photo dragged onto the trash, which shows while dragging, leaves the collage.
		final CollageTrashCtrl trash = ctrl.getTrashController();
		long press = SystemClock.uptimeMillis();
		// The trash only shows while a drag is under way, so the press on f1 is held until the
		// trash view is shown and has a width.
		touch(activity, MotionEvent.ACTION_DOWN, from, press);
		waitFor(() -> trash.trashContentView.isShown() && trash.trashContentView.getWidth() > 0);
		Rect bin = new Rect();
		// The hit rectangle is in the trash's parent coordinates, and its centre is used directly
		// as a touch-layer point.
		trash.trashContentView.getHitRect(bin);
		touch(activity, MotionEvent.ACTION_MOVE, new Point(bin.centerX(), bin.centerY()), press);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(activity, MotionEvent.ACTION_UP, new Point(bin.centerX(), bin.centerY()), press);
		// f1 held the second photo after the swap; removing it takes the album list from three to
		// two.
		waitFor(() -> ctrl.getCollageModel().albumMediaList.size() == 2);
		assertFalse(layoutView.findFrameViewByFrameId("f1").hasPhoto());

		// The colour button opens the palette; a colour picked there becomes the border colour.
		ColorPaletteProperties before = ctrl.getCollageModel().getGridOutterBorderProperties(false);
		activity.findViewById(R.id.collage_detail_btn).performClick();
		activity.findViewById(R.id.collage_grid_type_menu_color_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The palette is a bottom panel: the collage's upper half stays in sight above it.
		int[] palette = new int[2];
		int[] collage = new int[2];
		activity.findViewById(R.id.collage_color_parent_layout).getLocationInWindow(palette);
		layoutView.getLocationInWindow(collage);
		// The palette's top must lie below the collage's vertical midpoint, in window coordinates.
		assertTrue(palette[1] > collage[1] + layoutView.getHeight() / 2);
		pickLastColour(activity);
		assertNotEquals(before, ctrl.getCollageModel().getGridOutterBorderProperties(false));

		activity.findViewById(R.id.collage_ratio_btn).performClick();
		// One click steps the ratio from 1:1 to 4:3.
		assertEquals(CollageLayoutRatioType.FOUR_TO_THREE, ctrl.getCollageModel().layoutRatio);
		// The buttons, now below the 4:3 collage, lie over the crop view's stage mask there.
		ViewGroup stage = (ViewGroup) activity.findViewById(R.id.deco_main_layout);
		// A higher child index draws later, so the button bar's parent sits above the crop view in
		// deco_main_layout.
		assertTrue(stage.indexOfChild((View) activity.findViewById(R.id.collage_ratio_btn).getParent()) > stage.indexOfChild(activity.findViewById(R.id.picture_cropview)));
		// Changing the ratio keeps the same layout model and marks the collage as changed by the
		// user.
		assertEquals(four, ctrl.getCurrentLayoutModel());
		assertTrue(ctrl.isModifiedByUser());

		// The free layout: the two photos become collage stamps, with colours and a shadow of their own.
		activity.findViewById(R.id.collage_layout_btn).performClick();
		chooseLayout(list, true, 0);
		final StampCtrl stamps = activity.getEditFragment().getStampCtrl();
		// The two photos still in the collage become two stamps once the free layout is chosen.
		waitFor(() -> stamps.getStampCount() == 2);

		// A collage stamp dragged onto the trash leaves the collage.
		View layer = activity.findViewById(R.id.deco_main_layout);
		StampObject photo = null;
		// Scans the layer on a 20 px grid for the first point holding a stamp. If none is found,
		// photo stays null and the next line throws.
		for (int y = 0; photo == null && y < layer.getHeight(); y += 20) {
			for (int x = 0; photo == null && x < layer.getWidth(); x += 20) {
				photo = stamps.findStamp(new Point(x, y));
			}
		}
		Point centre = photo.getScaledCenter();
		// The press time is assigned inline and reused for every later event of the gesture. Four
		// 20 px moves downward start the drag before the trash appears.
		touch(activity, MotionEvent.ACTION_DOWN, centre, press = SystemClock.uptimeMillis());
		for (int step = 1; step <= 4; step++) {
			touch(activity, MotionEvent.ACTION_MOVE, new Point(centre.x, centre.y + 20 * step), press);
		}
		waitFor(() -> trash.trashContentView.isShown() && trash.trashContentView.getWidth() > 0);
		trash.trashContentView.getHitRect(bin);
		touch(activity, MotionEvent.ACTION_MOVE, new Point(bin.centerX(), bin.centerY()), press);
		touch(activity, MotionEvent.ACTION_UP, new Point(bin.centerX(), bin.centerY()), press);
		// Dropping the stamp on the trash removes both the stamp and its album entry.
		waitFor(() -> stamps.getStampCount() == 1 && ctrl.getCollageModel().albumMediaList.size() == 1);

		activity.findViewById(R.id.collage_detail_btn).performClick();
		// Each free-layout colour (background, then photo border) must differ after the last
		// swatch of the palette's first row is picked.
		ColorPaletteProperties background = ctrl.getCollageModel().getFreeBgProperties();
		activity.findViewById(R.id.free_layout_background_btn).performClick();
		pickLastColour(activity);
		assertNotEquals(background, ctrl.getCollageModel().getFreeBgProperties());
		ColorPaletteProperties border = ctrl.getCollageModel().getFreeBorderProperties();
		activity.findViewById(R.id.free_photo_border_btn).performClick();
		pickLastColour(activity);
		assertNotEquals(border, ctrl.getCollageModel().getFreeBorderProperties());
		int shadow = ctrl.getCollageModel().getFreeTypeModel().freeShadowColor;
		activity.findViewById(R.id.free_photo_shadow_btn).performClick();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The shadow colours are looked up by position: the last child added to the content view,
		// then its first child. The last of those colours is clicked.
		ViewGroup shadowColours = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		shadowColours.getChildAt(shadowColours.getChildCount() - 1).performClick();
		assertNotEquals(shadow, ctrl.getCollageModel().getFreeTypeModel().freeShadowColor);

	}

	/** A finger's tap on the screen at the centre of a view, dispatched through its window. */
	private static void tap(View view) {
		// Taps at the view's centre in window coordinates through the root view, with DOWN and UP
		// 50 ms apart, then drains the looper.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		View window = view.getRootView();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aCollageIsBuiltFromHomeByTapsOnTheScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Marking the welcome as shown and granting permissions lets the home screen open
		// directly.
		AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
		FakeMediaStore.install();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView tiles = null;
		ViewPager pager = (ViewPager) home.findViewById(R.id.home_menu_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The tile page is the RecyclerView whose item count matches HomeMenu.values(0). If no
			// page matches, tiles stays null.
			if (page instanceof RecyclerView && ((RecyclerView) page).getAdapter().getItemCount() == HomeMenu.values(0).length) {
				tiles = (RecyclerView) page;
			}
		}
		// The tile at adapter position 2 must start EditActivity, which is then built from the
		// recorded intent.
		tap(tiles.findViewHolderForAdapterPosition(2).itemView);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), started.getComponent().getClassName());
		final EditActivity activity = Robolectric.buildActivity(EditActivity.class, started).setup().get();
		waitFor(() -> activity.getEditFragment() != null && activity.getEditFragment().isResumed());
		final CollageCtrl ctrl = activity.getEditFragment().getCollageController();
		final CollageLayoutView layoutView = (CollageLayoutView) activity.findViewById(R.id.collage_layout);

		// The layout list keeps its height below the collage.
		final HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.collage_layout_list);
		waitFor(() -> list.getChildCount() > 1);
		// The list's height must equal the collage_menu_height dimension exactly.
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.collage_menu_height), list.getHeight());

		// A tap on a grid of two frames, then on its empty first frame: the menu's album answers with two photos.
		View two = null;
		// The loop has no bound of its own. It ends at the first visible child whose preview is a
		// grid of two frames.
		for (int i = 0; two == null; i++) {
			CollageLayoutView preview = findLayoutView(list.getChildAt(i));
			if (preview != null && preview.getCollageLayoutModel().isGridLayoutType() && preview.getCollageLayoutModel().getFrameSize() == 2) {
				two = list.getChildAt(i);
			}
		}
		tap(two);
		waitFor(() -> layoutView.getChildFrameViews().size() == 2);
		int[] listAt = new int[2], collageAt = new int[2];
		list.getLocationInWindow(listAt);
		layoutView.getLocationInWindow(collageAt);
		// The collage's bottom edge must not pass the list's top, in window coordinates.
		assertTrue(collageAt[1] + layoutView.getHeight() <= listAt[1]);
		tap(layoutView.findFrameViewByFrameId("f1"));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.tap_menu_take_album));
		Intent album = shadowOf(activity).getNextStartedActivityForResult().intent;
		ArrayList<MediaItem> picked = new ArrayList<MediaItem>();
		for (int i = 0; i < 2; i++) {
			// Two photos, h0 red and h1 blue, are turned into MediaItems and answered together as
			// an EXTRA_STREAM list.
			Uri photo = FakeMediaStore.addPhoto(new File(app.getCacheDir(), "h" + i + ".jpg").getPath(), 1000L * i, i == 0 ? Color.RED : Color.BLUE);
			picked.add(ImageFacade.getItem(app, photo));
		}
		shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked));
		// One album answer must fill both frames, starting from the tapped f1.
		waitFor(() -> layoutView.findFrameViewByFrameId("f1").hasPhoto() && layoutView.findFrameViewByFrameId("f2").hasPhoto());
		assertEquals(2, ctrl.getCollageModel().albumMediaList.size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFreeCollageSavesWhatTheScreenShows() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final EditActivity activity = openWithAlbumPhotos(Color.RED, Color.BLUE);
		final HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.collage_layout_list);
		waitFor(() -> list.getChildCount() > 1);
		chooseLayout(list, true, 0);
		final StampCtrl stamps = activity.getEditFragment().getStampCtrl();
		waitFor(() -> stamps.getStampCount() == 2);
		// A 3:4 collage, narrower than the layer the photos live in, with a wide border.
		activity.findViewById(R.id.collage_ratio_btn).performClick();
		activity.findViewById(R.id.collage_ratio_btn).performClick();
		activity.findViewById(R.id.collage_detail_btn).performClick();
		activity.findViewById(R.id.free_photo_border_btn).performClick();
		SeekBar border = (SeekBar) activity.findViewById(R.id.color_palette_free_border_seekbar);
		// The border seekbar is set to its maximum for the widest border.
		border.setProgress(border.getMax());
		activity.findViewById(R.id.color_palette_close_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		View layer = activity.findViewById(R.id.deco_main_layout);
		View collage = activity.findViewById(R.id.collage_layout);
		// The screen is rendered from the layer into a bitmap before saving, so it can be compared
		// with the saved file.
		Bitmap screen = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
		layer.draw(new Canvas(screen));
		// The insert count is taken before saving, so the save's own row is the one at that index.
		final int inserted = shadowOf(app.getContentResolver()).getInsertStatements().size();
		activity.findViewById(R.id.next_btn).performClick();
		waitFor(() -> shadowOf(app.getContentResolver()).getInsertStatements().size() > inserted);
		// Decodes the file named in the inserted row's DATA column.
		Bitmap saved = BitmapFactory.decodeFile(shadowOf(app.getContentResolver()).getInsertStatements().get(inserted)
				.getContentValues().getAsString(MediaStore.Images.Media.DATA));
		// A 3:4 photo has 3·height = 4·width; for example 600×800 gives 2400 on both sides.
		assertEquals(3 * saved.getHeight(), 4 * saved.getWidth());

		// Every point of the collage away from an edge on screen shows the same in the saved photo.
		float scale = saved.getWidth() / (float) collage.getWidth();
		int compared = 0;
		// Samples every 3 px, 3 px inside the collage. A point is compared only if it and its four
		// diagonal neighbours 3 px away share a code, which skips colour edges where scaling may
		// round differently.
		for (int y = collage.getTop() + 3; y < collage.getBottom() - 3; y += 3) {
			for (int x = collage.getLeft() + 3; x < collage.getRight() - 3; x += 3) {
				char shown = code(screen.getPixel(x, y));
				if (shown == code(screen.getPixel(x - 3, y - 3)) && shown == code(screen.getPixel(x + 3, y + 3))
						&& shown == code(screen.getPixel(x + 3, y - 3)) && shown == code(screen.getPixel(x - 3, y + 3))) {
					compared++;
					assertEquals(x + "," + y, shown, code(saved.getPixel((int) ((x - collage.getLeft()) * scale), (int) ((y - collage.getTop()) * scale))));
				}
			}
		}
		// Requiring more than 5000 compared points keeps the check from passing with almost
		// nothing compared.
		assertTrue(compared > 5000);
	}

	@Test
	public void paletteRowsFitBetweenTheGridMargins() throws Exception {
		final EditActivity activity = openWithAlbumPhotos(Color.RED, Color.BLUE);
		activity.findViewById(R.id.collage_detail_btn).performClick();
		activity.findViewById(R.id.collage_grid_type_menu_color_layout).performClick();
		final ListView palette = (ListView) activity.findViewById(R.id.color_palette_picker_list_view);
		waitFor(() -> palette.getChildCount() > 0 && palette.getWidth() > 0);
		// Collects the first palette row's clickable views in tree order. The first and last found
		// are measured against the list's left and right edges.
		List<View> colours = clickable(palette.getChildAt(0), new ArrayList<View>());
		int[] list = new int[2], first = new int[2], last = new int[2];
		palette.getLocationInWindow(list);
		colours.get(0).getLocationInWindow(first);
		colours.get(colours.size() - 1).getLocationInWindow(last);
		// The gap from the list's left edge to the first colour must be at least the left margin.
		// The gap from the last colour's right edge to the list's right edge must be at least the
		// right margin.
		assertTrue(first[0] - list[0] >= activity.getResources().getDimensionPixelSize(R.dimen.collage_color_grid_margin_left));
		assertTrue(list[0] + palette.getWidth() - last[0] - colours.get(colours.size() - 1).getWidth()
				>= activity.getResources().getDimensionPixelSize(R.dimen.collage_color_grid_margin_right));
	}

	/** A colour told apart: red, blue, white or another. */
	private static char code(int c) {
		int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
		// Wide thresholds let rendering and JPEG shifts keep a colour's bucket. For example,
		// (255,0,0) gives 'R', and a grey (128,128,128) gives '?'.
		return r > 200 && g < 80 && b < 80 ? 'R' : b > 200 && r < 80 && g < 80 ? 'B' : r > 200 && g > 200 && b > 200 ? 'W' : '?';
	}

	private static void pickLastColour(EditActivity activity) {
		ListView palette = (ListView) activity.findViewById(R.id.color_palette_picker_list_view);
		// A fresh view for row 0 is made from the adapter, and the last clickable view inside it
		// is clicked.
		List<View> colours = clickable(palette.getAdapter().getView(0, null, palette), new ArrayList<View>());
		colours.get(colours.size() - 1).performClick();
	}

	/** Clicks the free layout (the list's first item), or the first grid of that many frames. */
	private static void chooseLayout(HorizontalListView list, boolean free, int frames) {
		if (free) {
			// The child index of adapter position 0 is 0 minus the first visible position. It is 0
			// while the list has not scrolled.
			list.performItemClick(list.getChildAt(0 - list.getFirstVisiblePosition()), 0, 0);
			return;
		}
		// Only visible children are searched. The click uses the adapter position, the first
		// visible position plus i, and a missing grid fails the test.
		for (int i = 0; i < list.getChildCount(); i++) {
			View item = list.getChildAt(i);
			CollageLayoutView preview = findLayoutView(item);
			CollageLayoutModel model = preview == null ? null : preview.getCollageLayoutModel();
			if (model != null && model.isGridLayoutType() && model.getFrameSize() == frames) {
				list.performItemClick(item, list.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		fail("no such layout in the list");
	}

	private static View setHeader(HorizontalListView list, int frames) {
		// Matches a header whose folding_text reads the frame count, for example "4". Otherwise it
		// throws an AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.folding_text);
			if (text != null && text.getText().toString().equals(String.valueOf(frames))) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no set of " + frames);
	}

	private static List<View> clickable(View view, List<View> found) {
		// A parent with a click listener is added before its children, in preorder.
		if (view.hasOnClickListeners()) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clickable(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	private static CollageLayoutView findLayoutView(View view) {
		// Depth first: the first CollageLayoutView found, the view itself or a descendant, is
		// returned, or null when there is none.
		if (view instanceof CollageLayoutView) {
			return (CollageLayoutView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				CollageLayoutView found = findLayoutView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

/*
 * Drives SettingsSkinAndHomeActivity under Robolectric to check skin choice and preview, skin new
 * marks, the home background crop and the brightness bar, plus the turning frame layout. open()
 * builds and sets up the activity and idles the main looper; skinRow() scrolls the skin list until
 * a skin's row is laid out and returns that row; color() resolves a theme attribute to a colour.
 * The tests read and change the shared SkinController and NewMarkHelper instances, and each sends
 * clicks or results straight to the activity's handlers, idling the looper after each step so
 * posted work has run before anything is checked.
 */
package jp.quatenex.linecamera.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.quatenex.common.android.utils.widget.RotatableFrameLayoutEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.SectionDetailParam;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.home.background.HomeBgGridItem;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.edit.adapter.SectionDetailAdapter;
import jp.quatenex.linecamera.android.resource.dao.NewMarkDao;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionDetail;
import jp.quatenex.linecamera.android.settings.activity.SettingsMainActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsSkinAndHomeActivity;

/** The common UI through the skin and home settings screen. */
@RunWith(RobolectricTestRunner.class)
public class CommonUiJobsTest {
	/**
	 * The Robolectric application, used to build intents, read strings and reach the latest popup
	 * window.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the controller rather than the activity so a test can drive the rest of the
	 * lifecycle (pause, stop, destroy) itself.
	 */
	private ActivityController<SettingsSkinAndHomeActivity> open() {
		ActivityController<SettingsSkinAndHomeActivity> c = Robolectric.buildActivity(SettingsSkinAndHomeActivity.class,
				new Intent(app, SettingsSkinAndHomeActivity.class)).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/**
	 * A ListView only has child views for rows on screen, so the list is first scrolled to the
	 * skin's position, its enum ordinal, and the child index is that position minus the first
	 * visible one: position 4 with position 2 first on screen is child 2.
	 */
	private static View skinRow(Activity a, SkinType type) {
		ListView list = (ListView) a.findViewById(R.id.skin_list);
		list.setSelection(type.ordinal());
		ShadowLooper.idleMainLooper();
		return list.getChildAt(type.ordinal() - list.getFirstVisiblePosition());
	}

	/**
	 * With true, resolveAttribute follows references to the final value; the assert fails if the
	 * theme has no value for the attribute, and data then holds the colour as an int.
	 */
	private static int color(Activity a, int attr) {
		TypedValue v = new TypedValue();
		assertTrue(a.getTheme().resolveAttribute(attr, v, true));
		return v.data;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void skinChosenInSettingsRestylesNextScreen() {
		SettingsSkinAndHomeActivity s = open().get();
		// The handler is called directly with a null view to open the skin list.
		s.onSkinSettingClick(null);
		ShadowLooper.idleMainLooper();
		View pinkRow = skinRow(s, SkinType.PINK);
		// The row's title is coloured as the settings labels (white on the dark LINE camera skin).
		assertEquals(color(s, R.attr.color_fg01_10), ((TextView) pinkRow.findViewById(R.id.skin_item_title)).getCurrentTextColor());
		// Clicking the pink row's radio button makes PINK the previewed skin.
		pinkRow.findViewById(R.id.skin_item_radio).performClick();
		ShadowLooper.idleMainLooper();
		// With PINK previewed behind the list, every skin name still reads (4.5:1) against what the screen shows behind it.
		View root = s.getWindow().getDecorView();
		// The whole decor view is drawn into an ARGB bitmap so that the pixel actually behind each
		// title can be sampled; NATIVE graphics mode makes this draw real pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		ListView list = (ListView) s.findViewById(R.id.skin_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.skin_item_title);
			int[] at = new int[2];
			title.getLocationInWindow(at);
			// Samples two pixels in from the title's right edge at its vertical middle, clamping y
			// to the bitmap's last row so a title cut off at the bottom still gives a valid pixel.
			int behind = shot.getPixel(at[0] + title.getWidth() - 2, Math.min(at[1] + title.getHeight() / 2, shot.getHeight() - 1));
			// The title text is the assertion message, so a failure names the skin; 4.5 is the
			// contrast ratio each title must reach against its sample.
			assertTrue(title.getText().toString(), ColorUtils.calculateContrast(title.getCurrentTextColor(), behind) >= 4.5);
		}
		s.onBackPressed();
		s.onBackPressed();
		// After two back presses the activity must be finishing and PINK must be the skin held by
		// SkinController.
		assertTrue(s.isFinishing());
		assertEquals(SkinType.PINK, SkinController.INSTANCE.getSkinType());

		Activity next = Robolectric.buildActivity(SettingsMainActivity.class, new Intent(app, SettingsMainActivity.class))
				.setup().get();
		// A plain activity given PINK's theme supplies the reference colours; the settings screen
		// built after the change must resolve the same background colour.
		Activity pink = Robolectric.buildActivity(Activity.class).create().get();
		pink.setTheme(SkinType.PINK.themeId);
		assertEquals(color(pink, R.attr.color_bg01_02), color(next, R.attr.color_bg01_02));
		// A shop section detail's name, author and description are coloured as the settings labels too.
		View header = new SectionDetailAdapter(next, new StampSectionDetail(), null, null, null,
				new SectionDetailParam(ResourceType.STAMP, 1), ResourceType.STAMP).getView(0, null, new FrameLayout(next));
		for (int id : new int[] { R.id.section_detail_name, R.id.section_detail_author, R.id.section_detail_description }) {
			assertEquals(color(pink, R.attr.color_fg01_10), ((TextView) header.findViewById(id)).getCurrentTextColor());
		}
	}

	@Test
	public void previewedSkinLeavesColourLookupsOnTheScreensSkin() {
		SettingsSkinAndHomeActivity s = open().get();
		s.onSkinSettingClick(null);
		ShadowLooper.idleMainLooper();
		// Picks a skin other than the current one, so the click starts a real preview whatever
		// skin is set when the test begins.
		SkinType other = SkinController.INSTANCE.getSkinType() == SkinType.PINK ? SkinType.BLUE : SkinType.PINK;
		skinRow(s, other).findViewById(R.id.skin_item_radio).performClick();
		ShadowLooper.idleMainLooper();
		// Scrolled down, the preview shows its last tiles, the campaign last of all.
		RecyclerView grid = (RecyclerView) s.findViewById(R.id.home_menu_preview);
		// Scrolling the preview one full height brings later tiles into view, so the RecyclerView
		// binds them while the previewed skin is shown.
		grid.scrollBy(0, grid.getHeight());
		// Even with those tiles bound under the preview, SkinHelper's lookup must still give the
		// settings screen's own theme colour.
		assertEquals(color(s, R.attr.color_bg01_02), SkinHelper.getColorFromAttr(R.attr.color_bg01_02));
	}

	@Test
	public void skinNewMarkShowsUntilRead() throws Exception {
		// A BLUE skin new mark is written straight into the database and the container closed; the
		// helper is then reset and reloaded so it reads that row.
		DBContainer db = new DBContainer();
		db.newMarkDao.insert(Collections.singletonList(new NewMarkDao.NewMarkInfo(SkinType.BLUE.value, NewMarkType.SKIN)));
		db.close();
		NewMarkHelper.instance().reset();
		NewMarkHelper.instance().runVersionUpdateIfNotLoaded();
		// Loading finishes asynchronously, so this waits up to 3000 steps of 10 ms (about 30
		// seconds), idling the main looper each step so results posted back can land.
		for (int i = 0; i < 3000 && !NewMarkHelper.instance().isLoaded(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}

		ActivityController<SettingsSkinAndHomeActivity> c = open();
		// Only BLUE has a new mark row, so only BLUE's row shows the mark and PINK's is hidden.
		assertEquals(View.VISIBLE, skinRow(c.get(), SkinType.BLUE).findViewById(R.id.skin_item_newmark).getVisibility());
		assertEquals(View.GONE, skinRow(c.get(), SkinType.PINK).findViewById(R.id.skin_item_newmark).getVisibility());
		// Once this screen has been paused, stopped and destroyed, the helper must report no skin
		// new mark, and a reopened skin list must hide BLUE's mark.
		c.pause().stop().destroy();

		assertFalse(NewMarkHelper.instance().isNewMarkVisible(NewMarkType.SKIN));
		SettingsSkinAndHomeActivity again = open().get();
		again.onSkinSettingClick(null);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, skinRow(again, SkinType.BLUE).findViewById(R.id.skin_item_newmark).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void failedCropShowsProgressThenWarningToast() throws Exception {
		SettingsSkinAndHomeActivity s = open().get();
		// Sends a crop result with request code 1003, an OK code and an intent holding only an
		// action; the progress dialog must be showing at once, before any idling.
		s.onActivityResult(1003, Activity.RESULT_OK, new Intent("cropped"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Waits for a toast up to about 30 seconds, idling the main looper each step; by then the
		// toast must carry the failed-to-load text and the dialog must be closed.
		for (int i = 0; i < 3000 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// The toast uses its own layout, so the message is read from its toast_text_view.
		TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text_view);
		assertEquals(app.getString(R.string.failed_to_load_photo_for_editing), text.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cropBackgroundFillsAWideScreen() {
		SettingsSkinAndHomeActivity s = open().get();
		s.onThemeBgSettingClick(null);
		GridView grid = (GridView) s.findViewById(R.id.bgSelectGrid);
		// In an 800 by 480 dp landscape screen, backgrounds are matched by item value rather than
		// position; the looper is idled after each choice so the first has applied before the
		// second.
		for (int value : new int[] { 13, 19 }) { // black, then the crop background
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				if (((HomeBgGridItem) grid.getAdapter().getItem(i)).value == value) {
					grid.performItemClick(null, i, i);
				}
			}
			ShadowLooper.idleMainLooper();
		}
		Bitmap bg = ((BitmapDrawable) ((ImageView) s.findViewById(R.id.home_image_bg)).getDrawable()).getBitmap();
		// The crop background must end up wider than tall, and its top middle pixel must have
		// exactly the colour given.
		assertTrue(bg.getWidth() > bg.getHeight());
		assertEquals(0xFFE5C27E, bg.getPixel(bg.getWidth() / 2, 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void turningAShownHolderLaysItOutAndDrawsItTurned() {
		// A shown activity lays out a holder at its content size around a red child of 300 by 100.
		Activity a = Robolectric.buildActivity(Activity.class).setup().visible().get();
		RotatableFrameLayoutEx holder = new RotatableFrameLayoutEx(a);
		View child = new View(a);
		child.setBackgroundColor(Color.RED);
		holder.addView(child, new FrameLayout.LayoutParams(300, 100));
		a.setContentView(holder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ShadowLooper.idleMainLooper();
		// A 300 pixel square bitmap holds the holder both before turning (300 by 100) and after
		// (100 by 300).
		Bitmap shot = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		holder.draw(new Canvas(shot));
		// Turning by 90 with false as the second argument must swap the laid-out size, which the
		// next assertion checks as 100 by 300.
		holder.setOrientation(90, false);
		ShadowLooper.idleMainLooper();
		assertEquals("100x300", holder.getWidth() + "x" + holder.getHeight());
		// Without clearing, pixel (250, 50) would still be red from the unturned draw, which
		// covered the top 100 rows across all 300 columns.
		shot.eraseColor(Color.TRANSPARENT);
		holder.draw(new Canvas(shot));
		// Turned, the child stands in the left column: its bottom end is drawn, its right end is not.
		assertEquals(Color.RED, shot.getPixel(50, 250));
		assertEquals(Color.TRANSPARENT, shot.getPixel(250, 50));
	}

	/**
	 * Builds one touch event at x and at the bar's vertical middle with down and event time both
	 * now, dispatches it, recycles it and idles the looper so any popup it leads to is shown.
	 */
	private static void touch(View bar, int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
		bar.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void brightnessBarShowsItsValueInThePopup() {
		SettingsSkinAndHomeActivity s = open().get();
		s.onThemeBgSettingClick(null);
		GridView grid = (GridView) s.findViewById(R.id.bgSelectGrid);
		// Selects the first PATTERN background, after which the brightness bar must be enabled.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((HomeBgGridItem) grid.getAdapter().getItem(i)).type == HomeBgGridItem.BgItemType.PATTERN) {
				grid.performItemClick(null, i, i);
				break;
			}
		}
		ShadowLooper.idleMainLooper();
		View bar = s.findViewById(R.id.brightnessSeekBar);
		assertTrue(bar.isEnabled());
		// The bar sits in a scroll view: a drag starts once it passes the touch slop.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth());
		// Robolectric's application shadow keeps the latest popup window shown, whose content view
		// is the text view holding the value.
		PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
		assertEquals("100", ((TextView) popup.getContentView()).getText().toString());
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
	}
}

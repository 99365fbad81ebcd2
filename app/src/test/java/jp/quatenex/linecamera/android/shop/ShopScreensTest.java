/*
 * Robolectric tests for the stamp shop's section order and folding, the stamp history list and a
 * store link, plus static helpers that SectionDetailTest imports. Each test runs against a fresh
 * ShopServer whose base URL is published as a system property in setUp. Robolectric only records
 * activity starts, so helpers such as openShopFromHome and child build each next screen from the
 * recorded intent. Views are laid out by hand at 480x1600 before rows are searched. Every
 * asynchronous result is polled with waitFor, which runs the lambda again until it returns true.
 */
package jp.quatenex.linecamera.android.shop;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.SchemeActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.StampShopSectionOrderActivity;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.adapter.StampShopListAdapter;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.edit.widget.DragSortListView;
import jp.quatenex.linecamera.android.home.model.HomeMenu;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.shop.ShopServer;

/** Section order and folding, the history lists, and a store link's list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
public class ShopScreensTest {
	/**
	 * Started in setUp and stopped in tearDown, once per test method.
	 */
	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		server = ShopServer.start();
		// Set before any activity is built, and cleared in tearDown so no later test sees a
		// stopped server's URL.
		System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, server.getBaseUrl());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() {
		System.clearProperty(ServerTypeHelper.STANDIN_PROPERTY);
		server.stop();
	}

	/** Home's shop tile: the started ShopTabActivity, built. */
	static ShopTabActivity openShopFromHome() throws Exception {
		// Home is built first, and the stamp overview must be loaded before the tile is tapped, so
		// the shop opens with a catalogue.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> !BeanContainerImpl.instance().getBean(StampOverviewBo.class).isContainerEmpty());
		// The tap is simulated with null parent and view. SHOP's ordinal is used as the grid
		// position.
		home.onItemClick(null, null, HomeMenu.SHOP.ordinal(), 0);
		Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ShopTabActivity.class, next).setup().get();
	}

	/** The tab's child list, built from the TabHost's intent (Robolectric gives it no parent). */
	static <T extends Activity> T child(ShopTabActivity shop, String tag, Class<T> type) {
		// The tab spec's content intent is taken from the TabHost's shadow and built as a separate
		// activity.
		Intent intent = shadowOf(shadowOf(shop.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/**
	 * The ids of the SEPARATOR rows in adapter order, one for each listed section. The whole
	 * adapter list is read, not just the rows shown on screen.
	 */
	static List<Long> sections(StampShopListActivity list) {
		StampShopListAdapter adapter = (StampShopListAdapter) ((ListView) list.findViewById(R.id.stamp_grid)).getAdapter();
		List<Long> ids = new ArrayList<Long>();
		for (StampShopListAdapter.GridRowItem row : adapter.gridRowItemList) {
			if (row.type == StampShopListAdapter.GridRowType.SEPARATOR) {
				ids.add(row.section.getSectionId());
			}
		}
		return ids;
	}

	/**
	 * Measures with both sizes EXACTLY, then lays out at the same size. A list only creates the
	 * child rows that fit in 1600 px.
	 */
	static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 1600);
	}

	/** The separator row of the section in the list, once shown. */
	static View separator(StampShopListActivity list, final long sectionId) throws Exception {
		final ListView grid = (ListView) list.findViewById(R.id.stamp_grid);
		final View[] found = new View[1];
		// Laid out again on each try. A missing adapter just means another try, since the list may
		// not have its adapter yet.
		waitFor(() -> {
			layout(grid);
			StampShopListAdapter adapter = (StampShopListAdapter) grid.getAdapter();
			for (int i = 0; adapter != null && i < grid.getChildCount(); i++) {
				Object tag = grid.getChildAt(i).getTag();
				if (tag instanceof StampShopListAdapter.ViewHolder
						&& ((StampShopListAdapter.ViewHolder) tag).type == StampShopListAdapter.GridRowType.SEPARATOR
						&& adapter.gridRowItemList.get(((StampShopListAdapter.ViewHolder) tag).position).section
								.getSectionId() == sectionId) {
					found[0] = grid.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static long[] kirakiraOrder() {
		// Sized for two sections. KIRAKIRA must list at most two, and with fewer the remaining
		// slots stay 0.
		long[] ids = new long[2];
		int i = 0;
		for (StampSectionSummary s : BeanContainerImpl.instance().getBean(StampOverviewBo.class).getContainer()
				.getCategoryById(StampTabType.KIRAKIRA.getCategoryId()).getSectionSummaries()) {
			ids[i++] = s.getSectionId();
		}
		return ids;
	}

	@Test
	public void dragOrderAndFoldStatePersist() throws Exception {
		ShopTabActivity shop = openShopFromHome();
		shop.selectTab(StampTabType.KIRAKIRA);
		// The edit button starts the section order screen for a result, which is then built from
		// the recorded intent.
		shop.onClickEditBtn(null);
		Intent edit = shadowOf(shop).getNextStartedActivityForResult().intent;
		StampShopSectionOrderActivity order = Robolectric.buildActivity(StampShopSectionOrderActivity.class, edit)
				.setup().get();
		DragSortListView rows = (DragSortListView) order.findViewById(R.id.section_order_list);
		// Without a layout the list has no child rows, and startDrag and getChildAt(1) need them.
		layout(rows);
		// Row 0 is the info row; drag section 102 (row 2) onto row 1.
		assertTrue(rows.startDrag(2, 0, 0));
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP at row 1's top drops the dragged row there.
		rows.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, rows.getChildAt(1).getTop(), 0));
		View done = order.findViewById(R.id.done_btn);
		assertTrue(done.isEnabled());
		done.performClick();
		waitFor(() -> order.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
		// Index 0 puts section 102 first in the category.
		assertEquals(0, DBContainer.instance().stampSectionMetaDao.get(102).sectionIndex);

		// The result is handed back by hand. The shop then reloads, and the overview's KIRAKIRA
		// order becomes 102, 101.
		shadowOf(shop).receiveResult(edit, Activity.RESULT_OK, null);
		waitFor(() -> Arrays.equals(new long[] { 102, 101 }, kirakiraOrder()));
		StampShopListActivity list = child(shop, "stamp" + StampTabType.KIRAKIRA, StampShopListActivity.class);
		waitFor(() -> sections(list).equals(Arrays.asList(102L, 101L)));

		// Fold 101 from its separator, then unfold it: the state is written to the section meta.
		separator(list, 101).findViewById(R.id.separator_popup_fold_unfold_btn).performClick();
		waitFor(() -> DBContainer.instance().stampSectionMetaDao.get(101).folded);
		// The fold button is selected while its section is folded. The separator is looked up
		// again because the list rebuilds its rows.
		waitFor(() -> separator(list, 101).findViewById(R.id.separator_popup_fold_unfold_btn).isSelected());
		separator(list, 101).findViewById(R.id.separator_popup_fold_unfold_btn).performClick();
		waitFor(() -> !DBContainer.instance().stampSectionMetaDao.get(101).folded);
	}

	@Test
	public void dragOrderSurvivesRecreation() throws Exception {
		ShopTabActivity shop = openShopFromHome();
		shop.selectTab(StampTabType.KIRAKIRA);
		shop.onClickEditBtn(null);
		Intent edit = shadowOf(shop).getNextStartedActivityForResult().intent;
		ActivityController<StampShopSectionOrderActivity> order = Robolectric.buildActivity(StampShopSectionOrderActivity.class, edit)
				.setup();
		DragSortListView rows = (DragSortListView) order.get().findViewById(R.id.section_order_list);
		layout(rows);
		// The same drag as in dragOrderAndFoldStatePersist, this time on a controller that can be
		// recreated.
		assertTrue(rows.startDrag(2, 0, 0));
		long now = SystemClock.uptimeMillis();
		rows.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, rows.getChildAt(1).getTop(), 0));

		// rotated: the new order is still there to be saved
		order.recreate();
		assertTrue(order.get().findViewById(R.id.done_btn).isEnabled());
	}

	/** The icon of a shown stamp in the list (the index-th of its row), once its thumbnail is in. */
	static View stampCell(StampShopListActivity list, final int index) throws Exception {
		final ListView grid = (ListView) list.findViewById(R.id.stamp_grid);
		final View[] cell = new View[1];
		waitFor(() -> {
			layout(grid);
			for (int i = 0; i < grid.getChildCount(); i++) {
				Object tag = grid.getChildAt(i).getTag();
				// Only rows with a stamp at index count, and an index past stampArray's length
				// throws. The icon's safe_bitmap_tag is set only once its thumbnail is in, so the
				// cell is not returned before that.
				if (tag instanceof StampShopListAdapter.ViewHolder && ((StampShopListAdapter.ViewHolder) tag).stampArray != null
						&& ((StampShopListAdapter.ViewHolder) tag).stampArray[index] != null) {
					View icon = ((StampShopListAdapter.ViewHolder) tag).imgIcon[index];
					if (icon.getTag(R.id.safe_bitmap_tag) != null) {
						cell[0] = icon;
						return true;
					}
				}
			}
			return false;
		});
		return cell[0];
	}

	/** The shown view of the tree with this text, or null. */
	static View findText(View view, String text) {
		// A match needs exact text equality and a shown view, so hidden copies of the text are
		// skipped.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		// Depth-first in child order, so the first shown match wins.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * positiveText is a string resource id. If no shown view has that text, the click throws.
	 */
	static void confirmLatestDialog(int positiveText) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		findText(dialog.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(positiveText)).performClick();
	}

	static ShopTabActivity openShopFromEditor() {
		// Builds the shop the way the editor opens it: the STAMP shop at the KIRAKIRA scroll
		// position, in EDIT mode.
		ShopTabParam param = new ShopTabParam(ShopType.STAMP, new TabScrollPosition(StampTabType.KIRAKIRA,
				FrameTabType.PAID), EditMode.EDIT);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopTabActivity.class)
				.putExtra(ShopTabActivity.PARAM_SHOPTAB, param);
		return Robolectric.buildActivity(ShopTabActivity.class, intent).setup().get();
	}

	static int stampHistorySize() {
		// Read straight from the history DAO, so it counts saved STAMP entries and not rows in a
		// list.
		return DBContainer.instance().historyDao.getList(HistoryType.STAMP).size();
	}

	/** The editor's shop: its first kirakira stamp is chosen. */
	static void chooseStampInEditorShop() throws Exception {
		StampShopListActivity list = child(openShopFromEditor(), "stamp" + StampTabType.KIRAKIRA, StampShopListActivity.class);
		// Choosing a stamp in the editor's shop finishes the list. The test waits for that, so the
		// history write has been started.
		list.onClickItem(stampCell(list, 0));
		waitFor(() -> list.isFinishing());
	}

	@Test
	public void historyListsRecentStampsDeletesOneThenItsSection() throws Exception {
		// Used only so Home loads the catalogue before the editor's shop is built.
		openShopFromHome();
		chooseStampInEditorShop();
		waitFor(() -> stampHistorySize() == 1);

		// Long-press the recent stamp and confirm: it leaves the history.
		StampShopListActivity history = child(openShopFromEditor(), "stamp" + StampTabType.HISTORY, StampShopListActivity.class);
		// performLongClick returns true only if a listener handled the press.
		assertTrue(stampCell(history, 0).performLongClick());
		confirmLatestDialog(R.string.alert_delete_history_msg_positive);
		waitFor(() -> stampHistorySize() == 0);

		// Chosen again, it is listed again; its section's popup offers delete, which clears it.
		chooseStampInEditorShop();
		waitFor(() -> stampHistorySize() == 1);
		StampShopListActivity again = child(openShopFromEditor(), "stamp" + StampTabType.HISTORY, StampShopListActivity.class);
		// Waits for the history list to load its icons before the separators are scanned.
		stampCell(again, 0);
		View separator = null;
		ListView grid = (ListView) again.findViewById(R.id.stamp_grid);
		// The scan stops at the first separator. History holds one stamp, so that separator is its
		// section's.
		for (int i = 0; separator == null && i < grid.getChildCount(); i++) {
			Object tag = grid.getChildAt(i).getTag();
			if (tag instanceof StampShopListAdapter.ViewHolder
					&& ((StampShopListAdapter.ViewHolder) tag).type == StampShopListAdapter.GridRowType.SEPARATOR) {
				separator = grid.getChildAt(i);
			}
		}
		separator.findViewById(R.id.separator_popup_btn).performClick();
		findText(again.getWindow().getDecorView(), again.getString(R.string.section_popup_delete)).performClick();
		confirmLatestDialog(R.string.alert_clear_all_positive);
		waitFor(() -> stampHistorySize() == 0);
	}

	@Test
	public void storeLinkOpensTheStoreListWithItsHeader() throws Exception {
		AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
		// The app is up (Home has loaded the shop's overview) when the link arrives.
		Robolectric.buildActivity(HomeActivity.class).setup();
		waitFor(() -> !BeanContainerImpl.instance().getBean(StampOverviewBo.class).isContainerEmpty());
		// A VIEW intent with this link, sent directly to SchemeActivity.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("linecamera://stamp/store/1"))
				.setClass(RuntimeEnvironment.getApplication(), SchemeActivity.class);
		SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, link).setup().get();
		// SchemeActivity finishes after it has started the next screen, so the recorded start is
		// read only after that.
		waitFor(() -> scheme.isFinishing());
		Intent next = shadowOf(scheme).getNextStartedActivity();
		assertEquals(StampShopListActivity.class.getName(), next.getComponent().getClassName());
		StampShopListActivity store = Robolectric.buildActivity(StampShopListActivity.class, next).setup().get();
		// The store list must list section 104 and no other section.
		waitFor(() -> sections(store).equals(Arrays.asList(104L)));
		// The header shows the store's gradient in place of the loading title.
		View header = store.findViewById(R.id.stamp_store_header);
		assertEquals(View.VISIBLE, header.getVisibility());
		// The background turns into a GradientDrawable asynchronously, once the store's data has
		// loaded.
		waitFor(() -> header.getBackground() instanceof GradientDrawable);
		assertEquals(View.GONE, store.findViewById(R.id.loading_title).getVisibility());
		assertFalse(store.isFinishing());
	}
}

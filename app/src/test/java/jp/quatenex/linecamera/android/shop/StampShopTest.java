package jp.quatenex.linecamera.android.shop;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.TabHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;
import jp.quatenex.linecamera.android.edit.adapter.StampShopListAdapter;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.home.model.HomeMenu;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;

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

import standin.billing.PlayBillingService;
import standin.shop.ShopServer;

/** The stamp shop as Home's shop tile opens it, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
public class StampShopTest {
	/**
	 * Created anew in every setUp and stopped in tearDown, so no test sees another's server.
	 */
	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		server = ShopServer.start();
		System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, server.getBaseUrl());
		Application app = RuntimeEnvironment.getApplication();
		// Both storage permissions are granted on the shadow application before any activity of
		// the test is created.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		System.clearProperty(ServerTypeHelper.STANDIN_PROPERTY);
		server.stop();
		// Clears the purchase that restoreBought registers, so a later test starts with no owned
		// product.
		PlayBillingService.clearForTest();
	}

	/** Home's shop tile: the started ShopTabActivity, built. */
	static ShopTabActivity openShopFromHome() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home is clicked only once the shared StampOverviewBo bean holds data; restoreBought
		// later reads this same container singleton.
		waitFor(() -> !BeanContainerImpl.instance().getBean(StampOverviewBo.class).isContainerEmpty());
		// The tile is chosen by its position, the HomeMenu.SHOP ordinal; the view and parent are
		// null and the id is 0.
		home.onItemClick(null, null, HomeMenu.SHOP.ordinal(), 0);
		// Home must have started the shop for a result; if it had not, this lookup finds no
		// activity and the test throws.
		Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(ShopTabActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric records the intent but does not launch it, so the shop is built and set up
		// here from that same intent.
		return Robolectric.buildActivity(ShopTabActivity.class, next).setup().get();
	}

	/** The tab's child list, built as the TabHost would, inside the shop. */
	static <T extends Activity> T child(ShopTabActivity shop, String tag, Class<T> type) throws Exception {
		TabHost tabHost = shop.getTabHost();
		// Tags are "stamp" followed by the StampTabType constant, e.g. "stamp" + KIRAKIRA; the
		// spec's content intent is the one the tab would launch.
		Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// Robolectric gives no activity a parent: the list takes its own result path.
		return controller.setup().get();
	}

	/**
	 * Returns the section id of each SEPARATOR row in adapter order; stamp rows are skipped, so
	 * two separators give a list of two ids.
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

	@Test
	public void homeShopTileListsTheStandInsSections() throws Exception {
		ShopTabActivity shop = openShopFromHome();
		StampShopListActivity kirakira = child(shop, "stamp" + StampTabType.KIRAKIRA, StampShopListActivity.class);
		// The list fills asynchronously, so this polls until two sections appear before checking
		// that the first is 101.
		waitFor(() -> sections(kirakira).size() == 2);
		assertEquals(101L, (long) sections(kirakira).get(0));
		StampShopListActivity paid = child(shop, "stamp" + StampTabType.PAID, StampShopListActivity.class);
		waitFor(() -> sections(paid).contains(103L));
	}

	/** The first stamp cell of the list once its thumbnail is shown. */
	static View firstStampCell(StampShopListActivity list) throws Exception {
		// Re-measured and laid out at a fixed 480 by 1600 on every poll, because the grid makes
		// child views only through layout and thumbnails arrive later.
		final ListView grid = (ListView) list.findViewById(R.id.stamp_grid);
		// A one-slot array lets the lambda hand the found view out of waitFor.
		final View[] cell = new View[1];
		waitFor(() -> {
			grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
			grid.layout(0, 0, 480, 1600);
			for (int i = 0; i < grid.getChildCount(); i++) {
				Object tag = grid.getChildAt(i).getTag();
				// Only rows whose holder carries a stampArray are stamp rows; of these, the first
				// one's first icon is checked.
				if (tag instanceof StampShopListAdapter.ViewHolder && ((StampShopListAdapter.ViewHolder) tag).stampArray != null) {
					View icon = ((StampShopListAdapter.ViewHolder) tag).imgIcon[0];
					// A non-null safe_bitmap_tag marks the icon whose thumbnail has been set.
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

	@Test
	public void aChosenStampReturnsToTheEditorButNotToHome() throws Exception {
		ShopTabActivity home = openShopFromHome();
		StampShopListActivity fromHome = child(home, "stamp" + StampTabType.KIRAKIRA, StampShopListActivity.class);
		fromHome.onClickItem(firstStampCell(fromHome));
		// Runs the main looper's pending work first, so the check below sees any finish the click
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
		// When the shop was opened from Home, tapping a stamp leaves the list open.
		assertTrue(!fromHome.isFinishing());

		StampShopListActivity list = child(editorShop(), "stamp" + StampTabType.KIRAKIRA, StampShopListActivity.class);
		// Opened with the editor's param, the same tap ends the list with stamp "101_1", the first
		// stamp of section 101.
		assertEquals("101_1", pick(list).id);
	}

	/** The shop as the editor's stamp button opens it, with its own param. */
	static ShopTabActivity editorShop() {
		// STAMP shop on the KIRAKIRA stamp tab and the PAID frame tab, in EDIT mode.
		ShopTabParam param = new ShopTabParam(ShopType.STAMP, new TabScrollPosition(StampTabType.KIRAKIRA,
				FrameTabType.PAID), EditMode.EDIT);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopTabActivity.class)
				.putExtra(ShopTabActivity.PARAM_SHOPTAB, param);
		return Robolectric.buildActivity(ShopTabActivity.class, intent).setup().get();
	}

	/** Taps the list's first stamp: the stamp handed back to the editor. */
	static Stamp pick(StampShopListActivity list) throws Exception {
		list.onClickItem(firstStampCell(list));
		// The stamp list finishes itself after the tap; the result code and the "selectedStamp"
		// extra are read only after that.
		waitFor(() -> list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		return shadowOf(list).getResultIntent().getParcelableExtra("selectedStamp");
	}

	/** The shown text view of the view tree with this text, or null. */
	static TextView findText(View view, String text) {
		// Walks the tree depth first and returns the first exact match; a null text throws here.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void restoreThroughTheBillingStandInReportsNothingRestored() throws Exception {
		final ShopTabActivity shop = openShopFromHome();
		// The restore button's handler is called directly with a null view.
		shop.onClickRestoreBtn(null);
		Dialog ask = ShadowDialog.getLatestDialog();
		// Clicks the confirmation's positive button, found by its label; if no view has that
		// label, findText returns null and this throws.
		findText(ask.getWindow().getDecorView(), shop.getString(R.string.alert_restore_message_positive)).performClick();
		// Waits for a dialog other than the confirmation that is showing, which is the restore's
		// answer.
		waitFor(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shop.getString(R.string.no_purchase_history)));

		// After the test's own billing call, a restore finds the section, which the purchased tab lists.
		restoreBought(shop, "stamp_103");
		StampShopListActivity purchased = child(shop, "stamp" + StampTabType.PURCHASED, StampShopListActivity.class);
		// After the restore, the purchased tab lists exactly one section, 103.
		waitFor(() -> sections(purchased).equals(Arrays.asList(103L)));
	}

	/** The billing stand-in owns the product (the test's own call); the shop's restore records it. */
	static void restoreBought(ShopTabActivity shop, String productId) throws Exception {
		PlayBillingService.setPurchasedForTest(productId);
		shop.onClickRestoreBtn(null);
		Dialog ask = ShadowDialog.getLatestDialog();
		findText(ask.getWindow().getDecorView(), shop.getString(R.string.alert_restore_message_positive)).performClick();
		// Here the answer dialog must also contain the restore_completed text, not the no-purchase
		// message.
		waitFor(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing()
				&& findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shop.getString(R.string.restore_completed)) != null);
		StampOverviewBo overview = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
		// Restore is done only when the overview container holds the PURCHASED category that the
		// purchased tab shows.
		waitFor(() -> overview.getContainer().getCategoryById(StampTabType.PURCHASED.getCategoryId()) != null);
	}
}

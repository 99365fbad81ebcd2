/*
 * Runs the frame shop against a ShopServer started for each test, whose URL reaches the app
 * through a system property. The helpers find a tab's list activity inside the shop and wait for a
 * cell whose first icon has its bitmap tag. They tap that cell and wait for the preview. The test
 * applies a frame in a shop opened the way the editor opens it, deletes that frame from the
 * history tab, then shows that the shop opened from Home refuses to apply.
 */
package jp.quatenex.linecamera.android.shop;

import static jp.quatenex.linecamera.android.shop.ShopScreensTest.child;
import static jp.quatenex.linecamera.android.shop.ShopScreensTest.findText;
import static jp.quatenex.linecamera.android.shop.ShopScreensTest.layout;
import static jp.quatenex.linecamera.android.shop.ShopScreensTest.openShopFromHome;
import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.FrameShopListActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.edit.shop.preview.FrameShopPreviewHelper;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.shop.ShopServer;

/** The frame shop, its preview on the saved photo, applying a frame. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
public class FrameShopTest {
	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		server = ShopServer.start();
		// The property is set only after start, because the base URL comes from the running
		// server; tearDown clears it before stopping the server.
		System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, server.getBaseUrl());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() {
		System.clearProperty(ServerTypeHelper.STANDIN_PROPERTY);
		server.stop();
	}

	/** The frame tab's list inside the shop, given the shop as its parent as the TabHost does. */
	private static FrameShopListActivity frameList(ShopTabActivity shop) {
		return frameList(shop, FrameTabType.SIMPLE);
	}

	private static FrameShopListActivity frameList(ShopTabActivity shop, FrameTabType tab) {
		FrameShopListActivity list = child(shop, "frame" + tab, FrameShopListActivity.class);
		// setParent makes the list's getParent return the shop, as it would inside the TabHost.
		shadowOf(list).setParent(shop);
		return list;
	}

	/** The first frame cell of the list once its thumbnail is shown. */
	private static View frameCell(FrameShopListActivity list) throws Exception {
		final ListView grid = (ListView) list.findViewById(R.id.frame_grid);
		final View[] cell = new View[1];
		// Each pass lays the grid out again so that newly loaded rows become children; a cell
		// counts only once its holder has frames and its first icon carries the safe-bitmap tag.
		waitFor(() -> {
			layout(grid);
			for (int i = 0; i < grid.getChildCount(); i++) {
				Object tag = grid.getChildAt(i).getTag();
				if (tag instanceof FrameShopListAdapter.ViewHolder && ((FrameShopListAdapter.ViewHolder) tag).frameArray != null
						&& ((FrameShopListAdapter.ViewHolder) tag).imgIcon[0].getTag(R.id.safe_bitmap_tag) != null) {
					cell[0] = ((FrameShopListAdapter.ViewHolder) tag).imgIcon[0];
					return true;
				}
			}
			return false;
		});
		return cell[0];
	}

	/** Taps the frame and waits for its preview in the shop. */
	private static void preview(ShopTabActivity shop, FrameShopListActivity list) throws Exception {
		list.onClickItem(frameCell(list));
		ImageView preview = (ImageView) shop.findViewById(R.id.frame_preview_image_view);
		// The preview counts as shown only when the image has a drawable and the progress view is
		// GONE.
		waitFor(() -> preview.getDrawable() != null && shop.findViewById(R.id.frame_preview_progress).getVisibility() == View.GONE);
	}

	@Test
	public void previewOnTheSavedPhotoAppliesTheFrame_homeGroupingRefusesIt() throws Exception {
		openShopFromHome();
		// The test waits until FrameOverviewBo's container holds data before the editor path is
		// driven.
		waitFor(() -> !BeanContainerImpl.instance().getBean(FrameOverviewBo.class).isContainerEmpty());

		// The editor's frame button saves the photo for the preview, then opens the frame shop.
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		assertTrue(new FrameShopPreviewHelper().saveFilteredPhotoOnSync(RuntimeEnvironment.getApplication(), photo));
		ShopTabParam param = new ShopTabParam(ShopType.FRAME, new TabScrollPosition(StampTabType.KIRAKIRA, FrameTabType.SIMPLE),
				EditMode.EDIT);
		// The flag matches the photo just saved by saveFilteredPhotoOnSync from the 300 by 300
		// bitmap.
		param.setSavedPreviewPhoto(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopTabActivity.class)
				.putExtra(ShopTabActivity.PARAM_SHOPTAB, param);
		ShopTabActivity shop = Robolectric.buildActivity(ShopTabActivity.class, intent).setup().get();
		FrameShopListActivity list = frameList(shop);
		preview(shop, list);
		shop.findViewById(R.id.btn_apply).performClick();
		// The list finishes (in the app its tab host finishes with it) and the shop holds the result.
		waitFor(() -> list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
		Frame frame = shadowOf(shop).getResultIntent().getParcelableExtra("selectedFrame");
		assertEquals("201_1", frame.name);
		// The applied frame is the frame history's latest.
		waitFor(() -> DBContainer.instance().historyDao.getList(HistoryType.FRAME).size() == 1);

		// The frame history: the history tab lists it; a long press and confirm deletes it.
		FrameShopListActivity history = frameList(Robolectric.buildActivity(ShopTabActivity.class, intent).setup().get(),
				FrameTabType.HISTORY);
		// performLongClick returns true only when a listener handled the press; here that press
		// opens the confirmation whose positive button is then found by its text.
		assertTrue(frameCell(history).performLongClick());
		findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				history.getString(R.string.alert_delete_history_msg_positive)).performClick();
		waitFor(() -> DBContainer.instance().historyDao.getList(HistoryType.FRAME).isEmpty());

		// Home's shop groups its tabs for browsing: applying is refused.
		ShopTabActivity home = openShopFromHome();
		FrameShopListActivity homeList = frameList(home);
		preview(home, homeList);
		home.findViewById(R.id.btn_apply).performClick();
		// The looper is idled once so that the refusal dialog exists before it is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				home.getString(R.string.select_frame_on_shop_only)));
		// The list stays open and the result stays RESULT_CANCELED, Activity's default, so no
		// frame was handed back.
		assertFalse(homeList.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(home).getResultCode());
	}
}

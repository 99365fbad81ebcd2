package jp.quatenex.linecamera.android.shop;

import static jp.quatenex.linecamera.android.shop.ShopScreensTest.child;
import static jp.quatenex.linecamera.android.shop.ShopScreensTest.findText;
import static jp.quatenex.linecamera.android.shop.ShopScreensTest.openShopFromHome;
import static jp.quatenex.linecamera.android.shop.ShopScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CustomWebviewActivity;
import jp.quatenex.linecamera.android.activity.SectionDownloadActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.StampShopSectionDetailActivity;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.adapter.StampShopListAdapter;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.shop.ShopServer;

/** Shop job 3: a section's detail page, from its list's download row, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
public class SectionDetailTest {
	private ShopServer server;
	private final Map<String, String> data = new HashMap<String, String>();

	@Before
	public void setUp() throws Exception {
		server = ShopServer.start();
		System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, server.getBaseUrl());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
	}

	@After
	public void tearDown() {
		System.clearProperty(ServerTypeHelper.STANDIN_PROPERTY);
		server.stop();
	}

	/** Sets a field of the section in the stand-in's data file, as an updated catalogue would. */
	private void setSectionField(String path, long sectionId, String field, String json) throws Exception {
		String text = data.get(path);
		if (text == null) {
			InputStream in = getClass().getClassLoader().getResourceAsStream("standin/shop/" + path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			text = new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		Matcher m = Pattern.compile("(\"sectionId\": " + sectionId + ",\\s*\"name\"[^\\[]*?\"" + field + "\": )(\"[^\"]*\"|null|-?\\d+)")
				.matcher(text);
		assertTrue(path + " " + field, m.find());
		text = text.substring(0, m.start(2)) + json + text.substring(m.end(2));
		data.put(path, text);
		server.putFile(path, text);
	}

	/** A section sold as a download of its own (not AUTO), with these extra detail fields. */
	private void manualSection(long sectionId, String saleType, String extra) throws Exception {
		String detail = "stamp/section/" + sectionId + "/detail.json";
		setSectionField("stamp/overview.json", sectionId, "downloadType", "\"MANUAL\"");
		setSectionField(detail, sectionId, "downloadType", "\"MANUAL\"");
		if (saleType != null) {
			setSectionField("stamp/overview.json", sectionId, "saleType", "\"" + saleType + "\"");
			setSectionField(detail, sectionId, "saleType", "\"" + saleType + "\"" + extra);
		}
	}

	/** Taps the section's download row in the list and builds the detail pages it starts. */
	static StampShopSectionDetailActivity openDetail(StampShopListActivity list, long sectionId) throws Exception {
		final ListView grid = (ListView) list.findViewById(R.id.stamp_grid);
		final View[] button = new View[1];
		waitFor(() -> {
			ShopScreensTest.layout(grid);
			StampShopListAdapter adapter = (StampShopListAdapter) grid.getAdapter();
			for (int i = 0; i < grid.getChildCount(); i++) {
				Object tag = grid.getChildAt(i).getTag();
				if (tag instanceof StampShopListAdapter.ViewHolder
						&& ((StampShopListAdapter.ViewHolder) tag).type == StampShopListAdapter.GridRowType.DOWNLOAD
						&& adapter.gridRowItemList.get(((StampShopListAdapter.ViewHolder) tag).position).section
								.getSectionId() == sectionId) {
					button[0] = grid.getChildAt(i).findViewById(R.id.download_btn);
					return true;
				}
			}
			return false;
		});
		button[0].performClick();
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(StampShopSectionDetailActivity.class, intent).setup().get();
	}

	/** The detail page (of the pager) whose header shows this section name, once loaded. */
	static View page(Activity detail, String name) throws Exception {
		final ViewGroup pager = (ViewGroup) detail.findViewById(R.id.section_detail_pager);
		final View[] found = new View[1];
		waitFor(() -> {
			ShopScreensTest.layout(detail.getWindow().getDecorView());
			for (int i = 0; i < pager.getChildCount(); i++) {
				TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.section_detail_name);
				if (title != null && name.equals(title.getText().toString())) {
					found[0] = pager.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static Button downloadButton(Activity detail, String name, boolean enabled) throws Exception {
		final View page = page(detail, name);
		waitFor(() -> {
			ShopScreensTest.layout(detail.getWindow().getDecorView());
			View button = page.findViewById(R.id.section_detail_download_btn);
			return button != null && button.isShown() && button.isEnabled() == enabled;
		});
		return (Button) page.findViewById(R.id.section_detail_download_btn);
	}

	@Test
	public void freeSectionDownloadsWithProgress_paidOneStaysLocked() throws Exception {
		manualSection(102, null, null);
		manualSection(103, null, null);
		ShopTabActivity shop = openShopFromHome();

		StampShopListActivity kirakira = child(shop, "stamp" + StampTabType.KIRAKIRA, StampShopListActivity.class);
		StampShopSectionDetailActivity detail = openDetail(kirakira, 102);
		downloadButton(detail, "Party stars", true).performClick();
		Intent download = shadowOf(detail).getNextStartedActivityForResult().intent;
		SectionDownloadActivity progress = Robolectric.buildActivity(SectionDownloadActivity.class, download).setup().get();
		waitFor(() -> progress.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(progress).getResultCode());
		assertTrue(((ProgressBar) progress.findViewById(R.id.section_download_progress)).getProgress() > 0);
		assertTrue(DBContainer.instance().stampSectionMetaDao.get(102).isDownloaded());
		shadowOf(detail).receiveResult(download, Activity.RESULT_OK, null);
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

		// Job 4's delete: the downloaded section's popup offers delete; confirmed, it is removed.
		StampShopListActivity again = child(shop, "stamp" + StampTabType.KIRAKIRA, StampShopListActivity.class);
		ShopScreensTest.separator(again, 102).findViewById(R.id.separator_popup_btn).performClick();
		findText(again.getWindow().getDecorView(), again.getString(R.string.section_popup_delete)).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		findText(ask.getWindow().getDecorView(), again.getString(R.string.alert_clear_all_positive)).performClick();
		waitFor(() -> !DBContainer.instance().stampSectionMetaDao.get(102).isDownloaded());

		// The paid section goes to billing, whose stand-in answers unpaid: it stays locked.
		StampShopListActivity paid = child(shop, "stamp" + StampTabType.PAID, StampShopListActivity.class);
		StampShopSectionDetailActivity paidDetail = openDetail(paid, 103);
		downloadButton(paidDetail, "Premium animals", true).performClick();
		String failed = paidDetail.getString(ResourceType.STAMP.string.purchaseFailed);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(paidDetail).getNextStartedActivityForResult());
		assertFalse(paidDetail.isFinishing());
		SectionMeta meta = DBContainer.instance().stampSectionMetaDao.get(103);
		assertTrue(meta == null || !meta.isDownloaded());
		assertTrue(downloadButton(paidDetail, "Premium animals", true).isEnabled());
	}

	@Test
	public void tenWrongSerialsLockInput_mustSeeUnlocksTheDownload() throws Exception {
		manualSection(102, "MUSTBUY", ", \"serialLength\": 16, \"appDescription\": \"Enter the serial\"");
		manualSection(101, "MUST_SEE", ", \"mustUrl\": \"" + server.getBaseUrl() + "/web/see\", \"appDescription\": \"See the page\"");
		ShopTabActivity shop = openShopFromHome();
		StampShopListActivity kirakira = child(shop, "stamp" + StampTabType.KIRAKIRA, StampShopListActivity.class);

		StampShopSectionDetailActivity serial = openDetail(kirakira, 102);
		downloadButton(serial, "Party stars", false);
		View page = page(serial, "Party stars");
		page.findViewById(R.id.mustbuy_serial_input_btn).performClick();
		((TextView) page.findViewById(R.id.forepart_edittext)).setText("ABCDEFGH");
		((TextView) page.findViewById(R.id.backpart_edittext)).setText("12345678");
		View confirm = page.findViewById(R.id.mustbuy_confirm_btn);
		waitFor(() -> confirm.isEnabled());
		String refused = serial.getString(R.string.mustbuy_authentification_failure_msg);
		for (int i = 0; i < 10; i++) {
			Dialog before = ShadowDialog.getLatestDialog();
			confirm.performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
					&& findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused) != null);
			findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), serial.getString(R.string.button_confirm))
					.performClick();
		}
		// The eleventh try is not sent: input is locked.
		confirm.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				serial.getString(R.string.mustbuy_too_many_input)) != null);
		assertFalse(downloadButton(serial, "Party stars", false).isEnabled());

		// Must-see: the page is opened in the app's browser (the device has a WebView), and once it
		// has loaded the download is offered.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
		StampShopSectionDetailActivity see = openDetail(kirakira, 101);
		downloadButton(see, "Basic hearts", false);
		View seePage = page(see, "Basic hearts");
		seePage.findViewById(R.id.mustbuy_serial_input_btn).performClick();
		final Intent[] started = new Intent[1];
		waitFor(() -> {
			ShadowActivity.IntentForResult next = shadowOf(see).getNextStartedActivityForResult();
			started[0] = next == null ? null : next.intent;
			return next != null;
		});
		Intent web = started[0];
		assertEquals(CustomWebviewActivity.class.getName(), web.getComponent().getClassName());
		shadowOf(see).receiveResult(web, CustomWebviewActivity.RESULT_PAGE_LOAD_FINISHED, null);
		assertTrue(downloadButton(see, "Basic hearts", true).isEnabled());
		assertEquals(View.GONE, seePage.findViewById(R.id.mustbuy_container_layout).getVisibility());
		waitFor(() -> DBContainer.instance().stampSectionMetaDao.get(101).mustItemValidated);
	}
}

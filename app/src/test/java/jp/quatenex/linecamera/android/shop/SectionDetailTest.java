/*
 * Robolectric tests that drive the shop's section detail pages against a ShopServer started fresh
 * for each test, from opening a section through download, billing, serial entry, must-see pages
 * and the edited photo. Each test opens the shop from Home with the ShopScreensTest helpers, taps
 * a section's download row, builds the detail activity from the intent the shadow recorded, and
 * checks the outcome in dialogs, toasts, the section metadata DAO, the overview beans and, in one
 * test, the pixels of the saved photo. setSectionField edits the server's JSON files and keeps the
 * edited text in data, so several edits to one file build on each other. These edits must come
 * before openShopFromHome, because Home loads the catalogue that the lists show. The static
 * helpers are package-visible and can be shared with other tests in this package.
 */
package jp.quatenex.linecamera.android.shop;

import static jp.quatenex.linecamera.android.shop.ShopScreensTest.child;
import static jp.quatenex.linecamera.android.shop.ShopScreensTest.findText;
import static jp.quatenex.linecamera.android.shop.ShopScreensTest.openShopFromHome;
import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.Editors;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.activity.CustomWebviewActivity;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.FrameShopListActivity;
import jp.quatenex.linecamera.android.activity.FrameShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.SectionDownloadActivity;
import jp.quatenex.linecamera.android.activity.ShopTabActivity;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.StampShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.common.controller.ShopLoadCtrl;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.adapter.StampShopListAdapter;
import jp.quatenex.linecamera.android.edit.frame.FrameCtrl;
import jp.quatenex.linecamera.android.edit.frame.FrameListAdapter;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.billing.PlayBillingService;
import standin.shop.ShopServer;

/** A section's detail page, from its list's download row, against the shop stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
public class SectionDetailTest {
	/**
	 * Started in setUp and stopped in tearDown, so each test method works against its own server
	 * and files.
	 */
	private ShopServer server;
	/**
	 * Maps a data file path to its edited JSON text. Without it, a second edit of the same file
	 * would reread the untouched resource and drop the first edit. JUnit makes a new instance for
	 * each test method, so edits never carry over between tests.
	 */
	private final Map<String, String> data = new HashMap<String, String>();

	@Before
	public void setUp() throws Exception {
		server = ShopServer.start();
		// The base URL is published before any activity is built, and tearDown clears it so no
		// later test sees the URL of a stopped server.
		System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, server.getBaseUrl());
		// Granted on the application shadow before any activity is built, so the activities'
		// permission checks for storage and phone state pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
	}

	@After
	public void tearDown() {
		// Teardown runs in reverse of setup. Billing's test purchases are cleared too, so the
		// stamp_103 bought in one test is unpaid again in the next.
		System.clearProperty(ServerTypeHelper.STANDIN_PROPERTY);
		server.stop();
		PlayBillingService.clearForTest();
	}

	/** Sets a field of the section in the stand-in's data file, as an updated catalogue would. */
	private void setSectionField(String path, long sectionId, String field, String json) throws Exception {
		// On the first edit of a path, the text is read from the classpath resource of the same
		// relative path. Later edits start from the cached text.
		String text = data.get(path);
		if (text == null) {
			InputStream in = getClass().getClassLoader().getResourceAsStream("standin/shop/" + path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at end of stream, then decodes the bytes
			// as UTF-8.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			text = new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		// Group 1 matches the section's id, its name key and any non-'[' text up to the field key.
		// Group 2 is the current value: a quoted string with no inner quotes, null, or an integer.
		// The comma after the id keeps id 10 from matching "sectionId": 102. The [^\[] class stops
		// the search at the first array, so the field must come before any list in that section.
		// The single space after each colon must match the file's formatting.
		Matcher m = Pattern.compile("(\"sectionId\": " + sectionId + ",\\s*\"name\"[^\\[]*?\"" + field + "\": )(\"[^\"]*\"|null|-?\\d+)")
				.matcher(text);
		// A field that is not found fails the test, naming path and field, instead of silently
		// serving unchanged data.
		assertTrue(path + " " + field, m.find());
		// Only group 2 is replaced, so json may carry trailing text. For example "\"MUSTBUY\",
		// \"serialLength\": 16" replaces the value and adds a new field right after it.
		text = text.substring(0, m.start(2)) + json + text.substring(m.end(2));
		data.put(path, text);
		// The cache and the served file are updated together, so the next edit and the next
		// request both see this change.
		server.putFile(path, text);
	}

	/** A section sold as a download of its own (not AUTO), with these extra detail fields. */
	private void manualSection(long sectionId, String saleType, String extra) throws Exception {
		// For example, section 102 gives stamp/section/102/detail.json.
		String detail = "stamp/section/" + sectionId + "/detail.json";
		// Both the overview and the detail file are changed, so the list row and the detail page
		// agree on the download type.
		setSectionField("stamp/overview.json", sectionId, "downloadType", "\"MANUAL\"");
		setSectionField(detail, sectionId, "downloadType", "\"MANUAL\"");
		// A null saleType leaves the sale fields untouched. extra goes only into the detail file,
		// after the saleType value, so it must begin with ", " to keep the JSON valid.
		if (saleType != null) {
			setSectionField("stamp/overview.json", sectionId, "saleType", "\"" + saleType + "\"");
			setSectionField(detail, sectionId, "saleType", "\"" + saleType + "\"" + extra);
		}
	}

	/** Taps the section's download row in the list and builds the detail pages it starts. */
	static StampShopSectionDetailActivity openDetail(StampShopListActivity list, long sectionId) throws Exception {
		// One-element arrays carry results out of the lambdas, which can capture only effectively
		// final locals.
		final ListView grid = (ListView) list.findViewById(R.id.stamp_grid);
		final View[] button = new View[1];
		waitFor(() -> {
			// Laid out again on each try, so the rows reflect the adapter's latest data. Only rows
			// that fit in the 1600 px height exist as children.
			ShopScreensTest.layout(grid);
			StampShopListAdapter adapter = (StampShopListAdapter) grid.getAdapter();
			for (int i = 0; i < grid.getChildCount(); i++) {
				Object tag = grid.getChildAt(i).getTag();
				// The row's ViewHolder tag gives its type and its adapter position. The position
				// indexes gridRowItemList to find the row's section.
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
		// The click starts the detail page for a result. Robolectric only records that start, so
		// the page is built from the recorded intent. Taking the intent also removes it from the
		// shadow's queue.
		button[0].performClick();
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(StampShopSectionDetailActivity.class, intent).setup().get();
	}

	/** The detail page (of the pager) whose header shows this section name, once loaded. */
	static View page(Activity detail, String name) throws Exception {
		// The pager's children are its pages. A page is recognised by the text of its header name
		// view, and pages without that view yet are skipped.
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

	/**
	 * Waits until the page's download button is shown and its enabled state equals enabled, so
	 * passing false waits for a button that is visible but locked. isShown also needs every
	 * ancestor to be visible.
	 */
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
		// Set before Home loads the catalogue, so KIRAKIRA shows a download row for 102, which
		// openDetail needs.
		manualSection(102, null, null);
		ShopTabActivity shop = openShopFromHome();

		// A child list's tab tag is "stamp" followed by the tab type's enum name.
		StampShopListActivity kirakira = child(shop, "stamp" + StampTabType.KIRAKIRA, StampShopListActivity.class);
		StampShopSectionDetailActivity detail = openDetail(kirakira, 102);
		// the view log names the section opened, not the category's first (101)
		waitFor(() -> server.getLogs().stream().anyMatch(
				log -> log.path.endsWith("/SDV") && log.body.contains("\"logId\":\"102\"")));
		downloadButton(detail, "Party stars", true).performClick();
		// The detail page starts the download screen for a result. Building that screen runs the
		// download, and the test waits for it to finish.
		Intent download = shadowOf(detail).getNextStartedActivityForResult().intent;
		SectionDownloadActivity progress = Robolectric.buildActivity(SectionDownloadActivity.class, download).setup().get();
		waitFor(() -> progress.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(progress).getResultCode());
		// A progress above 0 shows the bar advanced during the download.
		assertTrue(((ProgressBar) progress.findViewById(R.id.section_download_progress)).getProgress() > 0);
		assertTrue(DBContainer.instance().stampSectionMetaDao.get(102).isDownloaded());
		// Robolectric does not deliver activity results, so the download's RESULT_OK is handed to
		// the detail page by hand. The page then finishes with RESULT_OK itself.
		shadowOf(detail).receiveResult(download, Activity.RESULT_OK, null);
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

		// Delete: the downloaded section's popup offers delete; confirmed, it is removed.
		StampShopListActivity again = child(shop, "stamp" + StampTabType.KIRAKIRA, StampShopListActivity.class);
		// The list is built again so it reflects the downloaded state, which the separator's popup
		// depends on.
		ShopScreensTest.separator(again, 102).findViewById(R.id.separator_popup_btn).performClick();
		findText(again.getWindow().getDecorView(), again.getString(R.string.section_popup_delete)).performClick();
		// The latest dialog is the confirmation question that the delete entry opened.
		Dialog ask = ShadowDialog.getLatestDialog();
		findText(ask.getWindow().getDecorView(), again.getString(R.string.alert_clear_all_positive)).performClick();
		// Deletion runs asynchronously, so the downloaded flag is polled.
		waitFor(() -> !DBContainer.instance().stampSectionMetaDao.get(102).isDownloaded());

		// The paid section goes to billing, whose stand-in answers unpaid: it stays locked.
		StampShopListActivity paid = child(shop, "stamp" + StampTabType.PAID, StampShopListActivity.class);
		StampShopSectionDetailActivity paidDetail = openDetail(paid, 103);
		downloadButton(paidDetail, "Premium animals", true).performClick();
		// The failure text comes from the STAMP resource type's purchaseFailed string.
		String failed = paidDetail.getString(ResourceType.STAMP.string.purchaseFailed);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		// No download screen was started, since the purchase failed.
		assertNull(shadowOf(paidDetail).getNextStartedActivityForResult());
		assertFalse(paidDetail.isFinishing());
		SectionMeta meta = DBContainer.instance().stampSectionMetaDao.get(103);
		// The section may have no metadata row at all, so both null and not downloaded count as
		// locked.
		assertTrue(meta == null || !meta.isDownloaded());
		assertTrue(downloadButton(paidDetail, "Premium animals", true).isEnabled());

		// Bought by the test's own billing call, the section downloads, shows in the purchased tab and
		// lists all its stamps.
		PlayBillingService.setPurchasedForTest("stamp_103");
		downloadButton(paidDetail, "Premium animals", true).performClick();
		// peek leaves the intent queued, so the step below can take it once it is for
		// SectionDownloadActivity.
		waitFor(() -> {
			ShadowActivity.IntentForResult next = shadowOf(paidDetail).peekNextStartedActivityForResult();
			return next != null && SectionDownloadActivity.class.getName().equals(next.intent.getComponent().getClassName());
		});
		// Building the download screen runs the download. Instead of the screen finishing, the
		// test waits for the overview container, which reflects the purchase.
		Robolectric.buildActivity(SectionDownloadActivity.class, shadowOf(paidDetail).getNextStartedActivityForResult().intent).setup();
		StampOverviewBo overview = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
		waitFor(() -> overview.getContainer().getCategoryById(StampTabType.PURCHASED.getCategoryId()) != null
				&& overview.getContainer().sectionStamps.containsKey(103L));
		StampShopListActivity purchased = child(shop, "stamp" + StampTabType.PURCHASED, StampShopListActivity.class);
		// The PURCHASED list must hold only section 103, and its stamp rows must add up to 3
		// stamps.
		waitFor(() -> ShopScreensTest.sections(purchased).equals(Arrays.asList(103L)) && stampCount(purchased, 103) == 3);
	}

	/** Taps the section's download button on its detail page and waits for the download to finish. */
	static void download(Activity detail, String name) throws Exception {
		downloadButton(detail, name, true).performClick();
		Intent download = shadowOf(detail).getNextStartedActivityForResult().intent;
		SectionDownloadActivity progress = Robolectric.buildActivity(SectionDownloadActivity.class, download).setup().get();
		// The same wait and result check as in the first test, so the section is stored before the
		// caller goes on.
		waitFor(() -> progress.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(progress).getResultCode());
	}

	/** The number of stamps the list shows for the section. */
	static int stampCount(StampShopListActivity list, long sectionId) {
		// A section's stamps can span several STAMP rows, so each row's stampList size is added. A
		// section not in the list gives 0.
		StampShopListAdapter adapter = (StampShopListAdapter) ((ListView) list.findViewById(R.id.stamp_grid)).getAdapter();
		int count = 0;
		for (StampShopListAdapter.GridRowItem row : adapter.gridRowItemList) {
			if (row.type == StampShopListAdapter.GridRowType.STAMP && row.section.getSectionId() == sectionId) {
				count += row.stampList.size();
			}
		}
		return count;
	}

	/**
	 * To the editor: a free stamp section and a free frame section, each downloaded as one
	 * package from its detail page, list all their items in the shop and the editor's tabs; a
	 * stamp and a frame chosen there are drawn and saved in the photo.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void downloadedSectionsReachTheEditorAndTheSavedPhoto() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShopTabActivity shop = openShopFromHome();
		StampShopListActivity character = child(shop, "stamp" + StampTabType.CHARACTER, StampShopListActivity.class);
		// Section 105 is downloaded with its catalogue data unchanged.
		download(openDetail(character, 105), "Green dots");

		FrameShopListActivity pattern = child(shop, "frame" + FrameTabType.PATTERN, FrameShopListActivity.class);
		final ListView frameGrid = (ListView) pattern.findViewById(R.id.frame_grid);
		final View[] frameButton = new View[1];
		waitFor(() -> {
			ShopScreensTest.layout(frameGrid);
			for (int i = 0; i < frameGrid.getChildCount(); i++) {
				View button = frameGrid.getChildAt(i).findViewById(R.id.download_btn);
				// The first row whose download button has a click listener is taken, not a section
				// chosen by id. Rows without a listener are skipped.
				if (button != null && button.hasOnClickListeners()) {
					frameButton[0] = button;
					return true;
				}
			}
			return false;
		});
		frameButton[0].performClick();
		Intent frameDetail = shadowOf(pattern).getNextStartedActivityForResult().intent;
		// The frame detail page is built from the recorded intent, and its section is downloaded
		// the same way as the stamp section.
		download(Robolectric.buildActivity(FrameShopSectionDetailActivity.class, frameDetail).setup().get(), "Orange borders");

		// Home loads the catalogue again when it resumes: the shop lists every stamp of the section.
		ShopLoadCtrl.instance().refresh();
		// Both overview beans must have reloaded: the stamps of 105 in the stamp container, and
		// frame "203_1" in the frame container.
		StampOverviewBo stamps = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
		FrameOverviewBo frames = BeanContainerImpl.instance().getBean(FrameOverviewBo.class);
		waitFor(() -> stamps.getContainer().sectionStamps.containsKey(105L)
				&& frames.getContainer().getFrameByName("203_1") != null);
		StampShopListActivity downloaded = child(shop, "stamp" + StampTabType.CHARACTER, StampShopListActivity.class);
		waitFor(() -> stampCount(downloaded, 105) == 3);

		// An edit session is opened on a 400x300 photo of one colour, rgb(90,140,200), so the
		// frame and stamp colours checked later stand apart from it.
		ActivityController<EditActivity> editor = Editors.open(Editors.photo("photo.jpg", 400, 300, Color.rgb(90, 140, 200)));
		EditActivity activity = editor.get();
		EditFragment fragment = activity.getEditFragment();

		// The stamp tab's shop: a stamp of the section is chosen and placed with its image.
		activity.findViewById(R.id.stamp_btn).performClick();
		// Running the main looper's queued work lets the stamp tab's UI settle before its list
		// button is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.stamp_list_btn).performClick();
		final Intent[] shopIntent = new Intent[1];
		// Each try takes the next started activity, and any started activity other than the shop
		// is dropped. The loop ends once a ShopTabActivity intent is seen.
		waitFor(() -> {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && ShopTabActivity.class.getName().equals(next.getComponent().getClassName())) {
				shopIntent[0] = next;
			}
			return shopIntent[0] != null;
		});
		ShopTabActivity editorShop = Robolectric.buildActivity(ShopTabActivity.class, shopIntent[0]).setup().get();
		StampShopListActivity list = child(editorShop, "stamp" + StampTabType.CHARACTER, StampShopListActivity.class);
		// a tap while the list is rebuilt (the shop reloads the catalogue it was told changed) is repeated
		waitFor(() -> {
			// Index 2 is the third icon of the first row that has one with a loaded thumbnail. The
			// later assertion expects it to be stamp 105_3.
			list.onClickItem(ShopScreensTest.stampCell(list, 2));
			return list.isFinishing();
		});
		// The result is handed to the fragment between pause and resume, in the order it would
		// arrive when returning from another activity. The request code is passed directly.
		editor.pause();
		fragment.onActivityResult(1337, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		editor.resume();
		StampCtrl stampCtrl = fragment.getStampCtrl();
		// Placement is asynchronous: the test waits until the focused stamp is visible and its
		// bitmap has loaded.
		waitFor(() -> stampCtrl.getFocusedStamp() != null && stampCtrl.getFocusedStamp().isVisible
				&& stampCtrl.getBitmapFromFocusedStamp() != null && stampCtrl.getBitmapFromFocusedStamp().getBitmap() != null);
		assertEquals("105_3", stampCtrl.getFocusedStamp().stampItem.id);

		// The frame tab lists the section's frames; a tapped one is drawn.
		activity.findViewById(R.id.frame_btn).performClick();
		RecyclerView frameList = (RecyclerView) activity.findViewById(R.id.frame_list);
		FrameCtrl frameCtrl = fragment.getFrameCtrl();
		final View[] frameRow = new View[1];
		waitFor(() -> {
			FrameListAdapter adapter = (FrameListAdapter) frameList.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
				FrameListAdapter.FrameItem item = adapter.getFrameItem(i);
				RecyclerView.ViewHolder holder = frameList.findViewHolderForAdapterPosition(i);
				// A match needs the adapter item to be frame 203_1, a bound holder (null for rows
				// not laid out) and a loaded thumbnail. A tap before the thumbnail loads could
				// land on an empty row.
				if (item.itemType == FrameListAdapter.ItemType.FRAME && "203_1".equals(item.frame.name) && holder != null
						&& ((FrameListAdapter.ViewHolder) holder).thumbFrame.getTag(R.id.safe_bitmap_tag) != null) {
					frameRow[0] = holder.itemView;
					return true;
				}
			}
			return false;
		});
		// A down and an up 50 ms apart at the row's centre make a short tap. The row's left and
		// top are relative to the RecyclerView, so a row at left 0 and width 100 gives tapX 50.
		long now = SystemClock.uptimeMillis();
		float tapX = frameRow[0].getLeft() + frameRow[0].getWidth() / 2f;
		float tapY = frameRow[0].getTop() + frameRow[0].getHeight() / 2f;
		frameList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tapX, tapY, 0));
		frameList.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tapX, tapY, 0));
		waitFor(() -> frameCtrl.getCurrentFrameBitmap() != null);
		assertEquals("203_1", frameCtrl.getSelectedFrame().name);

		// Saved, the photo has the frame's border and the stamp.
		activity.findViewById(R.id.next_btn).performClick();
		// The share fragment's arrival marks that saving has finished.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHARE") != null);
		// The last insert recorded by the content resolver is the saved photo. Its DATA column
		// holds the file path that is decoded.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		Bitmap saved = BitmapFactory.decodeFile(inserts.get(inserts.size() - 1).getContentValues()
				.getAsString(MediaStore.Images.Media.DATA));
		// Pixel (3,3) is close to the corner of the photo.
		assertTrue(near(Color.rgb(230, 120, 40), saved.getPixel(3, 3)));
		int stampPixels = 0;
		for (int x = 0; x < saved.getWidth(); x++) {
			for (int y = 0; y < saved.getHeight(); y++) {
				stampPixels += near(Color.rgb(40, 170, 90), saved.getPixel(x, y)) ? 1 : 0;
			}
		}
		// At least 20×20 = 400 pixels must be near rgb(40,170,90), so a few stray JPEG pixels
		// cannot pass for the stamp.
		assertTrue("stamp pixels " + stampPixels, stampPixels > 20 * 20);
	}

	/** Whether the pixel is the colour, JPEG noise aside. */
	static boolean near(int expected, int actual) {
		// Adds up the absolute channel differences and ignores alpha. For example, expected
		// (230,120,40) against (220,125,50) gives 10+5+10 = 25, which is near. Against
		// (210,110,30) it gives 20+10+10 = 40, which is not near.
		return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}

	@Test
	public void tenWrongSerialsLockInput_mustSeeUnlocksTheDownload() throws Exception {
		// Section 102 needs a 16-character serial, and 101 needs the server's /web/see page. Both
		// are set before Home loads the catalogue.
		manualSection(102, "MUSTBUY", ", \"serialLength\": 16, \"appDescription\": \"Enter the serial\"");
		manualSection(101, "MUST_SEE", ", \"mustUrl\": \"" + server.getBaseUrl() + "/web/see\", \"appDescription\": \"See the page\"");
		ShopTabActivity shop = openShopFromHome();
		StampShopListActivity kirakira = child(shop, "stamp" + StampTabType.KIRAKIRA, StampShopListActivity.class);

		StampShopSectionDetailActivity serial = openDetail(kirakira, 102);
		// Waits for the button to appear locked before the serial input is used.
		downloadButton(serial, "Party stars", false);
		View page = page(serial, "Party stars");
		page.findViewById(R.id.mustbuy_serial_input_btn).performClick();
		((TextView) page.findViewById(R.id.forepart_edittext)).setText("ABCDEFGH");
		((TextView) page.findViewById(R.id.backpart_edittext)).setText("12345678");
		View confirm = page.findViewById(R.id.mustbuy_confirm_btn);
		// The confirm button is enabled asynchronously once the input is complete.
		waitFor(() -> confirm.isEnabled());
		String refused = serial.getString(R.string.mustbuy_authentification_failure_msg);
		for (int i = 0; i < 10; i++) {
			// The dialog from the previous try is remembered, so each wait needs a newly shown
			// refusal dialog and not the one just dismissed.
			Dialog before = ShadowDialog.getLatestDialog();
			confirm.performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
					&& findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused) != null);
			findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), serial.getString(R.string.button_confirm))
					.performClick();
		}
		// The eleventh try is not sent: input is locked.
		confirm.performClick();
		// Runs the main looper's queued work so the lock dialog is shown before the tree is
		// searched.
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
		// Its detail says it has a series: the series' other section is listed under the thumbnails.
		waitFor(() -> findText(seePage, "Party stars") != null);
		// On the must-see page, the same button id opens the page instead of serial input.
		seePage.findViewById(R.id.mustbuy_serial_input_btn).performClick();
		final Intent[] started = new Intent[1];
		// Each try takes the next recorded start, and the first one found is kept and checked to
		// be the web view.
		waitFor(() -> {
			ShadowActivity.IntentForResult next = shadowOf(see).getNextStartedActivityForResult();
			started[0] = next == null ? null : next.intent;
			return next != null;
		});
		Intent web = started[0];
		assertEquals(CustomWebviewActivity.class.getName(), web.getComponent().getClassName());
		// The load-finished result code is handed back by hand. That unlocks the download and
		// hides the must-view block, and the validated flag is written to the DAO later.
		shadowOf(see).receiveResult(web, CustomWebviewActivity.RESULT_PAGE_LOAD_FINISHED, null);
		assertTrue(downloadButton(see, "Basic hearts", true).isEnabled());
		assertEquals(View.GONE, seePage.findViewById(R.id.mustbuy_container_layout).getVisibility());
		waitFor(() -> DBContainer.instance().stampSectionMetaDao.get(101).mustItemValidated);
	}
}

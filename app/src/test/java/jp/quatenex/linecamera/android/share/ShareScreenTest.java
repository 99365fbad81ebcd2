/*
 * Drives the gallery's share sheet under Robolectric and reads each tap back as the next intent
 * the shadow activity recorded, or as the latest dialog. setUp installs three apps that accept
 * ACTION_SEND for image and video types, fixes the country, primes ShareAppLoader and fills
 * FakeMediaStore with one photo and one video. Each test first calls openShare, which opens the
 * album, waits for GalleryModel to load, shows the share fragment for a MediaItem and lays out its
 * RecyclerView so that tap can reach view holders by position.
 */
package jp.quatenex.linecamera.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.graphics.Color;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.LineGalleryActivity;
import jp.quatenex.linecamera.android.gallery.FakeMediaStore;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.media.ImageFacade;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;
import jp.quatenex.linecamera.android.gallery.util.GalleryIntentBuilder;
import jp.quatenex.linecamera.android.share.activity.InstagramCropActivity;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;

/**
 * The share screen opened on a photo or a video of the album. The row lists LINE,
 * the selected apps, "more" (and for photos the settings); a tap sends the file to that app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
public class ShareScreenTest {

	/**
	 * Built once for the class. tearDown deletes whatever lies at these paths after each test, so
	 * nothing written there carries over to the next test.
	 */
	private static final String PHOTO_PATH = new File(ImageFacade.INTERNAL_SD_PATH, "DCIM/Camera/p.jpg").getAbsolutePath();
	private static final String VIDEO_PATH = new File(ImageFacade.INTERNAL_SD_PATH, "DCIM/Camera/v.mp4").getAbsolutePath();
	/**
	 * These are instance fields despite their constant-style names. Each setUp reassigns them from
	 * what FakeMediaStore returns, and tests compare EXTRA_STREAM and the crop data against them.
	 */
	private Uri PHOTO;
	private Uri VIDEO;

	private Application app;
	/**
	 * setCountry calls Locale.setDefault, which is process-wide, so the previous default is kept
	 * here and restored in tearDown.
	 */
	private Locale savedLocale;
	private LineGalleryActivity activity;

	@Before
	public void setUp() throws Exception {
		savedLocale = Locale.getDefault();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		// Only the first two apps are in the default row for the US. The third, Notes, shows up
		// only in the "more" sheet.
		ShareTestSupport.installShareApp(app, "com.instagram.android", "Instagram");
		ShareTestSupport.installShareApp(app, "com.twitter.android", "Twitter");
		ShareTestSupport.installShareApp(app, "com.example.notes", "Notes");
		// Set before ShareAppLoader loads, because the position-based taps below assume the US
		// order, with Instagram before Twitter.
		ShareTestSupport.setCountry(app, Locale.US);
		ShareAppLoader.setContext(app);
		ShareAppLoader.instance().loadMapForAppIdAndInfo();
		// The album the share screen is opened from: a photo and a video in the media store.
		Field model = GalleryModel.class.getDeclaredField("INSTANCE");
		model.setAccessible(true);
		model.set(null, null);
		FakeMediaStore.install();
		PHOTO = FakeMediaStore.addPhoto(PHOTO_PATH, System.currentTimeMillis(), Color.RED);
		VIDEO = FakeMediaStore.addVideo(VIDEO_PATH, System.currentTimeMillis(), 3000);
	}

	@After
	public void tearDown() {
		Locale.setDefault(savedLocale);
		new File(PHOTO_PATH).delete();
		new File(VIDEO_PATH).delete();
	}

	/**
	 * ShareAppLoader is settled twice: before the fragment is shown, and again once its view
	 * exists. Registering the share screen can start another background load, which could rebuild
	 * the adapter between the layout and a tap.
	 */
	private RecyclerView openShare(String mimeType, Uri uri, String path) throws Exception {
		Intent intent = new GalleryIntentBuilder.Builder(app, GalleryType.ALBUM).build();
		activity = Robolectric.buildActivity(LineGalleryActivity.class, intent).setup().get();
		// the album has loaded and shows its first screen before a photo's share button is tapped
		ShareTestSupport.waitFor(new ShareTestSupport.Condition() {
			public boolean done() {
				return GalleryModel.getInstance().isLoaded();
			}
		});
		ShareTestSupport.settleShareAppLoader();
		MediaItem item = new MediaItem("item", uri.toString(), path, 0);
		// The MIME type picks the row. image/jpeg gives five items ending in settings, and
		// video/mp4 gives four with no settings.
		item.mMimeType = mimeType;
		activity.showShareFragment(item);
		ShareTestSupport.waitFor(new ShareTestSupport.Condition() {
			public boolean done() {
				Fragment share = activity.getSupportFragmentManager().findFragmentByTag(LineGalleryActivity.TAG_PHOTO_SHARE);
				return share != null && share.getView() != null;
			}
		});
		ShareTestSupport.settleShareAppLoader();
		Fragment share = activity.getSupportFragmentManager().findFragmentByTag(LineGalleryActivity.TAG_PHOTO_SHARE);
		RecyclerView list = (RecyclerView) share.getView().findViewById(R.id.share_app_list);
		// Robolectric does not lay this list out on its own here. Without this measure and layout
		// pass, findViewHolderForAdapterPosition returns null and tap would throw.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 200);
		return list;
	}

	/**
	 * The holder must already be laid out, or this throws. Idling the main looper afterwards runs
	 * whatever the click posted, such as a started activity or a dialog, before the caller
	 * asserts.
	 */
	private static void tap(RecyclerView list, int position) {
		list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.share_item_icon).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * findText matches only a visible TextView whose text equals the string resource. If the
	 * dialog or the button is missing, the asserts fail instead of a click going nowhere.
	 */
	private void tapDialogButton(int textId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		TextView button = ShareTestSupport.findText(dialog.getWindow().getDecorView(), app.getString(textId));
		assertNotNull(button);
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void photoGoesToTappedAppWithHashtag() throws Exception {
		RecyclerView list = openShare("image/jpeg", PHOTO, PHOTO_PATH);
		// LINE, Instagram, Twitter (the US order), more, settings
		assertEquals(5, list.getAdapter().getItemCount());

		// Positions in the photo row are 0 LINE, 1 Instagram, 2 Twitter, 3 more and 4 settings, so
		// 2 is Twitter.
		tap(list, 2);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.twitter.android", sent.getPackage());
		assertEquals("image/*", sent.getType());
		assertEquals(PHOTO, sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("#linecamera", sent.getStringExtra(Intent.EXTRA_TEXT));

		// Instagram asks first; "make it square" opens the crop screen on the photo
		tap(list, 1);
		tapDialogButton(R.string.instagram_edit);
		// getNextStartedActivity consumes from a queue, so this returns the crop intent and not
		// the Twitter send read above.
		Intent crop = shadowOf(activity).getNextStartedActivity();
		assertEquals(InstagramCropActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(PHOTO, crop.getData());
	}

	@Test
	public void missingLineSendsUserToStore() throws Exception {
		RecyclerView list = openShare("image/jpeg", PHOTO, PHOTO_PATH);
		// Position 0 is LINE, which setUp never installs. Tapping it opens a dialog, and its
		// positive button starts a market VIEW intent.
		tap(list, 0);
		tapDialogButton(R.string.alert_linecam_share_line_is_not_installed_message_positive);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		assertEquals("jp.quatenex.line.android", store.getData().getQueryParameter("id"));
	}

	@Test
	public void moreListsEveryAppThatTakesTheShare() throws Exception {
		RecyclerView list = openShare("image/jpeg", PHOTO, PHOTO_PATH);
		// Position 3 is "more", which adds a fragment tagged ShareMoreFragment.
		tap(list, 3);
		Fragment more = activity.getSupportFragmentManager().findFragmentByTag("ShareMoreFragment");
		assertNotNull(more);
		List<String> names = new ArrayList<String>();
		collectNames(more.getView(), names);
		// Exactly the three apps installed in setUp are listed. LINE is not among them.
		assertEquals(3, names.size());
		assertTrue(names.contains("Instagram"));
		assertTrue(names.contains("Twitter"));
		assertTrue(names.contains("Notes"));

		TextView notes = ShareTestSupport.findText(more.getView(), "Notes");
		((View) notes.getParent()).findViewById(R.id.photoend_share_item_image).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// This path is checked by its explicit component, while the main row's sends are checked
		// by getPackage.
		assertEquals("com.example.notes", sent.getComponent().getPackageName());
		assertEquals(PHOTO, sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// back slides the sheet out and leaves the share screen
		activity.onBackPressed();
		// The sheet leaves with an animation, so the test waits for the fragment to be gone
		// instead of checking right away.
		ShareTestSupport.waitFor(new ShareTestSupport.Condition() {
			public boolean done() {
				return activity.getSupportFragmentManager().findFragmentByTag("ShareMoreFragment") == null;
			}
		});
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LineGalleryActivity.TAG_PHOTO_SHARE));
	}

	/**
	 * Walks the whole view tree depth-first and collects only photoend_share_item_text views that
	 * have non-empty text. A view with that id is cast to TextView without a check.
	 */
	private static void collectNames(View root, List<String> names) {
		if (root.getId() == R.id.photoend_share_item_text && ((TextView) root).getText().length() > 0) {
			names.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				collectNames(((ViewGroup) root).getChildAt(i), names);
			}
		}
	}

	@Test
	public void videoGoesToTappedAppAsFile() throws Exception {
		RecyclerView list = openShare("video/mp4", VIDEO, VIDEO_PATH);
		// LINE, Instagram, Twitter, more
		assertEquals(4, list.getAdapter().getItemCount());
		tap(list, 2);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.twitter.android", sent.getPackage());
		assertEquals("video/*", sent.getType());
		// Unlike the photo send, the stream is a file URI built from the video's path, not the
		// VIDEO URI.
		assertEquals(Uri.fromFile(new File(VIDEO_PATH)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}

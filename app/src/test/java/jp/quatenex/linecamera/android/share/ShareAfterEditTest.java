/*
 * Follows a photo from the editor to the share screen. Two share packages are installed, the
 * country is set to US and ShareAppLoader is loaded. A blue photo registered in FakeMediaStore is
 * then opened in EditActivity, given the sepia filter, and saved with the next button. The share
 * fragment must show a preview, and the bar's second item must receive ACTION_SEND with the
 * hashtag and a media URI whose DATA path is a new file under DCIM/LINECamera. The more-apps item
 * then opens ShareMoreFragment, where a real down/up touch at the centre of the Notes icon must
 * start a send to that package.
 */
package jp.quatenex.linecamera.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.linecamera.android.Editors;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.Waits;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.edit.controller.FilterCtrlImpl;
import jp.quatenex.linecamera.android.edit.filter.FilterListModel;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.gallery.FakeMediaStore;
import jp.quatenex.linecamera.android.gallery.media.ImageFacade;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;

/**
 * The share screen after an edit is saved (the editor's next button): it shows the saved
 * photo, and a tapped app gets the saved file with the hashtag, from the bar or from the more-apps
 * sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAfterEditTest {

	/**
	 * The opened photo; tearDown deletes this file.
	 */
	private final File photo = new File(ImageFacade.INTERNAL_SD_PATH, "DCIM/Camera/edit.jpg");
	/**
	 * Taken when the test object is built and restored in tearDown, so a default locale changed
	 * during the test does not carry over to other tests.
	 */
	private final Locale savedLocale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(savedLocale);
		photo.delete();
	}

	@Test
	public void savedEditShowsInPreviewAndGoesToTappedApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		ShareTestSupport.installShareApp(app, "com.twitter.android", "Twitter");
		ShareTestSupport.installShareApp(app, "com.example.notes", "Notes");
		ShareTestSupport.setCountry(app, Locale.US);
		// The context is set before instance() loads the app map, in the same order
		// ShareAppLoaderTest uses.
		ShareAppLoader.setContext(app);
		ShareAppLoader.instance().loadMapForAppIdAndInfo();
		FakeMediaStore.install();
		// Registered with the current time and a solid blue colour, so the editor has an image to
		// open.
		FakeMediaStore.addPhoto(photo.getPath(), System.currentTimeMillis(), Color.BLUE);

		// As the gallery opens a photo in the editor.
		final EditActivity activity = Editors.open(photo).get();
		final ImageView picture = (ImageView) activity.findViewById(R.id.picture_image);
		// The filter counts as applied once the image view holds a different Drawable object; this
		// is compared by identity.
		final Drawable before = picture.getDrawable();
		((FilterCtrlImpl) activity.getEditFragment().getFilterCtrl())
				.onItemClick(null, new FilterListModel().filterModelToPosition(FilterModel.SEPIA));
		ShareTestSupport.waitFor(new ShareTestSupport.Condition() {
			public boolean done() {
				return picture.getDrawable() != before;
			}
		});

		// next_btn saves the edit and shows the fragment tagged FRAGMENT_SHARE; the wait ends once
		// that fragment has a view.
		activity.findViewById(R.id.next_btn).performClick();
		ShareTestSupport.waitFor(new ShareTestSupport.Condition() {
			public boolean done() {
				Fragment share = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHARE");
				return share != null && share.getView() != null;
			}
		});
		// The loader is settled before the app bar is read.
		ShareTestSupport.settleShareAppLoader();
		View share = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHARE").getView();
		assertNotNull(((ImageView) share.findViewById(R.id.share_image_after)).getDrawable());

		// LINE, Twitter, more, settings
		RecyclerView list = (RecyclerView) share.findViewById(R.id.share_app_list);
		// The list is measured and laid out by hand at 1000 x 200 so that holders get bound.
		// findViewHolderForAdapterPosition returns null for positions that are not laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 200);
		assertEquals(4, list.getAdapter().getItemCount());
		// Position 1 is the second entry of the bar.
		list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.share_item_icon).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.twitter.android", sent.getPackage());
		assertEquals("#linecamera", sent.getStringExtra(Intent.EXTRA_TEXT));
		// the new file the editor saved, not the photo it opened
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The DATA column of the media row gives the file path behind the stream URI.
		Cursor row = app.getContentResolver().query(stream, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		try {
			assertTrue(row.moveToFirst());
			File saved = new File(row.getString(0));
			assertTrue(saved.exists());
			// The parent path ends in DCIM/LINECamera, not DCIM/Camera where the opened photo
			// lives, so the shared file is the new save.
			assertTrue(saved.getParent().endsWith("DCIM/LINECamera"));
		} finally {
			row.close();
		}

		// More apps: the sheet comes up over the Original button; a finger's tap on Notes, the
		// first row's last app, which lies over the button, reaches Notes.
		assertEquals(View.VISIBLE, share.findViewById(R.id.original_button).getVisibility());
		// Position 2 opens the more-apps sheet.
		list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.share_item_icon).performClick();
		final View root = activity.getWindow().getDecorView();
		final View[] notes = new View[1];
		final int[] at = new int[2];
		// lastY starts at MIN_VALUE so the first poll can never count as settled.
		final int[] lastY = {Integer.MIN_VALUE};
		// the sheet has slid in: Notes lies in the window and stays put
		Waits.waitFor(() -> {
			Fragment more = activity.getSupportFragmentManager().findFragmentByTag("ShareMoreFragment");
			View label = more == null || more.getView() == null ? null : ShareTestSupport.findText(more.getView(), "Notes");
			if (label == null) {
				return false;
			}
			notes[0] = ((View) label.getParent()).findViewById(R.id.photoend_share_item_image);
			notes[0].getLocationInWindow(at);
			boolean still = at[1] == lastY[0] && at[1] + notes[0].getHeight() <= root.getHeight();
			lastY[0] = at[1];
			return still;
		});
		float x = at[0] + notes[0].getWidth() / 2f;
		float y = at[1] + notes[0].getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// The touch goes through the activity's dispatch, so view hit-testing decides which view
		// gets it, unlike performClick. Down and up land at the same point 50 ms apart.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// (the editor's start left the welcome screen's start in the queue too)
		final Intent[] toNotes = new Intent[1];
		// getNextStartedActivity removes each started intent, so intents that are not ACTION_SEND
		// are skipped until the send shows up.
		Waits.waitFor(() -> {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && Intent.ACTION_SEND.equals(next.getAction())) {
				toNotes[0] = next;
			}
			return toNotes[0] != null;
		});
		assertEquals("com.example.notes", toNotes[0].getPackage());
	}
}

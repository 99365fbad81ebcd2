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
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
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
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.edit.controller.FilterCtrlImpl;
import jp.quatenex.linecamera.android.edit.filter.FilterListModel;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.gallery.FakeMediaStore;
import jp.quatenex.linecamera.android.gallery.media.ImageFacade;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;

/**
 * Job 1: the share screen after an edit is saved (the editor's next button): it shows the saved
 * photo, and a tapped app gets the saved file with the hashtag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAfterEditTest {

	private final File photo = new File(ImageFacade.INTERNAL_SD_PATH, "DCIM/Camera/edit.jpg");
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
		ShareTestSupport.setCountry(app, Locale.US);
		ShareAppLoader.setContext(app);
		ShareAppLoader.instance().loadMapForAppIdAndInfo();
		FakeMediaStore.install();
		FakeMediaStore.addPhoto(photo.getPath(), System.currentTimeMillis(), Color.BLUE);

		// As the gallery opens a photo in the editor.
		final EditActivity activity = Editors.open(photo).get();
		final ImageView picture = (ImageView) activity.findViewById(R.id.picture_image);
		final Drawable before = picture.getDrawable();
		((FilterCtrlImpl) activity.getEditFragment().getFilterCtrl())
				.onItemClick(null, new FilterListModel().filterModelToPosition(FilterModel.SEPIA));
		ShareTestSupport.waitFor(new ShareTestSupport.Condition() {
			public boolean done() {
				return picture.getDrawable() != before;
			}
		});

		activity.findViewById(R.id.next_btn).performClick();
		ShareTestSupport.waitFor(new ShareTestSupport.Condition() {
			public boolean done() {
				Fragment share = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHARE");
				return share != null && share.getView() != null;
			}
		});
		ShareTestSupport.settleShareAppLoader();
		View share = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHARE").getView();
		assertNotNull(((ImageView) share.findViewById(R.id.share_image_after)).getDrawable());

		// LINE, Twitter, more, settings
		RecyclerView list = (RecyclerView) share.findViewById(R.id.share_app_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 200);
		assertEquals(4, list.getAdapter().getItemCount());
		list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.share_item_icon).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.twitter.android", sent.getPackage());
		assertEquals("#linecamera", sent.getStringExtra(Intent.EXTRA_TEXT));
		// the new file the editor saved, not the photo it opened
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		Cursor row = app.getContentResolver().query(stream, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		try {
			assertTrue(row.moveToFirst());
			File saved = new File(row.getString(0));
			assertTrue(saved.exists());
			assertTrue(saved.getParent().endsWith("DCIM/LINECamera"));
		} finally {
			row.close();
		}
	}
}

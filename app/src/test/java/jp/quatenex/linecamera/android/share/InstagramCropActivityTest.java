/*
 * Opens InstagramCropActivity on a 200 x 100 PNG with a red half and a blue half, and walks it
 * through to the send. It checks that the question dialog from ShareUtils.startShareIntent shows
 * each answer at a contrast of at least 4.5 against the pixel drawn behind it. It also checks that
 * the fit button switches to ScaleMode.REDUCE and that the HSV picker opened from the palette sits
 * below that button with its parts inside it. Send must start a chooser around ACTION_SEND to the
 * target package, with a FileProvider content URI and read permission. The single JPEG saved in
 * cache/sharecrop must be square.
 */
package jp.quatenex.linecamera.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.edit.adapter.ColorPickerAdapter;
import jp.quatenex.linecamera.android.share.activity.InstagramCropActivity;
import jp.quatenex.linecamera.android.share.model.ShareType;
import jp.quatenex.linecamera.android.share.util.ShareUtils;

/**
 * A wide photo made square for a photo app. With "fit" the whole photo lies inside the square
 * on the background colour picked from the palette; the saved square goes out through the
 * FileProvider to that app only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstagramCropActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		// Installed before the activity is built, because both the dialog and the final send are
		// addressed to this package.
		ShareTestSupport.installShareApp(app, "com.instagram.android", "Instagram");
	}

	/** 200 x 100: red left half, blue right half. */
	private Uri writePhoto() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		// Red covers x 0 to 100 and blue covers x 100 to 200, over the full height.
		canvas.drawRect(0, 0, 100, 100, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(100, 0, 200, 100, paint);
		File file = new File(app.getFilesDir(), "wide.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	private static void assertColor(int expected, int actual) {
		// Passes when each RGB channel is within 40 of the expected value, with alpha ignored,
		// which leaves room for JPEG loss and scaling. The failure message shows the actual colour
		// in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	/**
	 * Depth-first search for the first view whose tag equals the colour boxed as an Integer, since
	 * palette cells are found by tag.
	 */
	private static View findTagged(View root, int color) {
		if (Integer.valueOf(color).equals(root.getTag())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findTagged(((ViewGroup) root).getChildAt(i), color);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static int top(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The y coordinate in the window; the layout asserts compare tops and bottoms in this
		// space.
		return at[1];
	}

	@Test
	public void fitPhotoIsSavedSquareAndSentToInstagram() throws Exception {
		// as ShareUtils starts it after "make it square"
		Intent intent = new Intent(app, InstagramCropActivity.class);
		intent.setData(writePhoto());
		// setup() takes the activity through create, start and resume.
		final InstagramCropActivity activity = Robolectric.buildActivity(InstagramCropActivity.class, intent)
				.setup().get();
		final View cropView = activity.findViewById(R.id.instagram_crop_view);
		// Waits until the crop view is shown and laid out before anything else is touched.
		ShareTestSupport.waitFor(new ShareTestSupport.Condition() {
			public boolean done() {
				return cropView.getVisibility() == View.VISIBLE && cropView.getHeight() > 0;
			}
		});

		// the question that comes first (LINE camera skin, the default): both answers read (4.5:1) on the dialog
		ShareUtils.startShareIntent(activity, ShareType.IMAGE, new Intent(Intent.ACTION_SEND)
				.setPackage("com.instagram.android").putExtra(Intent.EXTRA_STREAM, intent.getData()));
		// startShareIntent opens a dialog first; its decor view is drawn into a bitmap only once
		// it has a width.
		final View question = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ShareTestSupport.waitFor(new ShareTestSupport.Condition() {
			public boolean done() {
				return question.getWidth() > 0;
			}
		});
		Bitmap shot = Bitmap.createBitmap(question.getWidth(), question.getHeight(), Bitmap.Config.ARGB_8888);
		question.draw(new Canvas(shot));
		for (int answer : new int[] { R.string.instagram_edit, R.string.instagram_direct }) {
			TextView button = ShareTestSupport.findText(question, app.getString(answer));
			int[] at = new int[2];
			button.getLocationInWindow(at);
			// The decor view is the window's root, so window coordinates index the snapshot
			// directly. The sample is taken 2 px in from the button's left edge at its vertical
			// middle, as the background behind the text.
			int behind = shot.getPixel(at[0] + 2, at[1] + button.getHeight() / 2);
			assertTrue(button.getText().toString(), ColorUtils.calculateContrast(button.getCurrentTextColor(), behind) >= 4.5);
		}
		// The dialog is dismissed so the clicks below reach the activity.
		ShadowDialog.getLatestDialog().dismiss();

		// Clicking the wrapper sets REDUCE and marks image_extender as selected.
		activity.findViewById(R.id.wrap_image_extender).performClick();
		assertEquals(InstagramCropActivity.ScaleMode.REDUCE, activity.getScaleMode());
		assertTrue(activity.findViewById(R.id.image_extender).isSelected());

		// black from the colour palette under the square
		ListView palette = (ListView) activity.findViewById(R.id.text_palette_color_list_view);
		View black = null;
		// getView with a null convertView builds each cell, and findTagged searches inside it. The
		// loop stops at the first cell that holds the black tag.
		for (int i = 0; i < palette.getAdapter().getCount() && black == null; i++) {
			black = findTagged(palette.getAdapter().getView(i, null, palette), Color.BLACK);
		}
		assertNotNull(black);
		black.performClick();

		// the palette's first cell opens the HSV picker: below the fit button, its wheel, value and transparency bars whole in it
		findTagged(palette, ColorPickerAdapter.NATURAL_COLOR).performClick();
		final View hsv = activity.findViewById(R.id.text_bottom_hsv_color_inflated_id);
		ShareTestSupport.waitFor(new ShareTestSupport.Condition() {
			public boolean done() {
				return hsv.isShown() && hsv.getHeight() > 0;
			}
		});
		View extender = activity.findViewById(R.id.image_extender);
		// The picker's top must be at or below the fit button's bottom, so the picker does not
		// cover the button.
		assertTrue(top(hsv) >= top(extender) + extender.getHeight());
		for (int id : new int[] { R.id.hsv_color_picker, R.id.hsv_color_picker_value_seekbar, R.id.hsv_color_picker_transp_seekbar }) {
			View part = activity.findViewById(id);
			// Each of the picker's three parts must end no lower than the picker's bottom edge.
			assertTrue(top(part) + part.getHeight() <= top(hsv) + hsv.getHeight());
		}

		// The send is handled asynchronously, so the test waits until an activity start has been
		// recorded.
		activity.findViewById(R.id.share_instagram_button_send).performClick();
		final ShadowActivity shadow = shadowOf(activity);
		ShareTestSupport.waitFor(new ShareTestSupport.Condition() {
			public boolean done() {
				return shadow.peekNextStartedActivity() != null;
			}
		});
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.instagram.android", send.getPackage());
		// The read grant lets the receiving app open the content URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals("jp.quatenex.linecamera.android.fileprovider", stream.getAuthority());
		assertTrue(activity.isFinishing());

		File[] saved = new File(app.getCacheDir(), "sharecrop").listFiles();
		assertNotNull(saved);
		assertEquals(1, saved.length);
		// Exactly one file is saved, and the shared URI's path ends with that file's name.
		assertTrue(stream.getPath().endsWith(saved[0].getName()));
		byte[] jpeg = java.nio.file.Files.readAllBytes(saved[0].toPath());
		Bitmap square = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(square.getWidth(), square.getHeight());
		int side = square.getWidth();
		// background above and below the photo, the photo's two halves in the middle band
		assertColor(Color.BLACK, square.getPixel(side / 2, side / 10));
		assertColor(Color.BLACK, square.getPixel(side / 2, side - 1 - side / 10));
		assertColor(Color.RED, square.getPixel(side / 4, side / 2));
		assertColor(Color.BLUE, square.getPixel(side * 3 / 4, side / 2));
	}
}

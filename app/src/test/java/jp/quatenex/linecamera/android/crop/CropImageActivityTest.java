/*
 * Exercises CropImageActivity from three entry points: another app's crop intent, a CropParam
 * built as the album-to-crop channel does, and HomeActivity's album result. Each test writes a
 * half-red, half-blue PNG with writePhoto, so the colour at a column shows which part of the photo
 * survived, starts the screen, polls with waitFor until its highlight exists, presses save or
 * beauty, and checks the activity result, the written file or the EditActivity it starts. decorate
 * follows a save to the editor, and the editor tests drive it to its own result. Native graphics
 * mode makes bitmap drawing and decoding real.
 */
package jp.quatenex.linecamera.android.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.activity.fragment.BeautyFragment;
import jp.quatenex.linecamera.android.activity.param.CropParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.crop.view.CropImageView;
import jp.quatenex.linecamera.android.crop.view.HighlightView;

/**
 * The rectangle crop, started by another app's crop intent or by the album-to-crop channel,
 * and going on to the editor where the crop may be decorated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

	/** A photo red on its left half and blue on its right half. */
	static Uri writePhoto(String name, int width, int height) throws Exception {
		// ARGB_8888 keeps the two colours exact.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		// width / 2f splits the photo: for 400 wide, columns 0 to 199 are red and 200 to 399 blue.
		canvas.drawRect(0, 0, width / 2f, height, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(width / 2f, 0, width, height, paint);
		// In the cache dir; reusing a name overwrites the earlier file.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so decoded pixels are exactly RED and BLUE; the quality argument does
		// not matter for it.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A file Uri, usable as a crop intent's data or as a CropParam's input.
		return Uri.fromFile(file);
	}

	/**
	 * Polls every 10 ms for up to 30 s of wall time, advancing the main looper each round so posts
	 * from worker threads get handled; it ends with an assertion, so a timeout fails the test
	 * instead of letting it go on.
	 */
	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.done() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS); // the looper's clock runs with the wait
		}
		assertTrue("timed out", condition.done());
	}

	/**
	 * A single-method interface, so the tests pass it as an anonymous class or as a lambda.
	 */
	interface Condition {
		boolean done();
	}

	/**
	 * A down, a move to the midpoint, a move to the end and an up, 10 ms apart in event time, all
	 * dispatched straight to the view in one call.
	 */
	static void drag(android.view.View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Before
	public void setUp() {
		// The welcome screen was seen, and the permissions were given.
		AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
		// Grants phone-state and storage permissions so the screens do not stop at a permission
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private Intent cropIntent(Uri photo) {
		// The public crop action; return-data asks for the cropped bitmap in the result's data
		// extra, which the square-crop test reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setClass(RuntimeEnvironment.getApplication(), CropImageActivity.class);
		intent.setDataAndType(photo, "image/*");
		intent.putExtra("return-data", true);
		return intent;
	}

	@Test
	public void squareCropMovedRightReturnsThatRegion() throws Exception {
		final CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class,
				cropIntent(writePhoto("crop_in.png", 400, 300))).setup().get();
		final CropImageView imageView = (CropImageView) activity.findViewById(R.id.image);
		waitFor(new Condition() {
			public boolean done() {
				return imageView.getHighlightView() != null;
			}
		});

		// Opens the ratio choices, then picks 1:1.
		activity.findViewById(R.id.ratio_btn_layout).performClick();
		activity.findViewById(R.id.crop_ratio_1_1_btn).performClick();
		HighlightView hv = imageView.getHighlightView();
		RectF crop = hv.getCropRect();
		// For a 400 by 300 photo the largest square is 300 on a side and starts centred, so left =
		// (400 - 300) / 2 = 50, in photo pixels.
		assertEquals(300f, crop.width(), 0.5f);
		assertEquals(300f, crop.height(), 0.5f);
		assertEquals(50f, crop.left, 0.5f);

		// Drag the highlight to the right: it stops at the photo's right edge.
		RectF shown = new RectF(crop);
		float centerX = imageView.getWidth() / 2f;
		float centerY = imageView.getHeight() / 2f;
		// Drags from the view's centre by a full view width, more than the room left, so the box
		// stops at the right edge: left 100, right 400.
		drag(imageView, centerX, centerY, centerX + imageView.getWidth(), centerY);
		crop = imageView.getHighlightView().getCropRect();
		assertEquals(100f, crop.left, 0.5f);
		assertEquals(400f, crop.right, 0.5f);

		// Saving is asynchronous; waiting for isFinishing covers both the crop and the result
		// being set.
		activity.findViewById(R.id.save_btn).performClick();
		waitFor(new Condition() {
			public boolean done() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The bitmap that return-data asked for.
		Bitmap data = shadowOf(activity).getResultIntent().getParcelableExtra("data");
		assertNotNull(data);
		assertEquals(data.getWidth(), data.getHeight());
		// Columns 100..400 of the photo: the first third red, the rest blue.
		int w = data.getWidth();
		// Sampled 10 pixels either side of w / 3, clear of any blending from scaling at the
		// red-blue edge; y = w / 2 is the middle row since the crop is square.
		assertEquals(Color.RED, data.getPixel(w / 3 - 10, w / 2));
		assertEquals(Color.BLUE, data.getPixel(w / 3 + 10, w / 2));
		// The top-right corner shows the crop reaches the photo's right edge.
		assertEquals(Color.BLUE, data.getPixel(w - 1, 0));
	}

	@Test
	public void photoTooSmallIsRefusedWithDialog() throws Exception {
		// At 150 by 120 the screen refuses the photo with a dialog instead of showing a highlight.
		final CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class,
				cropIntent(writePhoto("crop_small.png", 150, 120))).setup().get();
		waitFor(new Condition() {
			public boolean done() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// The progress dialog shown while loading is a Dialog too, so it is passed over to
				// find the refusal.
				return dialog != null && dialog.isShowing() && !(dialog instanceof jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog);
			}
		});
		// Dismissing the refusal finishes the screen with RESULT_CANCELED.
		ShadowDialog.getLatestDialog().dismiss();
		// Runs the dismiss handling posted to the main looper.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void smallCropIsWrittenToTheOutputFileScaledUpTo640() throws Exception {
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop_out.jpg");
		// Deleted first, so the decoded file can only come from this run.
		out.delete();
		// As the album-to-crop channel starts it when only a crop is wanted.
		CropParam param = new CropParam.Builder(RuntimeEnvironment.getApplication(), new Intent())
				.setInputImageUri(writePhoto("crop_in2.png", 400, 300)).setOutputImageUri(Uri.fromFile(out)).build();
		// Only a crop, with no way on to the editor or to sharing, so saving writes the output
		// file and finishes.
		param.ableToGoToEdit = false;
		param.ableToGoToShare = false;
		param.onlyCropImage = true;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class);
		intent.putExtra("crop", param);
		final CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		final CropImageView imageView = (CropImageView) activity.findViewById(R.id.image);
		waitFor(new Condition() {
			public boolean done() {
				return imageView.getHighlightView() != null;
			}
		});
		// Free ratio: the whole photo.
		activity.findViewById(R.id.save_btn).performClick();
		waitFor(new Condition() {
			public boolean done() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The output Uri comes back as the result intent's action string, not as its data.
		assertEquals(Uri.fromFile(out).toString(), shadowOf(activity).getResultIntent().getAction());
		Bitmap saved = BitmapFactory.decodeFile(out.getPath());
		// The 400 by 300 photo scaled up to 640 wide keeps 4:3, so it is 480 high.
		assertEquals(640, saved.getWidth());
		assertEquals(480, saved.getHeight());
		// JPEG shifts colours, so thresholds replace exact matches; x = 100 lies in the red half
		// of 640 and x = 540 in the blue half.
		assertTrue(Color.red(saved.getPixel(100, 240)) > 200 && Color.blue(saved.getPixel(100, 240)) < 60);
		assertTrue(Color.blue(saved.getPixel(540, 240)) > 200 && Color.red(saved.getPixel(540, 240)) < 60);
	}

	@Test
	public void cropThatCannotBeWrittenIsNotAnsweredAsSaved() throws Exception {
		// The directory no_such_dir does not exist, so writing the output fails.
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "no_such_dir/crop_out.jpg");
		CropParam param = new CropParam.Builder(RuntimeEnvironment.getApplication(), new Intent())
				.setInputImageUri(writePhoto("crop_in5.png", 400, 300)).setOutputImageUri(Uri.fromFile(out)).build();
		param.ableToGoToEdit = false;
		param.ableToGoToShare = false;
		param.onlyCropImage = true;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class);
		intent.putExtra("crop", param);
		final CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		waitFor(() -> ((CropImageView) activity.findViewById(R.id.image)).getHighlightView() != null);
		activity.findViewById(R.id.save_btn).performClick();
		// Waits until the save attempt is over: saving is false again or the screen finishes.
		waitFor(() -> !activity.saving || activity.isFinishing());
		// After the failed write the screen stays open and no file appears.
		assertTrue(!activity.isFinishing());
		assertTrue(!out.exists());
	}

	/** Saves the crop as it stands and follows the screen to the editor it opens. */
	private static EditActivity decorate(final CropImageActivity crop) throws Exception {
		final CropImageView imageView = (CropImageView) crop.findViewById(R.id.image);
		waitFor(new Condition() {
			public boolean done() {
				return imageView.getHighlightView() != null;
			}
		});
		// Without onlyCropImage the save goes on to the editor, started for a result.
		crop.findViewById(R.id.save_btn).performClick();
		waitFor(new Condition() {
			public boolean done() {
				// peek leaves the intent queued, so a caller can still take it with
				// getNextStartedActivityForResult.
				return shadowOf(crop).peekNextStartedActivityForResult() != null;
			}
		});
		// The save's progress dialog must be gone once the editor is started.
		assertTrue(!(ShadowDialog.getLatestDialog() instanceof SimpleProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
		Intent intent = shadowOf(crop).peekNextStartedActivityForResult().intent;
		assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
		// The editor is built from the very intent the crop screen started.
		final EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		waitFor(new Condition() {
			public boolean done() {
				// The edit fragment is attached asynchronously; the editor is ready only once it
				// is resumed.
				return editor.getEditFragment() != null && editor.getEditFragment().isResumed();
			}
		});
		return editor;
	}

	@Test
	public void anotherAppsCropGoesOnToTheEditorWhichAnswersTheCallerAtItsOutput() throws Exception {
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop_caller.jpg");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setClass(RuntimeEnvironment.getApplication(), CropImageActivity.class);
		intent.setDataAndType(writePhoto("crop_in3.png", 800, 600), "image/*");
		// EXTRA_OUTPUT names the file the calling app wants written.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		final CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		final EditActivity editor = decorate(crop);
		// The editor's source image keeps the full 800 by 600 photo here, with no scaling.
		assertEquals(800, editor.getCropSourceImage().getWidth());
		assertEquals(600, editor.getCropSourceImage().getHeight());

		// next writes the caller's file and finishes the editor.
		editor.findViewById(R.id.next_btn).performClick();
		waitFor(new Condition() {
			public boolean done() {
				return editor.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals(Uri.fromFile(out), shadowOf(editor).getResultIntent().getData());
		// Hands the editor's result to the crop screen by hand, since the two activities were
		// built separately; the crop screen then finishes with the same data.
		shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertEquals(Uri.fromFile(out), shadowOf(crop).getResultIntent().getData());
		Bitmap saved = BitmapFactory.decodeFile(out.getPath());
		assertEquals(800, saved.getWidth());
		// Red at x = 100 and blue at x = 700 show the whole 800-wide photo was written, not a part
		// of it.
		assertTrue(Color.red(saved.getPixel(100, 300)) > 200 && Color.blue(saved.getPixel(700, 300)) > 200);
	}

	@Test
	public void homesCropAndEditOpensTheCropInTheEditor() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
		// The album's answer: the picked photo.
		shadowOf(home).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().setData(writePhoto("crop_home.png", 400, 300)));
		Intent cropIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
		final CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		// Square ratio before saving, so the editor gets the 300 by 300 middle of the photo.
		crop.findViewById(R.id.ratio_btn_layout).performClick();
		crop.findViewById(R.id.crop_ratio_1_1_btn).performClick();
		EditActivity editor = decorate(crop);
		EditParam param = editor.getEditParam();
		// Started from home, sharing is allowed and the request is not counted as coming from
		// another app.
		assertTrue(param.ableToGoToShare && !param.isCaptureRequestedFromExternalApp());
		// The crop is the square in the middle of the photo, scaled up to 640.
		Bitmap shown = editor.getCropSourceImage();
		assertEquals(640, shown.getWidth());
		assertEquals(640, shown.getHeight());
		// Scaling 300 to 640 maps x = 100 to photo column 50 + 100 × 300 / 640 ≈ 97, red, and x =
		// 540 to about 303, blue.
		assertEquals(Color.RED, shown.getPixel(100, 320));
		assertEquals(Color.BLUE, shown.getPixel(540, 320));
	}

	@Test
	public void beautyFromTheCropRetouchesTheCropWhichTheEditorSavesForTheCaller() throws Exception {
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop_beauty.jpg");
		Intent intent = cropIntent(writePhoto("crop_in4.png", 800, 600)).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		// Without return-data the answer goes to the EXTRA_OUTPUT file, checked at the end.
		intent.removeExtra("return-data");
		final CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		waitFor(() -> ((CropImageView) crop.findViewById(R.id.image)).getHighlightView() != null);
		// The beauty button starts the editor with its beauty fragment open.
		crop.findViewById(R.id.beauty_btn).performClick();
		waitFor(() -> shadowOf(crop).peekNextStartedActivityForResult() != null);
		final EditActivity editor = Robolectric.buildActivity(EditActivity.class, shadowOf(crop).getNextStartedActivityForResult().intent).setup().get();
		// Ready once the fragment is resumed and its undo, redo and progress layout is shown.
		waitFor(() -> beauty(editor) != null && beauty(editor).isResumed() && beauty(editor).findViewById(R.id.beauty_undo_redo_progress_layout).isShown());

		// A retouch, applied: the editor takes its result as the photo, and saves it to the caller's file.
		SeekBar whitening = (SeekBar) beauty(editor).findViewById(R.id.beauty_skin_whitening_seekbar);
		// The listener is called around setProgress as a drag would, since setProgress alone
		// reports fromUser as false.
		SeekBar.OnSeekBarChangeListener slide = shadowOf(whitening).getOnSeekBarChangeListener();
		slide.onStartTrackingTouch(whitening);
		whitening.setProgress(60);
		slide.onProgressChanged(whitening, 60, true);
		slide.onStopTrackingTouch(whitening);
		// Kept for comparison: after the retouch is applied the editor's source image must be
		// another bitmap.
		final Bitmap cropped = editor.getCropSourceImage();
		// the editor takes half a second to count a screen change as done
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// next in the fragment applies the retouch and closes the fragment.
		beauty(editor).findViewById(R.id.next_btn).performClick();
		// Waits until the fragment is gone and the editor marks the photo as retouched.
		waitFor(() -> beauty(editor) == null && editor.isBeautyDecorated());
		assertTrue(cropped != editor.getCropSourceImage());
		// The same half-second wait again before the editor's own next button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		editor.findViewById(R.id.next_btn).performClick();
		waitFor(() -> editor.isFinishing());
		assertEquals(Uri.fromFile(out), shadowOf(editor).getResultIntent().getData());
		// The saved photo keeps the full 800 width.
		assertEquals(800, BitmapFactory.decodeFile(out.getPath()).getWidth());
	}

	/**
	 * Looks the fragment up by its tag; null when no beauty fragment is attached.
	 */
	private static BeautyFragment beauty(EditActivity editor) {
		return (BeautyFragment) editor.getSupportFragmentManager().findFragmentByTag("FRAGMENT_BEAUTY");
	}
}

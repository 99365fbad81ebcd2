/*
 * Drives the photo-stamp crop screen under Robolectric with native graphics. start() launches it
 * on a generated 400x300 photo, sets a cache file as EXTRA_OUTPUT and waits for the crop
 * highlight. Each test then works the shape list or the free-draw tools through view clicks and
 * touch events, and saveAndGetResult() presses Next and returns the activity's result intent.
 * Touch points are given in photo coordinates and mapped through the image view's matrix to view
 * coordinates. Results are checked both in the returned parcelable extras and in the bitmap
 * written to the output file.
 */
package jp.quatenex.linecamera.android.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.BorderParam;
import jp.quatenex.linecamera.android.activity.param.PhotoStampEditParam;
import jp.quatenex.linecamera.android.activity.param.PhotoStampParam;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.widget.horizontallist.HorizontalListView;
import jp.quatenex.linecamera.android.crop.adapter.ShapeCropThumbAdapter;
import jp.quatenex.linecamera.android.crop.view.CropImageView;

/**
 * The photo-stamp crop in crop-only mode (as a collage cell starts it): a shape moved and
 * flipped, or a free drawing, saved as the masked region with the border and stamp params.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropPhotoStampActivityTest {

	/**
	 * Cache file the activity writes the cropped stamp to; start() assigns it, and the first test
	 * loads it back after saving.
	 */
	private File output;

	/**
	 * Deleting any earlier output first means a later read can only see what this run saved.
	 * Waiting for the highlight view means the photo is loaded and a crop shape placed before a
	 * test touches the view.
	 */
	private CropPhotoStampActivity start() throws Exception {
		output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stamp_out");
		output.delete();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropPhotoStampActivity.class);
		intent.setData(CropImageActivityTest.writePhoto("stamp_in.png", 400, 300));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		intent.putExtra("photoStampParam", new PhotoStampParam(EditMode.EDIT, true, 0L));
		final CropPhotoStampActivity activity = Robolectric.buildActivity(CropPhotoStampActivity.class, intent).setup().get();
		final CropImageView imageView = (CropImageView) activity.findViewById(R.id.photo_stamp_image);
		CropImageActivityTest.waitFor(new CropImageActivityTest.Condition() {
			public boolean done() {
				return imageView.getHighlightView() != null;
			}
		});
		return activity;
	}

	/**
	 * Next starts the save, and the wait holds until the activity is finishing, so the result code
	 * and intent it set can be read from the shadow.
	 */
	private Intent saveAndGetResult(final CropPhotoStampActivity activity) throws Exception {
		activity.findViewById(R.id.photo_stamp_next).performClick();
		CropImageActivityTest.waitFor(new CropImageActivityTest.Condition() {
			public boolean done() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}

	/**
	 * Maps the photo point through the image matrix into view coordinates, then sends a down and
	 * an up at the same spot 10 ms apart, so the free-draw tool gets a tap with no movement.
	 */
	private static void tap(View view, Matrix imageMatrix, float x, float y) {
		float[] p = {x, y};
		imageMatrix.mapPoints(p);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, p[0], p[1], 0));
	}

	@Test
	public void circleFlippedByDraggingItsEdgeIsSavedWithItsParams() throws Exception {
		final CropPhotoStampActivity activity = start();
		final CropImageView imageView = (CropImageView) activity.findViewById(R.id.photo_stamp_image);
		HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.photo_stamp_crop_thumb_list);
		// The third shape, a circle.
		final View item = list.getAdapter().getView(2, null, list);
		list.performItemClick(item, 2, 0);
		// Clicking the item does not settle the selection at once; the wait holds until the
		// adapter reports index 2 as selected.
		CropImageActivityTest.waitFor(new CropImageActivityTest.Condition() {
			public boolean done() {
				return ((ShapeCropThumbAdapter) ((HorizontalListView) activity.findViewById(R.id.photo_stamp_crop_thumb_list))
						.getAdapter()).getSelectedIndex() == 2;
			}
		});

		// Drag the circle's right edge across its centre and on: it comes out mirrored, as large as
		// the photo allows.
		float[] edge = {imageView.getHighlightView().getCropRect().right, 150};
		imageView.getImageMatrix().mapPoints(edge);
		// Dragging left by the whole view width carries the right edge past the left one whatever
		// the circle's size. The width of 300 checked next is the photo's height.
		CropImageActivityTest.drag(imageView, edge[0], edge[1], edge[0] - imageView.getWidth(), edge[1]);
		assertTrue(imageView.getHighlightView().isHorizontalFlip());
		assertEquals(300f, imageView.getHighlightView().getCropRect().width(), 0.5f);

		Intent result = saveAndGetResult(activity);
		BorderParam border = result.getParcelableExtra("border");
		assertEquals("camera_crop_shape03_01", border.shapeItem.name);
		assertTrue(border.shapeItem.flipFlag);
		PhotoStampEditParam edit = result.getParcelableExtra("paramPhotoStampEdit");
		assertEquals(CropImageView.CropMode.PHOTO_STAMP_NORMAL, edit.cropMode);
		assertEquals(2, edit.cropListSelectedPosition);
		// The saved region is columns 50..350: red up to the photo's middle, blue after it.
		Bitmap saved = BitmapLoader.loadBitmap(output.getPath());
		assertEquals(300, saved.getWidth());
		assertEquals(300, saved.getHeight());
		// The region starts at photo column 50, so saved columns 140 and 160 are photo columns 190
		// and 210, on either side of the middle at 200.
		assertEquals(Color.RED, saved.getPixel(140, 150));
		assertEquals(Color.BLUE, saved.getPixel(160, 150));
	}

	@Test
	public void freeDrawnDotsWithUndoCropTheirBounds() throws Exception {
		CropPhotoStampActivity activity = start();
		CropImageView imageView = (CropImageView) activity.findViewById(R.id.photo_stamp_image);
		activity.findViewById(R.id.photo_stamp_free_draw_crop).performClick();
		activity.findViewById(R.id.free_draw_dot_btn).performClick();
		Matrix m = imageView.getImageMatrix();
		tap(imageView, m, 100, 50);
		tap(imageView, m, 300, 50);
		// After only two dots, Next is still disabled.
		assertTrue(!activity.findViewById(R.id.photo_stamp_next).isEnabled());
		tap(imageView, m, 300, 250);
		tap(imageView, m, 20, 290);
		// The undo removes the dot at (20, 290), so the bounds come from the first three: x
		// 100..300 and y 50..250, that is 200 by 200. The checks below allow 2 pixels either way.
		activity.findViewById(R.id.free_draw_undo_btn).performClick();
		assertTrue(activity.findViewById(R.id.photo_stamp_next).isEnabled());

		Intent result = saveAndGetResult(activity);
		BorderParam border = result.getParcelableExtra("border");
		assertEquals("freeDrawPath", border.shapeItem.name);
		assertEquals(4, border.shapeItem.pathList.size());
		assertEquals(200, border.shapeItem.width, 2);
		Bitmap saved = BitmapLoader.loadBitmap(output.getPath());
		assertEquals(200, saved.getWidth(), 2);
		assertEquals(200, saved.getHeight(), 2);
	}
}

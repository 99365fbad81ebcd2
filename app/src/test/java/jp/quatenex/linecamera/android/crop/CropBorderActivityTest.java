/*
 * Runs CropBorderActivity on a saved 200 by 200 green photo with the shape camera_crop_shape03_01
 * parsed from R.raw.shapes, picks the second border style and confirms, then checks both the
 * returned BorderResult and the pixels of the written file. Native graphics mode makes drawing
 * real, so pixel colours can be asserted. The polling helper is shared with CropImageActivityTest.
 */
package jp.quatenex.linecamera.android.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import jp.quatenex.linecamera.android.common.widget.horizontallist.HorizontalListView;
import jp.quatenex.linecamera.android.crop.model.BorderResult;
import jp.quatenex.linecamera.android.crop.resource.ShapeResourceParserImpl;

/**
 * The border screen puts the chosen style around the shape of a cropped stamp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropBorderActivityTest {

	@Test
	public void whiteBorderIsDrawnAroundTheCircle() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// Every pixel is GREEN, so any other colour inside the shape came from the border.
		photo.eraseColor(Color.GREEN);
		File input = new File(dir, "border_in");
		assertTrue(BitmapLoader.saveBitmap(photo, input.getPath()));
		File output = new File(dir, "border_out");
		// Removed first so the file read at the end can only come from this run.
		output.delete();

		ShapeResourceParserImpl parser = new ShapeResourceParserImpl(RuntimeEnvironment.getApplication(), R.raw.shapes);
		// Parses the shapes resource on this thread, so the shape can be looked up by name next.
		parser.run();
		BorderParam param = new BorderParam();
		param.shapeItem = parser.getShapeItemByName("camera_crop_shape03_01");
		param.imageUri = Uri.fromFile(input);
		param.outImageUri = Uri.fromFile(output);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropBorderActivity.class);
		// The activity reads its parameters from the border extra.
		intent.putExtra("border", param);
		final CropBorderActivity activity = Robolectric.buildActivity(CropBorderActivity.class, intent).setup().get();
		// The photo loads asynchronously; waiting until its bitmap is set keeps the list click
		// from running before there is an image.
		CropImageActivityTest.waitFor(new CropImageActivityTest.Condition() {
			public boolean done() {
				return activity.bitmapParam.getBitmap() != null;
			}
		});

		// The second style, white.
		HorizontalListView list = (HorizontalListView) activity.findViewById(R.id.border_list);
		// getView builds the row for position 1; performItemClick then runs the list's click
		// handler as a tap would.
		View item = list.getAdapter().getView(1, null, list);
		list.performItemClick(item, 1, 0);
		// Choosing a border style shows the width seek bar.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar_layout).getVisibility());

		activity.findViewById(R.id.ok).performClick();
		// Saving is asynchronous; the activity finishes once the result is set.
		CropImageActivityTest.waitFor(new CropImageActivityTest.Condition() {
			public boolean done() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		BorderResult result = shadowOf(activity).getResultIntent().getParcelableExtra("resultBorder");
		assertEquals(1, result.borderLastEdit.borderStylePosition);
		// The seek bar was never moved, so 9 is the width progress this style starts at.
		assertEquals(9, result.borderLastEdit.borderWidthProgress);

		Bitmap saved = BitmapLoader.loadBitmap(output.getPath());
		int w = saved.getWidth();
		int h = saved.getHeight();
		// The border makes the saved image larger than the 200-pixel photo on both axes.
		assertTrue(w > 200 && h > 200);
		// Outside the circle: transparent; its middle: the photo; just inside its left rim: the
		// white border.
		assertEquals(0, Color.alpha(saved.getPixel(0, 0)));
		assertEquals(Color.GREEN, saved.getPixel(w / 2, h / 2));
		// For a result 240 pixels wide this samples x = 10, a quarter of the 40 pixels added to
		// the width.
		int rim = saved.getPixel((w - 200) / 4, h / 2);
		assertEquals(Color.WHITE, rim);
	}
}

package jp.quatenex.linecamera.android.edit.watermark;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.Callable;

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

/**
 * The watermark tab of the editor: a logo chosen in the list is drawn into the saved photo, the
 * small asset for outputs up to 1280 px wide and the full one above.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkTest {

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getLeft() + view.getWidth() / 2f;
		float y = view.getTop() + view.getHeight() / 2f;
		View parent = (View) view.getParent();
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Width and height of the drawn watermark: the part of the bottom-right corner no longer black. */
	private static int[] drawnSize(Watermark.Ctrl ctrl, int size) {
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		output.eraseColor(Color.BLACK);
		ctrl.drawCombineBitmap(new Canvas(output), 1f);
		int left = size, right = -1, top = size, bottom = -1;
		for (int x = size - 400; x < size; x++) {
			for (int y = size - 400; y < size; y++) {
				if (output.getPixel(x, y) != Color.BLACK) {
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		return right < 0 ? new int[] {0, 0} : new int[] {right - left + 1, bottom - top + 1};
	}

	@Test
	public void chosenLogoIsDrawnSmallUpTo1280AndFullAbove() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final EditActivity activity = Editors.open(Editors.photo("photo.jpg", 400, 400, Color.rgb(90, 140, 200))).get();

		activity.findViewById(R.id.watermark_btn).performClick();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.watermark_list);
		waitFor(() -> list.getChildCount() > 1);
		Watermark.Ctrl ctrl = activity.getEditFragment().getWatermarkCtrl();
		assertEquals(WatermarkType.OFF, ctrl.getWatermarkType());
		assertEquals(0, drawnSize(ctrl, 1000)[0]);

		tap(list.getChildAt(1));
		assertEquals(WatermarkType.LOGO_01, ctrl.getWatermarkType());
		// The small logo is the square mark, the full one the wide logo.
		int[] small = drawnSize(ctrl, 1280);
		int[] full = drawnSize(ctrl, 1300);
		assertTrue(small[0] > 100 && Math.abs(small[0] - small[1]) <= 2);
		assertTrue(full[0] > 2 * full[1]);

		// Saved, the photo carries the logo in its bottom-right corner and nowhere else.
		activity.findViewById(R.id.next_btn).performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHARE") != null);
		ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		Bitmap saved = BitmapFactory.decodeFile(values.getAsString(MediaStore.Images.Media.DATA));
		assertTrue(marked(saved, saved.getWidth() / 2, saved.getHeight() / 2, saved.getWidth(), saved.getHeight()));
		assertFalse(marked(saved, 0, 0, saved.getWidth() / 2, saved.getHeight() / 2));
	}

	/** Whether the area holds pixels far from the photo's one colour (JPEG noise aside). */
	private static boolean marked(Bitmap bitmap, int left, int top, int right, int bottom) {
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				int pixel = bitmap.getPixel(x, y);
				if (Math.abs(Color.red(pixel) - 90) + Math.abs(Color.green(pixel) - 140) + Math.abs(Color.blue(pixel) - 200) > 90) {
					return true;
				}
			}
		}
		return false;
	}
}

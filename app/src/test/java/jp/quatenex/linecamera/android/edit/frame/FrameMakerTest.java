/*
 * Checks FrameMaker's rendering from solid-colour bitmaps put straight into the frame resource's
 * remote ImageFileCacher. Each test builds a Frame in section 9 with a rendering type and caches
 * bitmaps under the URLs that Frame itself derives. It then calls makeFrame with a width and
 * height ratio and reads pixels of the result. NATIVE graphics mode makes Robolectric draw real
 * pixels, so colours and transparency can be checked.
 */
package jp.quatenex.linecamera.android.edit.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.edit.model.AspectRatio;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameRenderingType;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSticker;
import jp.quatenex.linecamera.android.resource.model.frame.FrameStickerPositionType;

/**
 * FrameMaker's rendering from the frame images kept on the device: a stretch frame takes the image
 * of the photo's ratio with its stickers in their corners, a pattern frame tiles its pattern and
 * leaves the masked middle clear, and a missing sticker or attach image makes no frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameMakerTest {

	private final ImageFileCacher cacher = ResourceType.FRAME.getImageFileCacher(ResourceType.LocationType.REMOTE);

	/**
	 * A bitmap of one colour, so any pixel shows which cached image was drawn there.
	 */
	private static Bitmap solid(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private static Frame frame(String name, FrameRenderingType type) {
		Frame frame = new Frame();
		frame.name = name;
		frame.sectionId = 9;
		frame.renderingType = type;
		return frame;
	}

	private static FrameSticker sticker(String name, FrameStickerPositionType position) {
		FrameSticker sticker = new FrameSticker();
		sticker.name = name;
		sticker.positions.add(position);
		return sticker;
	}

	@Test
	public void stretchFrameTakesTheImageOfTheRatioWithItsStickers() {
		Frame frame = frame("s1", FrameRenderingType.STRETCH);
		frame.stickers.add(sticker("s1_star", FrameStickerPositionType.RIGHT_BOTTOM));
		// Each ratio has its own URL: red for 3:4 and green for 1:1; the sticker's URL comes from
		// getSickerImageUrl with false.
		cacher.addBitmapToCache(frame.getImageUrl(AspectRatio.THREE_TO_FOUR), solid(60, 80, Color.RED));
		cacher.addBitmapToCache(frame.getImageUrl(AspectRatio.ONE_TO_ONE), solid(60, 60, Color.GREEN));
		cacher.addBitmapToCache(frame.getSickerImageUrl("s1_star", false), solid(10, 10, Color.BLUE));

		// The 3:4 request takes the red image, and the RIGHT_BOTTOM sticker puts blue in the last
		// pixel; 3 times the height must equal 4 times the width within 4.
		Bitmap portrait = new FrameMaker().makeFrame(frame, 3, 4, false).getBitmap();
		assertEquals(Color.RED, portrait.getPixel(0, 0));
		assertEquals(Color.BLUE, portrait.getPixel(portrait.getWidth() - 1, portrait.getHeight() - 1));
		assertEquals(3 * portrait.getHeight(), 4 * portrait.getWidth(), 4);

		Bitmap square = new FrameMaker().makeFrame(frame, 1, 1, false).getBitmap();
		assertEquals(Color.GREEN, square.getPixel(0, 0));
		assertEquals(square.getWidth(), square.getHeight());

		// Without the sticker image, makeFrame still returns an object, but its bitmap is null.
		cacher.remove(frame.getSickerImageUrl("s1_star", false));
		assertNull(new FrameMaker().makeFrame(frame, 1, 1, false).getBitmap());
	}

	@Test
	public void attachFrameWithoutItsImageMakesNoFrame() {
		// Nothing is cached for a1, so the bitmap is null.
		assertNull(new FrameMaker().makeFrame(frame("a1", FrameRenderingType.ATTACH), 1, 1, false).getBitmap());
	}

	@Test
	public void patternFrameTilesOutsideItsMask() {
		Frame frame = frame("p1", FrameRenderingType.PATTERN_AND_MASKING);
		// A 40-pixel mask margin on every side leaves the middle inside the mask.
		frame.rectMaskMargin.left = frame.rectMaskMargin.top = frame.rectMaskMargin.right = frame.rectMaskMargin.bottom = 40;
		cacher.addBitmapToCache(frame.getImageUrl(), solid(16, 16, Color.MAGENTA));

		// The height is IMAGE_SIZE and the width is IMAGE_SIZE * 3 / 4 in integer division; (5, 5)
		// lies in the tiled 16 by 16 magenta margin, and the centre is fully transparent.
		Bitmap bitmap = new FrameMaker().makeFrame(frame, 3, 4, false).getBitmap();
		assertEquals(FrameMaker.IMAGE_SIZE, bitmap.getHeight());
		assertEquals(FrameMaker.IMAGE_SIZE * 3 / 4, bitmap.getWidth());
		assertEquals(Color.MAGENTA, bitmap.getPixel(5, 5));
		assertEquals(0, Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)));
	}
}

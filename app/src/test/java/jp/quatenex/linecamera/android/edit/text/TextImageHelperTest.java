/*
 * Runs TextImageHelper under Robolectric's native graphics so the drawn pixels can be read back.
 * One test checks isBlank on whitespace-only and mixed input. The other renders a two-line red
 * TextInfo for a photo twice the screen width, then checks the scale, the size and the pixels of
 * the result.
 */
package jp.quatenex.linecamera.android.edit.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.model.TextInfo;

/**
 * Text: the typed lines are drawn as a stamp bitmap in the chosen colour, at the
 * photo's resolution, and blank input (full-width spaces too) makes no stamp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextImageHelperTest {

    @Test
    public void blankTextIsRecognised() {
        // U+3000 is the full-width ideographic space, and a newline counts as blank alongside it.
        assertTrue(TextImageHelper.isBlank(" \n\u3000"));
        assertFalse(TextImageHelper.isBlank(" a "));
    }

    @Test
    public void drawsTextInItsColourAtPhotoScale() {
        TextImageHelper helper = new TextImageHelper(RuntimeEnvironment.getApplication());
        TextInfo info = new TextInfo(new ArrayList<String>(Arrays.asList("HELLO", "W")), null, 30f, Color.RED,
                jp.quatenex.linecamera.android.edit.text.TextColorCtrl.ColorPickerType.FILL_PALETTE);
        int screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        // the photo is twice as wide as it is shown
        TextImageHelper.DisplayScaleBitmap result = helper.makeTextBitmap(info, new Rect(), screenWidth * 2);
        // With a target width of twice the screen width w, the expected scale is w / 2w = 0.5.
        assertEquals(0.5f, result.displayScale, 0.001f);

        Bitmap bitmap = result.safeBitamp.getBitmap();
        assertNotNull(bitmap);
        // The expected size comes from the same inputs, so the test does not hard-code font
        // metrics.
        Size expected = helper.getExpectedBitmapSize(info, new Rect(), screenWidth * 2);
        assertEquals(expected.width, bitmap.getWidth());
        assertEquals(expected.height, bitmap.getHeight());
        boolean red = false;
        // The outer condition also checks red, because the inner break only leaves the row loop.
        for (int y = 0; y < bitmap.getHeight() && !red; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // Alpha 255 keeps only fully opaque pixels, which skips anti-aliased edges. Green
                // under 60 rules out white or yellow.
                if (Color.alpha(c) == 255 && Color.red(c) > 200 && Color.green(c) < 60) {
                    red = true;
                    break;
                }
            }
        }
        assertTrue("text drawn in red", red);
        // Pixel (0, 0) having zero alpha shows the background is left unfilled.
        assertEquals("corner stays transparent", 0, Color.alpha(bitmap.getPixel(0, 0)));
    }
}

package jp.quatenex.linecamera.android.shooting.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The album thumbnail: the newest photo is shown as the centered square of its shorter
 * side, scaled to the thumbnail size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewHelperTest {

    @Test
    public void thumbnailIsTheCenteredSquare() {
        // 120x80: a red band on the left, blue on the right, green in the middle 80 columns
        Bitmap source = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) {
            int color = x < 20 ? Color.RED : x >= 100 ? Color.BLUE : Color.GREEN;
            for (int y = 0; y < 80; y++) {
                source.setPixel(x, y, color);
            }
        }
        PreviewHelper.setThumbSize(40);

        Bitmap thumb = PreviewHelper.getCenteredBitmap(source);

        assertEquals(40, thumb.getWidth());
        assertEquals(40, thumb.getHeight());
        assertEquals(Color.GREEN, thumb.getPixel(2, 20));
        assertEquals(Color.GREEN, thumb.getPixel(37, 20));
    }

    @Test
    public void missingPictureGivesNoThumbnail() {
        assertNull(PreviewHelper.makeThumbBitmap("/no/such/picture.jpg", 0));
        assertNull(PreviewHelper.makeThumbBitmap("", 0));
    }
}

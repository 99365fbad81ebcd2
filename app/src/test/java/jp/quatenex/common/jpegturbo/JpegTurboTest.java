/*
 * Checks that CameraBitmapSaver writes JPEGs that decode back to the expected size and colours,
 * both when saving a whole bitmap to internal storage and when cropping an already encoded shot.
 * picture builds a fixed three-colour 80x60 image whose regions let a single pixel read show where
 * a crop landed; decode reads a file back into a Bitmap, and assertNear compares colours with a
 * tolerance because JPEG is lossy. takenRequest wraps the encoded picture in the SaveRequest the
 * saver crops. The NATIVE graphics mode runs drawing, compression and decoding on real pixel data.
 */
package jp.quatenex.common.jpegturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.quatenex.linecamera.android.common.exception.SaveException;
import jp.quatenex.linecamera.android.common.preference.SavePreference;
import jp.quatenex.linecamera.android.common.util.CameraBitmapSaver;
import jp.quatenex.linecamera.android.shooting.controller.SaveRequest;
import jp.quatenex.linecamera.android.shooting.model.ExifInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * JPEG save and crop through the app's camera saver (JpegTurbo, JpegTurboTran): the written files decode to the
 * given size and pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JpegTurboTest {

    /** 80x60: left half red, right half blue, bottom-right quarter green. */
    private static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.RED);
        // Red fills x 0..39 over the full height, blue x 40..79 for y 0..29 and green x 40..79 for
        // y 30..59, so (10,10) is red, (70,10) blue and (70,50) green.
        c.drawRect(0, 0, 40, 60, p);
        p.setColor(Color.BLUE);
        c.drawRect(40, 0, 80, 30, p);
        p.setColor(Color.GREEN);
        c.drawRect(40, 30, 80, 60, p);
        return b;
    }

    private static Bitmap decode(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0;
            while (off < data.length) {
                // One read may return fewer bytes than asked, so it repeats until the array sized
                // from the file length is full.
                off += in.read(data, off, data.length - off);
            }
        } finally {
            in.close();
        }
        // decodeByteArray returns null for data it cannot decode, so an unreadable file shows up
        // in the callers as a NullPointerException on getWidth.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static void assertNear(int expected, int actual) {
        // Each of red, green and blue must differ by less than 16 out of 255, and alpha is
        // ignored; the message prints both colours as eight ARGB hex digits.
        assertTrue(String.format("%08x vs %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 16
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
    }

    /** The shutter's request when the photo is saved without a filter: the taken JPEG and the rect to keep. */
    private static SaveRequest takenRequest(Rect crop) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 keeps the first encode close to the source, so the colours still pass after
        // the saver encodes a second time.
        picture().compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        SaveRequest req = new SaveRequest();
        req.data = jpeg.toByteArray();
        req.param = new SaveRequest.SaveParam();
        req.param.needToSaveWithoutFilter = true;
        // The crop is given in the picture's own pixel coordinates here, since the 80x60 picture
        // is already wider than tall.
        req.param.cropRectInLandscape = crop;
        return req;
    }

    @Test
    public void cameraSaverWritesTheJpegAndCropsTheTakenOne() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Saves the whole bitmap, then checks its size and one pixel inside each colour region.
        CameraBitmapSaver.saveBitmapToInternal(app, picture(), "saved.jpg", Bitmap.CompressFormat.JPEG,
                SavePreference.PhotoType.DECORATED, new ExifInfo());

        Bitmap saved = decode(app.getFileStreamPath("saved.jpg"));
        assertEquals(80, saved.getWidth());
        assertEquals(60, saved.getHeight());
        assertNear(Color.RED, saved.getPixel(10, 10));
        assertNear(Color.BLUE, saved.getPixel(70, 10));
        assertNear(Color.GREEN, saved.getPixel(70, 50));

        File out = new File(app.getFilesDir(), "cropped.jpg");
        // Rect(44,32,76,56) is 76-44 = 32 wide and 56-32 = 24 high and lies wholly inside the
        // green region, so the centre pixel (16,12) must be green.
        CameraBitmapSaver.saveImageToExternalEx(takenRequest(new Rect(44, 32, 76, 56)), out.getPath(),
                Bitmap.CompressFormat.JPEG, SavePreference.PhotoType.ORIGINAL, new ExifInfo());

        Bitmap cropped = decode(out);
        assertEquals(32, cropped.getWidth());
        assertEquals(24, cropped.getHeight());
        assertNear(Color.GREEN, cropped.getPixel(16, 12));
    }

    @Test
    public void cropOutsideThePictureFailsTheSave() {
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "outside.jpg");
        try {
            // Rect(60,30,100,70) runs 20 past the right edge and 10 past the bottom of the 80x60
            // picture, so the saver must throw SaveException.
            CameraBitmapSaver.saveImageToExternalEx(takenRequest(new Rect(60, 30, 100, 70)), out.getPath(),
                    Bitmap.CompressFormat.JPEG, SavePreference.PhotoType.ORIGINAL, new ExifInfo());
            fail("saved a crop outside the picture");
        } catch (SaveException expected) {
        }
        // File.length is 0 both for a missing file and for an empty one, so either outcome passes.
        assertEquals(0, out.length());
    }
}

package jp.quatenex.linecamera.android.test;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes the test screens' sample photos: one JPEG per entry of testList, drawn here (colour bands
 * and a face-sized circle) and written to external storage. Entry 0 is the beauty sample, 1 is
 * 3:4, 2 is 1:1.
 */
public class TestImageBuilder {

    public static final String[][] testList = {
            {"test_beauty.jpg", "1080", "1440"},
            {"test_3to4.jpg", "960", "1280"},
            {"test_1to1.jpg", "1080", "1080"},
            {"test_16to9.jpg", "1920", "1080"},
    };

    static final String TEST_DIR = "test_images";

    public String getFilePath(int index) {
        return new File(getDir(), testList[index][0]).getAbsolutePath();
    }

    /** Writes every test photo; true when all were written. */
    public boolean build() {
        File dir = getDir();
        dir.mkdirs();
        boolean ok = true;
        for (int i = 0; i < testList.length; i++) {
            ok &= write(i, Integer.parseInt(testList[i][1]), Integer.parseInt(testList[i][2]));
        }
        return ok;
    }

    private boolean write(int index, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        Paint paint = new Paint();
        for (int band = 0; band < colors.length; band++) {
            paint.setColor(colors[(band + index) % colors.length]);
            canvas.drawRect(0, height * band / colors.length, width, height * (band + 1) / colors.length, paint);
        }
        paint.setColor(Color.rgb(0xFF, 0xDB, 0xAC));
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 4f, paint);
        OutputStream out = null;
        try {
            out = new FileOutputStream(getFilePath(index));
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // written or not, nothing more to do
                }
            }
        }
    }

    private File getDir() {
        return new File(Environment.getExternalStorageDirectory(), TEST_DIR);
    }
}

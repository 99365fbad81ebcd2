/*
 * Checks BrushView on its own, with no activity around it: a paint stroke leaves opaque pixels, an
 * eraser stroke over the same line clears them, and undo brings them back. The view is measured,
 * laid out and drawn once before any touch. stroke feeds it a horizontal gesture, and alphaAt
 * reads the alpha channel of the view's backing bitmap. After undo, the test polls because the
 * restored pixels appear only after main-looper work has run.
 */
package jp.quatenex.linecamera.android.edit.brush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.common.widget.BrushView;

/**
 * Brush: a stroke paints the drawing, the eraser clears it, and undo takes the erase
 * back, replaying the paint stroke.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushStrokeTest {

    /**
     * Sends one gesture through onTouchEvent, skipping dispatch: DOWN at x=20, eight MOVEs every
     * 20 px from 40 to 180, then UP at 180, all at the same y. Each event time is offset by its x,
     * so event times rise across the gesture.
     */
    private static void stroke(BrushView view, float y) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 40; x <= 180; x += 20) {
            view.onTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 180, y, 0));
    }

    /**
     * The unsigned shift keeps only the top byte of the ARGB pixel as alpha from 0 to 255. For
     * example 0x80FF0000 >>> 24 is 128, where a signed shift would give a negative number.
     */
    private static int alphaAt(BrushView view, int x, int y) {
        return view.getOriginalSafeBitmap().getBitmap().getPixel(x, y) >>> 24;
    }

    @Test
    public void paintEraseAndUndo() throws Exception {
        BrushView view = new BrushView(RuntimeEnvironment.getApplication());
        // An exact 200×200 size puts every stroke point, x from 20 to 180 at y=100, inside the
        // view.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        stroke(view, 100);
        // (100,100) lies on the stroke's own line, so any paint there gives non-zero alpha.
        assertNotEquals("painted", 0, alphaAt(view, 100, 100));
        assertEquals(BrushCommand.CommandType.PAINT, view.getLastCommandType());

        view.setBrushType(BrushView.BrushType.ERASER);
        // A 40 px eraser along the same y=100 line covers the sampled pixel.
        view.setBrushThickness(40);
        stroke(view, 100);
        assertEquals("erased", 0, alphaAt(view, 100, 100));
        assertEquals(BrushCommand.CommandType.ERASER, view.getLastCommandType());
        // The paint and the eraser stroke are each kept as one command.
        assertEquals(2, view.getCommandContainerSize());

        view.undo();
        // Polls for at most 30 s of wall time. Each round advances the main looper 60 ms and
        // sleeps 20 ms, until the pixel at (100,100) is opaque again. If time runs out, the
        // assertion below fails.
        long end = System.currentTimeMillis() + 30000;
        while (alphaAt(view, 100, 100) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("the paint stroke is back after undo", alphaAt(view, 100, 100) != 0);
        assertEquals(BrushCommand.CommandType.PAINT, view.getLastCommandType());
    }
}

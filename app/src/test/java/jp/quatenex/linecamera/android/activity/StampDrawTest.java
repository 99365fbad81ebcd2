/*
 * Drives the hand-drawn stamp flow end to end under Robolectric with native graphics. The editor's
 * stamp tab starts the drawing screen, a synthetic horizontal stroke is drawn on its brush view,
 * and OK returns a result URI. The test then checks that URI against the brush my-stamp history
 * and feeds the result back into the edit fragment so a focused stamp appears. It finds an opaque
 * stroke pixel in that stamp, saves the photo and counts pixels near that colour, then rebuilds
 * the drawing screen from the same intent to check its history button. Asynchronous steps are
 * awaited with waitFor or by idling the main looper before their state is read.
 */
package jp.quatenex.linecamera.android.activity;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import jp.quatenex.linecamera.android.Editors;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.widget.BrushView;
import jp.quatenex.linecamera.android.edit.model.EditConst;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;

/**
 * Hand-drawn stamp: the stamp tab's draw button opens StampDrawActivity; a stroke drawn
 * there is saved as a my stamp in the drawing history and placed on the photo, where it shows and
 * is saved with it; the drawing screen opens again with its history button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampDrawTest {

    @Test
    public void drawingIsSavedAsAStampPlacedAndReturnedTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a plain green photo, so the stroke's colour stands out in the saved one
        final EditActivity editor = Editors.open(Editors.photo("draw_base.jpg", 400, 300, Color.rgb(40, 200, 60))).get();
        EditFragment fragment = editor.getEditFragment();
        final StampCtrl ctrl = fragment.getStampCtrl();

        // Idling after opening the stamp tab lets its panel, which holds the draw button, settle
        // before that button is clicked.
        editor.findViewById(R.id.stamp_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.stamp_draw_btn).performClick();
        final ShadowActivity editorShadow = shadowOf(editor);
        // The draw screen may start after a delay, so the test polls with peek, which leaves the
        // intent queued, and only then takes it with getNextStartedActivity.
        waitFor(() -> editorShadow.peekNextStartedActivity() != null);
        Intent drawIntent = editorShadow.getNextStartedActivity();
        assertEquals(StampDrawActivity.class.getName(), drawIntent.getComponent().getClassName());

        // Robolectric does not launch started activities itself, so the drawing screen is built
        // here from the captured intent.
        final StampDrawActivity activity = Robolectric.buildActivity(StampDrawActivity.class, drawIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BrushView brushView = (BrushView) activity.findViewById(R.id.photo_stamp_brush_view);
        // The brush view has no real window here, so it is measured and laid out at 300x300 by
        // hand and drawn once, giving it a size before any touch arrives.
        brushView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        brushView.layout(0, 0, 300, 300);
        brushView.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        // The stroke goes down at (50,150), moves along y=150 at x = 70, 90, ..., 250 (ten moves),
        // and goes up at (250,150): a horizontal line through the middle of the view. Event times
        // t+x keep rising in order.
        brushView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 150, 0));
        for (int x = 70; x <= 250; x += 20) {
            brushView.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 150, 0));
        }
        brushView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 250, 150, 0));
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.photo_stamp_draw_ok).performClick();
        // The OK click sets the result and finishes asynchronously, so the result code and intent
        // are read only after the activity reports finishing.
        waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String uri = shadow.getResultIntent().getStringExtra("resultPhotoUri");
        assertNotNull(uri);
        boolean inHistory = false;
        // Every brush my-stamp history item is compared with the returned URI. The |= keeps the
        // flag true once any name matches.
        for (HistoryDao.HistoryDaoItem item : DBContainer.instance().historyDao.getMyStampList(HistoryType.MYSTAMP_BRUSH)) {
            inHistory |= uri.equals(item.name);
        }
        if (!inHistory) {
            fail("the drawing is not in the drawing history");
        }

        // placed on the photo, it shows the drawing
        fragment.onActivityResult(EditConst.REQ_CODE_STAMP_DRAW, Activity.RESULT_OK, shadow.getResultIntent());
        // The stamp and its bitmap load asynchronously, so both must be non-null before the bitmap
        // is read.
        waitFor(() -> ctrl.getFocusedStamp() != null && ctrl.getFocusedStamp().getStampBitmap() != null);
        Bitmap drawing = ctrl.getFocusedStamp().getStampBitmap().getBitmap();
        assertNotNull(drawing);
        // Walks the middle row left to right and stops at the first fully opaque pixel, which
        // becomes the reference stroke colour. It starts at 0, whose alpha is 0, so the loop is
        // entered. If no pixel is opaque, stroke holds the last one read and the assertion below
        // fails.
        int stroke = 0;
        for (int x = 0; x < drawing.getWidth() && Color.alpha(stroke) < 255; x++) {
            stroke = drawing.getPixel(x, drawing.getHeight() / 2);
        }
        assertEquals(255, Color.alpha(stroke));

        // and is saved with it
        editor.findViewById(R.id.next_btn).performClick();
        waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHARE") != null);
        // The saved file is the one named by the DATA column of the last MediaStore insert
        // recorded by the shadow content resolver.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        Bitmap saved = BitmapFactory.decodeFile(inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.DATA));
        int strokePixels = 0;
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                int c = saved.getPixel(x, y);
                // A pixel counts as stroke when its red, green and blue differences from the
                // reference add up to less than 60. For example, a pixel 20 off in each channel
                // sums to 60 and is not counted.
                if (Math.abs(Color.red(c) - Color.red(stroke)) + Math.abs(Color.green(c) - Color.green(stroke))
                        + Math.abs(Color.blue(c) - Color.blue(stroke)) < 60) {
                    strokePixels++;
                }
            }
        }
        assertTrue("stroke pixels in the saved photo: " + strokePixels, strokePixels > 20);

        // the drawing screen opens again, now with its history
        StampDrawActivity again = Robolectric.buildActivity(StampDrawActivity.class, drawIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View history = again.findViewById(R.id.photo_stamp_draw_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertTrue(history.performClick());
    }
}

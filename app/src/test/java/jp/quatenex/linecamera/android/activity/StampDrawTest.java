package jp.quatenex.linecamera.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.widget.BrushView;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;

/**
 * Job 3 (hand-drawn stamp): a stroke drawn on StampDrawActivity, opened as the editor opens it,
 * is saved as a my stamp in the drawing history and handed back to the editor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampDrawTest {

    @Test
    public void drawingIsSavedAsAStampAndReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, StampDrawActivity.class);
        StampDrawActivity.setIntent(intent, 300, 300, false, EditMode.EDIT);
        StampDrawActivity activity = Robolectric.buildActivity(StampDrawActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        BrushView brushView = (BrushView) activity.findViewById(R.id.photo_stamp_brush_view);
        brushView.measure(android.view.View.MeasureSpec.makeMeasureSpec(300, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(300, android.view.View.MeasureSpec.EXACTLY));
        brushView.layout(0, 0, 300, 300);
        brushView.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        brushView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 150, 0));
        for (int x = 70; x <= 250; x += 20) {
            brushView.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 150, 0));
        }
        brushView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 250, 150, 0));
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.photo_stamp_draw_ok).performClick();
        ShadowActivity shadow = shadowOf(activity);
        long end = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("the screen closes after saving", activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String uri = shadow.getResultIntent().getStringExtra("resultPhotoUri");
        assertNotNull(uri);

        boolean inHistory = false;
        for (HistoryDao.HistoryDaoItem item : DBContainer.instance().historyDao.getMyStampList(HistoryType.MYSTAMP_BRUSH)) {
            inHistory |= uri.equals(item.name);
        }
        if (!inHistory) {
            fail("the drawing is not in the drawing history");
        }
    }
}

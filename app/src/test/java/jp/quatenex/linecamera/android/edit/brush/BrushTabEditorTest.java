/*
 * Runs the editor's brush tab end to end under Robolectric. The brush button shows a BrushView,
 * and the style button starts BrushTabActivity. The grid activity is built from the current tab's
 * content intent, and the grid's result is handed to EditFragment.onActivityResult by hand. Then
 * the thickness, eraser and undo buttons are pressed on the editor. topBrushView finds the
 * BrushView in deco_main_layout, and stroke sends a gesture through normal dispatch and drains the
 * main looper.
 */
package jp.quatenex.linecamera.android.edit.brush;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import jp.quatenex.linecamera.android.Editors;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BrushGridActivity;
import jp.quatenex.linecamera.android.activity.BrushTabActivity;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.common.widget.BrushView;

/**
 * Brush: on the editor's brush tab the style button opens the brush tabs, a brush chosen
 * in the grid comes back to the editor, a stroke paints, a thickness button changes the line, the
 * eraser erases, and the undo button takes the erase back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushTabEditorTest {

    /**
     * Walks the children from last to first, so when several BrushViews exist the one added last,
     * drawn on top, is returned. It returns null when there is none, which is what the waitFor
     * below polls on.
     */
    private static BrushView topBrushView(ViewGroup parent) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            if (parent.getChildAt(i) instanceof BrushView) {
                return (BrushView) parent.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Unlike a direct onTouchEvent call, dispatchTouchEvent also lets touch listeners see the
     * events. Idling afterwards runs whatever the gesture posted to the main looper before the
     * caller checks commands.
     */
    private static void stroke(BrushView view, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int x = 40; x <= 180; x += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 180, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void brushChosenInTheGridPaintsErasesAndUndoes() throws Exception {

        final EditActivity activity = Editors.open(Editors.photo("brush_photo.jpg", 400, 300, Color.rgb(90, 140, 200))).get();
        EditFragment fragment = activity.getEditFragment();

        activity.findViewById(R.id.brush_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ViewGroup decoMain = (ViewGroup) activity.findViewById(R.id.deco_main_layout);
        // The brush view is added to deco_main_layout after the brush button's click, so the test
        // polls until it is there.
        waitFor(() -> topBrushView(decoMain) != null);

        // the style button opens the brush tabs; the grid of the current tab picks a brush
        activity.findViewById(R.id.brush_style_btn).performClick();
        // Robolectric records a started activity instead of launching it, so the intent is read
        // back here and BrushTabActivity is built from it.
        Intent tabIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrushTabActivity.class.getName(), tabIntent.getComponent().getClassName());
        BrushTabActivity tabs = Robolectric.buildActivity(BrushTabActivity.class, tabIntent).setup().get();
        // The current tab's content is an intent; the shadow spec exposes it, so the grid activity
        // can be built directly from it.
        TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getCurrentTabSpec();
        Intent gridIntent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
        BrushGridActivity grid = Robolectric.buildActivity(BrushGridActivity.class, gridIntent).setup().get();
        final ListView list = (ListView) grid.findViewById(R.id.brush_grid);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        View row = null;
        // Rows are made fresh from the adapter, and the loop stops at the first one holding a
        // brush_grid_icon_1 view. If none has it, row stays null and the next line throws a
        // NullPointerException.
        for (int i = 0; row == null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(R.id.brush_grid_icon_1) != null) {
                row = v;
            }
        }
        ImageView icon = (ImageView) row.findViewById(R.id.brush_grid_icon_1);
        // Choosing the icon must finish the grid with RESULT_OK and an intent carrying a
        // BrushEffectInfo under PARAM_BRUSH_EFFECT.
        grid.onClickItem(icon);
        assertTrue(grid.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        Intent chosen = shadowOf(grid).getResultIntent();
        BrushEffectInfo effect = (BrushEffectInfo) chosen.getSerializableExtra(BrushTabActivity.PARAM_BRUSH_EFFECT);
        assertNotNull(effect);
        // Because the grid was built outside the activity chain, its result is delivered by hand
        // with the fragment's brush request code.
        fragment.onActivityResult(EditFragment.REQ_CODE_SELECT_BRUSH, Activity.RESULT_OK, chosen);
        shadowOf(Looper.getMainLooper()).idle();

        BrushView brushView = topBrushView(decoMain);
        // Math.max(1, …) keeps Bitmap.createBitmap from throwing when the view has not been sized
        // and its width or height is 0.
        brushView.draw(new Canvas(Bitmap.createBitmap(Math.max(1, brushView.getWidth()), Math.max(1, brushView.getHeight()),
                Bitmap.Config.ARGB_8888)));
        // The type of the effect chosen in the grid must now be the brush view's paint effect.
        assertEquals(effect.type, brushView.getPaintBrushEffectType());

        // the widest thickness button sets the line
        int thin = brushView.getBrushThickness();
        activity.findViewById(R.id.brush_thickness_btn_5).performClick();
        // Only the change from the value read before the click is checked, not a particular
        // thickness.
        assertTrue(brushView.getBrushThickness() != thin);

        stroke(brushView, 100);
        assertEquals(BrushCommand.CommandType.PAINT, brushView.getLastCommandType());
        // The undo button turns enabled once the stroke has left a command.
        assertTrue(activity.findViewById(R.id.brush_undo_btn).isEnabled());

        activity.findViewById(R.id.brush_eraser_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BrushView.BrushType.ERASER, brushView.getBrushType());
        stroke(brushView, 100);
        assertEquals(BrushCommand.CommandType.ERASER, brushView.getLastCommandType());
        // The paint stroke and the eraser stroke each count as one command.
        assertEquals(2, brushView.getCommandContainerSize());

        activity.findViewById(R.id.brush_undo_btn).performClick();
        final BrushView view = brushView;
        // The undo may finish after the click returns, so the test polls until one command, the
        // paint, is left.
        waitFor(() -> view.getCommandContainerSize() == 1);
        assertEquals(BrushCommand.CommandType.PAINT, brushView.getLastCommandType());
    }
}

/*
 * Runs HandyFilterImpl on a 2 by 2 bitmap through a FilterOasisRenderer, with GLES20 replaced by
 * the Uniforms shadow declared in @Config. The shadow records the first vec2 of each glUniform2fv
 * call. This lets the test check that the circle centre set on the Fx2Model reaches the GL passes,
 * and that the result is a separate bitmap whose corner pixels match the input.
 */
package jp.quatenex.linecamera.android.edit.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.nhn.android.common.image.filter.BlurType;

import com.nhn.android.common.image.filter.FilterOasisRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;

/** The renderer runs a photo through a filter and hands the result back to its caller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = HandyFilterRenderTest.Uniforms.class)
public class HandyFilterRenderTest {
    /** The stand-in GL, which also keeps the vec2 uniforms that the passes send. */
    @Implements(GLES20.class)
    public static class Uniforms extends ShadowGLES20 {
        /**
         * Static and never cleared; the assertion only checks for containment, so entries from
         * other calls do no harm.
         */
        static final List<PointF> sent = new ArrayList<>();

        @Implementation
        protected static void glUniform2fv(int location, int count, float[] v, int offset) {
            // Only the vec2 at offset is kept, whatever count is.
            sent.add(new PointF(v[offset], v[offset + 1]));
        }
    }

    @Test
    public void aFilteredPhotoRunsTheBlurAtItsPlacedCircle_andComesBackWithTheInputPixelsThroughTheStandInGl() {
        // With width 2 the array is row-major, so red and green form the top row and blue and
        // white the bottom; px[0] is red and px[3] is white.
        Bitmap src = Bitmap.createBitmap(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}, 2, 2,
                Bitmap.Config.ARGB_8888);
        HandyFilterImpl handy = new HandyFilterImpl(new FilterOasisRenderer(RuntimeEnvironment.getApplication()));
        Fx2Model fx2Model = new Fx2Model();
        fx2Model.setBlurType(BlurType.CIRCLE); // the blur that the user placed off the middle
        // The blur type is set both on the Fx2Model and on its blur model.
        fx2Model.getBlurModel().setType(BlurType.CIRCLE);
        // (0.25, 0.75) is the exact pair looked for among the recorded uniforms.
        fx2Model.getBlurModel().centerForCircle.set(0.25f, 0.75f);
        Bitmap out = handy.doFilterWithHolder(src, new FilterTypeHolder(FilterModel.WARM), fx2Model);
        assertTrue(Uniforms.sent.contains(new PointF(0.25f, 0.75f)));
        // The output must be a new object, while the top-left and bottom-right pixels come back
        // unchanged.
        assertNotSame(src, out);
        int[] px = new int[4];
        out.getPixels(px, 0, 2, 0, 0, 2, 2);
        assertEquals(Color.RED, px[0]);
        assertEquals(Color.WHITE, px[3]);
    }
}

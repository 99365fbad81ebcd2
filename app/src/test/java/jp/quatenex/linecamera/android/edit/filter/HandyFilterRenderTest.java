package jp.quatenex.linecamera.android.edit.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.nhn.android.common.image.filter.FilterOasisRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;

/** Job 3: the renderer runs a photo through a filter and hands the result back to its caller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandyFilterRenderTest {

    @Test
    public void aFilteredPhotoComesBackWithTheInputPixelsThroughTheStandInGl() {
        Bitmap src = Bitmap.createBitmap(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}, 2, 2,
                Bitmap.Config.ARGB_8888);
        HandyFilterImpl handy = new HandyFilterImpl(new FilterOasisRenderer(RuntimeEnvironment.getApplication()));
        Bitmap out = handy.doFilterWithHolder(src, new FilterTypeHolder(FilterModel.WARM), new Fx2Model());
        assertNotSame(src, out);
        int[] px = new int[4];
        out.getPixels(px, 0, 2, 0, 0, 2, 2);
        assertEquals(Color.RED, px[0]);
        assertEquals(Color.WHITE, px[3]);
    }
}

/*
 * Checks under Robolectric that PHOTO_LIST keeps a list's top position and offset under a folder
 * key. Values set for one folder come back unchanged, and a folder that was never set reads a
 * position of 0.
 */
package jp.quatenex.linecamera.android.gallery.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollPositionPreferencesHelperTest {
    @Test
    public void keepsScrollPositionPerFolder() {
        Context context = RuntimeEnvironment.getApplication();
        ScrollPositionPreferencesHelper.PHOTO_LIST.setTopPositionAndOffset(context, "/DCIM/Camera", 42, 7);
        Pair<Integer, Integer> kept = ScrollPositionPreferencesHelper.PHOTO_LIST.getTopPositionAndOffset(context, "/DCIM/Camera");
        assertEquals(42, (int) kept.first);
        assertEquals(7, (int) kept.second);
        // A folder with nothing stored must give position 0. Its offset is not checked here.
        Pair<Integer, Integer> other = ScrollPositionPreferencesHelper.PHOTO_LIST.getTopPositionAndOffset(context, "/Pictures");
        assertEquals(0, (int) other.first);
    }
}

/*
 * Checks that resetting the tooltip preferences turns a cleared show flag back on and sets the
 * checked count back to zero, read through a new instance so the reset has to reach storage.
 */
package jp.quatenex.linecamera.android.common.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The basic settings' "reset tooltips": every tooltip shows again and its count starts over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TooltipPreferenceImplTest {

    @Test
    public void resetShowsClearedTooltipsAgainAndForgetsTheirCounts() {
        TooltipPreferenceImpl pref = new TooltipPreferenceImpl(RuntimeEnvironment.getApplication());
        // Tooltip id 3 is hidden and given a count of 2 first, so the reset has both values to
        // undo.
        pref.clearNeedToShowTooltipFlag(3);
        pref.updateCheckedTooltipCount(3, 2);
        assertFalse(pref.getNeedToShowTooltipFlag(3));

        pref.reset();

        TooltipPreferenceImpl reread = new TooltipPreferenceImpl(RuntimeEnvironment.getApplication());
        assertTrue(reread.getNeedToShowTooltipFlag(3));
        assertEquals(0, reread.getCheckedTooltipCount(3));
    }
}

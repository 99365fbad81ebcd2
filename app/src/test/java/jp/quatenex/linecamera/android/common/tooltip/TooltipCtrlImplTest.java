/*
 * Checks that TooltipCtrlImpl adds a tooltip view to the given root the first time a tooltip type
 * is checked, that back closes it, and that the same type is not shown again while another type
 * still is. The root's child count tells whether a tooltip is on screen, the anchor being its one
 * lasting child.
 */
package jp.quatenex.linecamera.android.common.tooltip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linecamera.android.common.preference.TooltipPreferenceAsyncImpl;

/**
 * A tooltip shows once and is remembered; the back key closes a shown tooltip.
 */
@RunWith(RobolectricTestRunner.class)
public class TooltipCtrlImplTest {

	@Test
	public void tooltipShowsOnceAndIsRemembered() {
		// The async tooltip preferences get the context before the controller reads or stores any
		// shown flag.
		TooltipPreferenceAsyncImpl.setContext(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		View anchor = new View(activity);
		// A 40 by 40 anchor, so the tooltip has a laid-out view to point at.
		root.addView(anchor, new FrameLayout.LayoutParams(40, 40));
		activity.setContentView(root);

		TooltipCtrlImpl ctrl = new TooltipCtrlImpl(activity, root);
		ctrl.checkTooltip(TooltipType.TOOLTIP_EDIT_TEXT_COLOR, anchor);
		// The anchor plus the tooltip make two children.
		assertEquals(2, root.getChildCount());
		// true means the back press was spent closing the tooltip; the next call returns false as
		// none is left.
		assertTrue(ctrl.onBackPressed());
		assertEquals(1, root.getChildCount());
		assertFalse(ctrl.onBackPressed());

		ctrl.checkTooltip(TooltipType.TOOLTIP_EDIT_TEXT_COLOR, anchor);
		// The type was stored as shown, so checking it again adds nothing.
		assertEquals(1, root.getChildCount());
		// another tooltip is still new
		ctrl.checkTooltip(TooltipType.TOOLTIP_EDIT_TEXT_FONT, anchor);
		assertEquals(2, root.getChildCount());
	}
}

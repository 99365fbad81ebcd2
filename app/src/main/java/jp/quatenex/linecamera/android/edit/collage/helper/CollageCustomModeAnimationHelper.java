/*
 * Sizes the collage view for the parent rectangle it had before and after switching custom mode,
 * asks the custom-mode container to lay itself out again, and plays a short scale from the old
 * size to the new one. Tooltips are hidden first and the overlay buttons are refreshed last,
 * whether or not an animation ran.
 */
package jp.quatenex.linecamera.android.edit.collage.helper;

import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutRatioType;
import jp.quatenex.linecamera.android.edit.collage.view.CollageOverlayButtonUI;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageContainerViewForCustomMode;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageLayoutView;

/**
 * Moves the collage between its normal bounds and the smaller custom-mode bounds, scaling it
 * from the old size to the new one.
 */
public class CollageCustomModeAnimationHelper {
	/**
	 * Animation length in milliseconds.
	 */
	static final int DURATION = 200;

	public void runChangedCustomModeAnimation(CollageLayoutView collageLayoutView, Rect oldParentRect, Rect newParentRect,
			CollageContainerViewForCustomMode container, boolean newCustomMode, CollageLayoutRatioType ratio,
			CollageLayoutModel layoutModel, CollageOverlayButtonUI overlayButtonUI, TooltipCtrl tooltipCtrl) {
		if (tooltipCtrl != null) {
			tooltipCtrl.hideAll();
		}
		Rect oldRect = collageLayoutView.requestLayoutRatio(ratio, oldParentRect);
		Rect newRect = collageLayoutView.requestLayoutRatio(ratio, newParentRect);
		container.requestCustomLayout();
		// With no usable old size there is nothing to scale from, so the view just takes its new
		// size without animating.
		if (oldRect.width() > 0 && oldRect.height() > 0) {
			// The width ratio serves for both axes; Math.max keeps a zero new width from dividing
			// by zero. Example: old width 1000 and new width 800 give from = 1.25, so the view
			// starts at 1.25 times its new size and shrinks to 1f about its centre.
			float from = oldRect.width() / (float) Math.max(1, newRect.width());
			Animation anim = new ScaleAnimation(from, 1f, from, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(DURATION);
			collageLayoutView.startAnimation(anim);
		}
		overlayButtonUI.updateCustomModeUI();
	}
}

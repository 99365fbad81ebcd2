package jp.quatenex.linecamera.android.edit.collage.helper;

import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrl;
import jp.quatenex.linecamera.android.edit.collage.controller.CollagePathListCtrl;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageLayoutView;

/**
 * Hides the collage tooltips once they no longer apply: an empty collage keeps them, a collage
 * with photos drops them.
 */
public class CollageTooltipHelper {
	private final CollageLayoutView collageLayoutView;
	private final TooltipCtrl tooltipCtrl;
	private final CollagePathListCtrl pathListCtrl;

	public CollageTooltipHelper(CollageLayoutView collageLayoutView, TooltipCtrl tooltipCtrl, CollagePathListCtrl pathListCtrl) {
		this.collageLayoutView = collageLayoutView;
		this.tooltipCtrl = tooltipCtrl;
		this.pathListCtrl = pathListCtrl;
	}

	public void checkCollageLayoutTooltip() {
		if (tooltipCtrl != null && !pathListCtrl.isEmpty() && collageLayoutView != null) {
			tooltipCtrl.hideAll();
		}
	}
}

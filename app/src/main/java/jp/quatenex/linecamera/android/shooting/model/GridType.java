/*
 * Lists the on and off states of the grid toggle with tag strings and button and tooltip
 * parameters; both states share one drawable, and only the tooltip text and style differ.
 */
package jp.quatenex.linecamera.android.shooting.model;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl.BaseParam;

public enum GridType {
	ON ("gridon", new BaseParam(R.drawable.take_guide_skin_flat, R.string.camera_topmenu_tooltip_grid_on, StyleGuide.CM02_06_100)),
	OFF ("gridoff", new BaseParam(R.drawable.take_guide_skin_flat, R.string.camera_topmenu_tooltip_grid_off, StyleGuide.CM02_01));


	public final String nstat;
	public final BaseParam param;
	
	private GridType(String nstat, BaseParam param) {
		this.nstat = nstat;
		this.param = param;
	}
	
	/**
	 * Returns the opposite of the given state: true gives OFF, false gives ON.
	 */
	public static GridType nextValueOf(boolean isOn) {
		return isOn
				? OFF
				: ON;		
	}
}

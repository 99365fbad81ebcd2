/*
 * Touch-shot on/off setting, with a status string and tooltip parameters for each state. getType
 * parses a stored name, and nextValueOf gives the state a toggle moves to.
 */
package jp.quatenex.linecamera.android.shooting.model;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl;

public enum TouchShotType {
	ON("touchon", new SimpleTooltipCtrl.BaseParam(R.drawable.take_touch_skin_flat, R.string.tooltip_touchshot_on, StyleGuide.CM02_06_100)),
	OFF("touchoff", new SimpleTooltipCtrl.BaseParam(R.drawable.take_touch_skin_flat, R.string.tooltip_touchshot_off, StyleGuide.CM02_01));
	
	public final String nstat;

	public final SimpleTooltipCtrl.BaseParam param;
	
	private TouchShotType(String nstat, SimpleTooltipCtrl.BaseParam param) {
		this.nstat = nstat;
		
		this.param = param;
	}

	/**
	 * Returns the opposite of the current checked state: checked yields OFF and unchecked yields
	 * ON.
	 */
	public static TouchShotType nextValueOf(boolean isChecked) {
		return isChecked ? TouchShotType.OFF : TouchShotType.ON;
	}
	
	/**
	 * Compares against the constant names ignoring case, so "on" gives ON; null or unknown names
	 * give OFF.
	 */
	public static TouchShotType getType(String typeName) {
		for (TouchShotType type : values()) {
			if (type.toString().equalsIgnoreCase(typeName)) {
				return type;
			}
		}
		return OFF;
	}

	public boolean isOn() {
		return this == ON;
	}
}

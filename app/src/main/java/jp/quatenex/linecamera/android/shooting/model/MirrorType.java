/*
 * Lists the on and off states of the mirror toggle with tag strings and button and tooltip
 * parameters. getType converts a stored constant name back to a state, falling back to OFF for
 * anything it does not recognize.
 */
package jp.quatenex.linecamera.android.shooting.model;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl.BaseParam;

public enum MirrorType {
	ON ("reversesaveon", new BaseParam(R.drawable.take_mirror_skin_flat, R.string.camera_topmenu_tooltip_mirror_on, StyleGuide.CM02_06_100)),
	OFF ("reversesaveoff", new BaseParam(R.drawable.take_mirror_skin_flat, R.string.camera_topmenu_tooltip_mirror_off, StyleGuide.CM02_01));


	public final String nstat;
	public final BaseParam param;
	
	private MirrorType(String nstat, BaseParam param) {
		this.nstat = nstat;
		this.param = param;
	}
	
	/**
	 * Returns the opposite of the given state: true gives OFF, false gives ON.
	 */
	public static MirrorType nextValueOf(boolean isOn) {
		return isOn
				? OFF
				: ON;		
	}
	
	/**
	 * Matches the constant name case-insensitively, so "off" gives OFF; null or unknown text also
	 * gives OFF.
	 */
	public static MirrorType getType(String name) {
		MirrorType[] values = MirrorType.values();
		for (MirrorType type : values) {
			if (type.toString().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return OFF;
	}

	public boolean isOn() {
		return this == ON;
	}
}

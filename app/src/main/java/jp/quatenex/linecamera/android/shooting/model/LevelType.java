/*
 * Lists the on and off states of the level toggle with tag strings and button and tooltip
 * parameters. getType converts a stored constant name back to a state and treats anything
 * unrecognized as OFF.
 */
package jp.quatenex.linecamera.android.shooting.model;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl.BaseParam;

public enum LevelType {
	ON ("levelon", new BaseParam(R.drawable.take_horizon_skin_flat, R.string.camera_topmenu_tooltip_inclinometer_on, StyleGuide.CM02_06_100)),
	OFF ("leveloff", new BaseParam(R.drawable.take_horizon_skin_flat, R.string.camera_topmenu_tooltip_inclinometer_off, StyleGuide.CM02_01));


	public final String nstat;
	public final BaseParam param;
	
	private LevelType(String nstat, BaseParam param) {
		this.nstat = nstat;
		this.param = param;
	}
	
	/**
	 * Returns the opposite of the given state: true gives OFF.
	 */
	public static LevelType nextValueOf(boolean isOn) {
		return isOn
				? OFF
				: ON;		
	}
	
	/**
	 * Case-insensitive, so "on" and "ON" both give ON; null or any other text gives OFF.
	 */
	public static LevelType getType(String name) {
		LevelType[] values = LevelType.values();
		for (LevelType type : values) {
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

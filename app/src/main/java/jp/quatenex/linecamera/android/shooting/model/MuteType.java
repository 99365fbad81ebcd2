/*
 * Lists the on and off states of the mute toggle with tag strings and button and tooltip
 * parameters, and converts a stored constant name back to a state, defaulting to OFF.
 */
package jp.quatenex.linecamera.android.shooting.model;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl.BaseParam;

public enum MuteType {
	/**
	 * ON pairs with the sound-off drawable and style CM02_01, while OFF takes CM02_06_100, the
	 * reverse of the other toggles' pairing.
	 */
	ON("silentlon",  new BaseParam(R.drawable.take_sound_off_skin_flat, R.string.tooltip_mute_on,StyleGuide.CM02_01)),
	OFF("silentoff", new BaseParam(R.drawable.take_sound_on_skin_flat,R.string.tooltip_mute_off,StyleGuide.CM02_06_100)),
	;

	public final String nstat;
	public final BaseParam param;
	private MuteType(String nstat, BaseParam param) {
		this.nstat = nstat;
		this.param = param;
	}

	public static MuteType nextValueOf(boolean isOn) {
		return isOn
				? OFF
				: ON;
	}

	/**
	 * Case-insensitive match on the constant name; null or unknown text gives OFF.
	 */
	public static MuteType getType(String name) {
		MuteType[] values = MuteType.values();
		for (MuteType type : values) {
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

/*
 * Lists the on and off states of the direct edit toggle, each with a tag string and button and
 * tooltip parameters; ON uses style CM02_06_100 and OFF uses CM02_01.
 */
package jp.quatenex.linecamera.android.shooting.model;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl.BaseParam;

public enum DirectEditType {
	/**  실시간 에디트 ON */
	ON ("directediton", new BaseParam(R.drawable.take_direct_edit_skin_flat, R.string.tooltip_direct_edit_on, StyleGuide.CM02_06_100)),
	/** 실시간 에디트 OFF */
	OFF ("directeditoff", new BaseParam(R.drawable.take_direct_edit_skin_flat, R.string.tooltip_direct_edit_off, StyleGuide.CM02_01));


	public final String nstat;
	public final BaseParam param;
	
	private DirectEditType(String nstat, BaseParam param) {
		this.nstat = nstat;
		this.param = param;
	}
	
	/**
	 * Returns the opposite of the given state: true gives OFF, false gives ON.
	 */
	public static DirectEditType nextValueOf(boolean isOn) {
		return isOn
				? OFF
				: ON;		
	}
}

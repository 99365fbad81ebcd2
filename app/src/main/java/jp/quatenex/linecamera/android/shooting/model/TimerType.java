/*
 * Self-timer choices, each pairing a delay in seconds with a state index, a status string and
 * tooltip parameters (icon, text, style). getTimerTypeFromSec maps a stored seconds value back to
 * an entry. next steps through the entries in declaration order.
 */
package jp.quatenex.linecamera.android.shooting.model;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl;

public enum TimerType {

	SEC_OFF(0, 0, "timeroff", new SimpleTooltipCtrl.BaseParam(R.drawable.take_timer_off_skin_flat, R.string.tooltip_timer_0, StyleGuide.CM02_01)),
	
	SEC_3(3, R.attr.state_idx3, "timer3", new SimpleTooltipCtrl.BaseParam(R.drawable.take_timer_3_skin_flat, R.string.tooltip_timer_3, StyleGuide.CM02_06_100)),
	SEC_5(5, R.attr.state_idx5, "timer5", new SimpleTooltipCtrl.BaseParam(R.drawable.take_timer_5_skin_flat, R.string.tooltip_timer_5, StyleGuide.CM02_06_100)),
	SEC_10(10, R.attr.state_idx10, "timer10", new SimpleTooltipCtrl.BaseParam(R.drawable.take_timer_10_skin_flat, R.string.tooltip_timer_10, StyleGuide.CM02_06_100))
	;
	
	public final int second;
	public final int stateIdx;
	public final String nstat; 
	
	public final SimpleTooltipCtrl.BaseParam param;
	
	private TimerType(int second, int stateIdx, String nstat, SimpleTooltipCtrl.BaseParam param) {
		this.second = second;
		this.stateIdx = stateIdx;
		this.nstat = nstat;
		
		this.param = param;
	}
	
	/**
	 * Searches the entries one by one; a value that matches no entry, such as 7, gives SEC_OFF
	 * rather than null.
	 */
	public static TimerType getTimerTypeFromSec(int sec) {
		for (TimerType type : values()) {
			if (type.second == sec) {
				return type;
			}
		}
		return TimerType.SEC_OFF;
	}
	
	public boolean isOn() {
		return ! SEC_OFF.equals(this);
	}
	
	/**
	 * Wraps to the first entry. SEC_10 has ordinal 3, so idx becomes 4, which equals the count of
	 * 4 and resets to 0, giving SEC_OFF.
	 */
	public TimerType next() {
		TimerType[] values = values();
		int cnt = values.length;
		int idx = ordinal() + 1;
		if (idx >= cnt) {
			idx = 0;
		}
		return values[idx];
	}
}

/*
 * Ties the tooltip flags and counts kept in `TooltipPreferenceAsyncImpl` to a single
 * `SimpleTooltipCtrl`. Both one-time and smart tooltips share that one bubble, so showing either
 * replaces whichever is up. The back key closes the shown bubble.
 */
package jp.quatenex.linecamera.android.common.tooltip;

import android.content.Context;
import android.view.View;

import jp.quatenex.linecamera.android.common.preference.TooltipPreferenceAsyncImpl;

public class TooltipCtrlImpl implements TooltipCtrl {

	public final SimpleTooltipCtrl simpleCtrl;

	public TooltipCtrlImpl(Context context, View rootView) {
		simpleCtrl = new SimpleTooltipCtrl(context, rootView);
	}

	@Override
	public void checkTooltip(TooltipType type, View anchor) {
		TooltipPreferenceAsyncImpl pref = TooltipPreferenceAsyncImpl.instance();
		if (!pref.getNeedToShowTooltipFlag(type.tooltipId)) {
			return;
		}
		// The flag is cleared before showing. The tooltip is therefore never offered again, even
		// when `show` attaches nothing.
		pref.clearNeedToShowTooltipFlag(type.tooltipId);
		simpleCtrl.show(new SimpleTooltipCtrl.Param.Builder().text(type.textResId).position(anchor).build());
	}

	@Override
	public void checkGenericSmartTooltip(SmartTooltipType type, View anchor) {
		// -1 leaves `yPosition` unset, placing the bubble relative to the anchor's top.
		checkGenericSmartTooltip(type, anchor, -1);
	}

	@Override
	public void checkGenericSmartTooltip(SmartTooltipType type, View anchor, int yPosition) {
		TooltipPreferenceAsyncImpl pref = TooltipPreferenceAsyncImpl.instance();
		// Once the flag is cleared, counting stops as well as showing.
		if (!pref.getNeedToShowSmartTooltipFlag(type.tooltipId, true)) {
			return;
		}
		// The count is updated before the threshold check, so the current occasion itself counts
		// toward reaching a threshold.
		pref.updateTimeToShowSmartTooltip(type);
		if (pref.isTimeToShowSmartTooltip(type.tooltipId, type.thresholdCounts)) {
			simpleCtrl.show(new SimpleTooltipCtrl.Param.Builder().text(type.textResId).position(anchor)
					.yPosition(yPosition).build());
		}
	}

	@Override
	public void clearNeedToShowSmartTooltipFlag(SmartTooltipType type) {
		TooltipPreferenceAsyncImpl.instance().clearNeedToShowSmartTooltipFlag(type.tooltipId);
	}

	@Override
	public void hideAll() {
		simpleCtrl.hide();
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed only while a bubble is attached; otherwise it passes on.
		if (simpleCtrl.isShowing()) {
			simpleCtrl.hide();
			return true;
		}
		return false;
	}
}

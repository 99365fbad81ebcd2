package jp.quatenex.linecamera.android.common.tooltip;

import android.view.View;

import jp.quatenex.common.android.utils.attribute.BackPressable;

public interface TooltipCtrl extends BackPressable {

	/**
	 * Shows the tooltip at the anchor if it was never shown, and remembers that it was.
	 */
	void checkTooltip(TooltipType type, View anchor);

	/**
	 * Counts one more occasion for the smart tooltip and shows it when the count reaches one of
	 * its thresholds.
	 */
	void checkGenericSmartTooltip(SmartTooltipType type, View anchor);

	void checkGenericSmartTooltip(SmartTooltipType type, View anchor, int yPosition);

	void clearNeedToShowSmartTooltipFlag(SmartTooltipType type);

	void hideAll();

	/**
	 * @return true when a shown tooltip consumed the back key
	 */
	@Override
	boolean onBackPressed();
}

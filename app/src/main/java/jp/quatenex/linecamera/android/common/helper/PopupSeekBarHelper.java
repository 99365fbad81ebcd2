package jp.quatenex.linecamera.android.common.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import jp.quatenex.linecamera.android.R;

/**
 * Popup views and tick sets (snapping positions in percent of the maximum) for PopupSeekBar.
 */
public class PopupSeekBarHelper {

	public static final int[] NULL_TICKS = {};
	public static final int[] CENTER_TICKS = { 50 };
	public static final int[] PERCENT_20_TICKS = { 0, 20, 40, 60, 80, 100 };

	/**
	 * The small popup for a number.
	 */
	public static View inflatePopupLayout(Context context) {
		return inflatePopupLayout(context, true);
	}

	/**
	 * @param compact true for the small popup of a number, false for the wide one that also
	 * holds a name
	 */
	public static View inflatePopupLayout(Context context, boolean compact) {
		return LayoutInflater.from(context).inflate(
				compact ? R.layout.seekbar_popup : R.layout.seekbar_popup_wide, null);
	}
}

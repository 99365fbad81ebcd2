/*
 * Reads and writes tooltip state directly in a HandyPreference file named "tooltip", opened in
 * multi-process mode, with one key per value and an id suffix. Display flags live under
 * "tooltip_<id>" and default to true. Smart tooltip show counts live under "tooltip_count_<id>"
 * and generic counts under "generic_tooltip_count_<id>". First-time flags live under
 * "smart_first_<id>" and also default to true. reset deletes the whole file through
 * PreferenceHelper.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import jp.quatenex.common.android.utils.helper.PreferenceHelper;

public class TooltipPreferenceImpl implements TooltipPreference {
	public static final String PREFERENCE_FILE_NAME = "tooltip";
	private Context context;
	HandyPreference pref;

	public TooltipPreferenceImpl(Context context) {
		this.context = context;
		pref = new HandyPreference(context, PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
	}

	// smart tooltipとstatic tooltipを区別していない函数（tooltipId)を入力値として
	
	/**
	 * get tooltipIdString
	 *
	 */
	private String getTooltipIdString(int tooltipId) {
		// Smart tooltip ids arrive here already raised by 1000 in the async layer, so smart id 5
		// and plain id 1005 both use "tooltip_1005".
		return "tooltip_" + Integer.toString(tooltipId);
	}

	/**
	 * 入力tooltipIdに対応したtooltipを表示するべきかどうかを返す
	 * static tooltipとsmart tooltipを区別しません
	 *
	 * @param tooltipId
	 * @return true = 表示するべき
	 */
	@Override
	public boolean getNeedToShowTooltipFlag(int tooltipId) {
		// デフォルトは表示
		return getNeedToShowTooltipFlag(tooltipId, true);
	}

	/**
	 * tooltip表示フラグを無しにセッする
	 * static tooltipもsmart tooltip共通で使用できる

	 * @param tooltipId
	 */
	@Override
	public void clearNeedToShowTooltipFlag(int tooltipId) {
		setNeedToShowTooltipFlag(tooltipId, false);
	}

	public void setNeedToShowTooltipFlag(int tooltipId, boolean needToShowTooltipFlag) {
		pref.putBoolean(getTooltipIdString(tooltipId), needToShowTooltipFlag);
	}

	public void updateCheckedTooltipCount(int tooltipId, int numShown) {
		pref.putInt(getTooltipCountIdString(tooltipId), numShown);
	}

	private String getTooltipCountIdString(int tooltipId) {
		// The distinct prefixes keep a generic count and a smart count for the same id in separate
		// keys; both read as 0 until written.
		return "generic_tooltip_count_" + Integer.toString(tooltipId);
	}

	public int getCheckedTooltipCount(int tooltiId) {
		return pref.getInt(getTooltipCountIdString(tooltiId), 0);
	}

	@Override
	public void reset() {
		// Clears storage only. TooltipPreferenceAsyncImpl.reset clears its own caches before
		// calling this, so stale values are not served afterwards.
		PreferenceHelper.clearPreference(context, PREFERENCE_FILE_NAME);
	}

	private String getSmartTooltipCountIdString(int smartTooltipId) {
		return "tooltip_count_" + Integer.toString(smartTooltipId);
	}

	public void updateCheckedSmartTooltipCount(int tooltipId, int numShown) {
		pref.putInt(getSmartTooltipCountIdString(tooltipId), numShown);
	}

	public int getCheckedSmartTooltipCount(int tooltiId) {
		return pref.getInt(getSmartTooltipCountIdString(tooltiId), 0);
	}

	/**
	 * 入力tooltipIdに対応したtooltipを表示するべきかどうかを返す
	 * static tooltipとsmart tooltipを区別しません
	 * @param tooltipId
	 * @param defaultValue デフォルトの状態で、表示するべきかどうか。
	 * @return true = 表示するべき
	 */
	@Override
	public boolean getNeedToShowTooltipFlag(int tooltipId, boolean defaultValue) {
		return pref.getBoolean(getTooltipIdString(tooltipId), defaultValue);
	}

	private String getSmartTooltipFirstIdString(int smartTooltipId) {
		return "smart_first_" + Integer.toString(smartTooltipId);
	}

	public boolean isTimeToShowSmartTooltipAtFirstTime(int smartTooltipId) {
		// Defaulting to true means every smart tooltip counts as first-time until
		// clearTimeToShowSmartTooltipAtFirstTime writes false.
		return pref.getBoolean(getSmartTooltipFirstIdString(smartTooltipId), true);
	}

	public void clearTimeToShowSmartTooltipAtFirstTime(int smartTooltipId) {
		pref.putBoolean(getSmartTooltipFirstIdString(smartTooltipId), false);
	}
}

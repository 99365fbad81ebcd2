/*
 * Sits in front of TooltipPreferenceImpl as a lazily created singleton, answering tooltip reads
 * from three in-memory maps and loading a value from storage only on a cache miss. Writes update
 * the map at once and hand the storage write to HandyExecutor, so callers see new values without
 * waiting for the write. Smart tooltips share the plain tooltip flag keys after adding 1000 to
 * their id, while their show counts and first-time flags are cached by the raw smart id.
 * setContext must run before the first instance() call, because the constructor builds the storage
 * object from the static context.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import java.util.HashMap;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.linecamera.android.common.receiver.SettingsChangedReceiver;
import jp.quatenex.linecamera.android.common.tooltip.SmartTooltipType;

public class TooltipPreferenceAsyncImpl implements Refreshable, TooltipPreference, TooltipPreferenceBo {

	/**
	 * Read when the singleton is first built and by sendBroadcast. Setting it later does not
	 * rebuild the storage object already created.
	 */
	static Context context;
	static TooltipPreferenceAsyncImpl instance;

	static final LogObject LOG = new LogObject(TooltipPreference.class.getSimpleName());

	public TooltipPreferenceImpl pref;

	// 使用するプロパティの頻繁に呼ばれる部分のキャッシュを保持する
	HashMap<Integer, Boolean> tooltipCache = new HashMap<Integer, Boolean>();
	/**
	 * This map and the next are keyed by the raw smart tooltip id, not the offset id used by
	 * tooltipCache.
	 */
	HashMap<Integer, Integer> smartTooltipCountCache = new HashMap<Integer, Integer>();
	HashMap<Integer, Boolean> timeToShowAtFirstTimeCache = new HashMap<Integer, Boolean>();

	TooltipPreferenceAsyncImpl() {
		pref = new TooltipPreferenceImpl(context);
	}

	public static TooltipPreferenceAsyncImpl instance() {
		if (instance == null)
			instance = new TooltipPreferenceAsyncImpl();
		return instance;
	}

	public static void setContext(Context context) {
		TooltipPreferenceAsyncImpl.context = context;
	}

	/**
	 * 入力tooltipIdに対応したtooltipを表示するべきかどうかを返す
	 * static tooltipとsmart tooltipを区別しません
	 * @param tooltipId
	 * @return true = 表示するべき
	 */
	@Override
	public boolean getNeedToShowTooltipFlag(int tooltipId) {
		return getNeedToShowTooltipFlag(tooltipId, true);
	}

	/**
	 * tooltip表示フラグを無しにセッする
	 * static tooltipもsmart tooltip共通で使用できる
	 */
	@Override
	public void clearNeedToShowTooltipFlag(int tooltipId) {
		// すでに更新済みの可能性があるので確認する
		if (getNeedToShowTooltipFlag(tooltipId))
		{
			// Only a flag that is currently true is written, so repeated clears cost one lookup
			// and no storage write.
			HandyExecutor.execute(new Runnable() {
				@Override
				public void run() {
					pref.clearNeedToShowTooltipFlag(tooltipId);
				}
			});
			tooltipCache.put(tooltipId, false);
		}
	}

	@Override
	public void refresh() {
		// Drops every cached value without touching storage, so the next read of each key reloads
		// from the preference file.
		tooltipCache.clear();
		smartTooltipCountCache.clear();
		timeToShowAtFirstTimeCache.clear();
	}

	@Override
	public void sendBroadcast() {
		// Announces the change with the CAMERA_PREFERENCE settings type through
		// SettingsChangedReceiver.
		SettingsChangedReceiver.sendBroadcast(context, SettingsChangedReceiver.SettingsType.CAMERA_PREFERENCE);
	}

	@Override
	public void reset() {
		tooltipCache.clear();
		smartTooltipCountCache.clear();
		timeToShowAtFirstTimeCache.clear();
		// Caches are emptied first. Storage is then cleared before any later read, and listeners are
		// notified.
		pref.reset();
		sendBroadcast();
	}

	/**
	 * smartTooltipIdに対応したtooltipIdを返す
	 * smart tooltip用tooltipIdは1000番台を使用。1000をaddして使用する。
	 * @param smartTooltipId
	 * @return
	 */
	private int getTooltipIdFromSmartTooltipId(int smartTooltipId)
	{
		// For example, smart id 5 becomes 1005, and its flag is kept under the storage key
		// "tooltip_1005".
		return smartTooltipId + 1000;
	}

	/**
	 * smart tooltip表示フラグをクリアする。
	 * @param smartTooltipId
	 */
	@Override
	public void clearNeedToShowSmartTooltipFlag(int smartTooltipId) {
		if( AppConfig.isDebug() )
		{
			LOG.info("clearNeedToShowSmartTooltipFlag  : " + smartTooltipId);
		}
		// smart tooltip用tooltipIdに変換して処理
		clearNeedToShowTooltipFlag(getTooltipIdFromSmartTooltipId(smartTooltipId));
	}

	/**
	 * smart tooltipの表示回数をプラス1する
	 * @param smartTooltipType
	 */
	@Override
	public void updateTimeToShowSmartTooltip(SmartTooltipType smartTooltipType) {
		final int smartTooltipId = smartTooltipType.tooltipId;
		final int[] thresholdCounts = smartTooltipType.thresholdCounts;
		// thresholdCountsの最終値が最大値である
		int maxThresholdCount = thresholdCounts[thresholdCounts.length -1];
		if (getNeedToShowSmartTooltipFlag(smartTooltipId, true)) {
			final int count = getCheckedSmartTooltipCount(smartTooltipId) + 1;
			HandyExecutor.execute(new Runnable() {
				@Override
				public void run() {
					pref.updateCheckedSmartTooltipCount(smartTooltipId, count);
				}
			});
			smartTooltipCountCache.put(smartTooltipId, count);

			if( AppConfig.isDebug() )
			{
				LOG.info(String.format("updateTimeToShowSmartTooltip (%d) = %d -> %d",
						smartTooltipId, count-1, count) );
			}

			// 最大カウントを超えるとき、flagを折る
			if (count > maxThresholdCount)
			{
				clearNeedToShowSmartTooltipFlag(smartTooltipId);
			}
		}
	}

	/**
	 * smart tooltipを表示すべきかどうか判断する
	 * @param smartTooltipId
	 * @param defaultValue 未設定時にどちらを返すべきか
	 * @return
	 */
	@Override
	public boolean getNeedToShowSmartTooltipFlag(int smartTooltipId, boolean defaultValue)
	{
		return getNeedToShowTooltipFlag(getTooltipIdFromSmartTooltipId(smartTooltipId), defaultValue);
	}

	/**
	 * 表示するべきsmartTooltipであるかどうかを返す
	 * smart tooltip表示条件: needToShowSmartTooltipFlag時、入力タイミングでは表示する
	 * @param smartTooltipId
	 * @param showToolItemDurations 表示タイミングの入力値
	 * @return
	 */
	@Override
	public boolean isTimeToShowSmartTooltip(int smartTooltipId, int[] showToolItemDurations) {
		// Returns true only when the flag is still on and the current count equals one of the
		// given values. For example, durations {0, 2} give true with count 2 and false with count
		// 1, and an empty array always gives false.
		boolean isTimeToShow = false;
		if( getNeedToShowSmartTooltipFlag(smartTooltipId, true)){
			// 現在の表示回数
			int currentCount = getCheckedSmartTooltipCount(smartTooltipId);
			// 表示するタイミングであれば、trueを返す
			for(int i : showToolItemDurations){
				if (currentCount == i) {
					isTimeToShow = true;
					break;
				}
			}
		}

		return isTimeToShow;
	}

	/**
	 * 初回起動時の自動起動であるかどうか
	 * @param smartTooltipId
	 * @return
	 */
	public boolean isTimeToShowSmartTooltipAtFirstTime(int smartTooltipId) {
		boolean isTimeToShow = false;
		// A cleared flag short-circuits to false without reading or caching the first-time value.
		if( !getNeedToShowSmartTooltipFlag(smartTooltipId, true)){
			// 使われてないチップはisTimeToShowSmartTooltipAtFirstTime関数が作動しない
		} else{
			if (!timeToShowAtFirstTimeCache.containsKey(smartTooltipId)) {
				isTimeToShow =  pref.isTimeToShowSmartTooltipAtFirstTime(smartTooltipId);
				timeToShowAtFirstTimeCache.put(smartTooltipId, isTimeToShow);
			} else {
				isTimeToShow = timeToShowAtFirstTimeCache.get(smartTooltipId);
			}
		}

		return isTimeToShow;
	}

	/***
	 * 初回起動時のチップの自動起動をなしにする
	 * @param smartTooltipType
	 */
	public void clearTimeToShowSmartTooltipAtFirstTime(SmartTooltipType smartTooltipType) {
		final int smartTooltipId = smartTooltipType.tooltipId;
		// Only acts while the tooltip's flag is on. The cache is set to false before the storage
		// write is queued.
		if (getNeedToShowSmartTooltipFlag(smartTooltipId, true)) {
			timeToShowAtFirstTimeCache.put(smartTooltipId, false);
			HandyExecutor.execute(new Runnable() {
				@Override
				public void run() {
					pref.clearTimeToShowSmartTooltipAtFirstTime(smartTooltipId);
				}
			});
		}
	}

	/**
	 * 対応するsmart tooltipの現在表示回数を返す
	 * @param smartTooltipId
	 * @return
	 */
	public int getCheckedSmartTooltipCount(int smartTooltipId) {
		int checkedSmartTooltipCount = 0;
		if( !smartTooltipCountCache.containsKey(smartTooltipId) )
		{
			// A miss loads the stored count, which is 0 when never saved, and caches it so later
			// updates build on it.
			checkedSmartTooltipCount = pref.getCheckedSmartTooltipCount(smartTooltipId);
			smartTooltipCountCache.put(smartTooltipId, checkedSmartTooltipCount);
		}
		else
		{
			checkedSmartTooltipCount = smartTooltipCountCache.get(smartTooltipId);
		}
		return checkedSmartTooltipCount;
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
		boolean needToShowFlag;
		// defaultValue matters only on the first load of a key. Once the flag is cached, later
		// calls return it whatever default they pass, until refresh or reset clears the map.
		if (tooltipCache.get(tooltipId) == null)
		{
			needToShowFlag = pref.getNeedToShowTooltipFlag(tooltipId, defaultValue);
			tooltipCache.put(tooltipId, needToShowFlag);
		}
		else
		{
			needToShowFlag = tooltipCache.get(tooltipId);
		}
		return needToShowFlag;
	}

	/**
	 *  smart tooltip表示フラグをセッする
	 * @param smartTooltipId
	 * @param needToShowTooltipFlag smart Tooltipを表示するべなら、true
	 */
	@Override
	public void setNeedToShowSmartTooltipFlag(int smartTooltipId, boolean needToShowTooltipFlag)
	{
		// Unlike clearNeedToShowTooltipFlag, this writes without first checking the current flag.
		setNeedToShowTooltipFlag(getTooltipIdFromSmartTooltipId(smartTooltipId),needToShowTooltipFlag);
	}

	/**
	 * tooltip表示フラグをセッする
	 * static tooltipもsmart tooltip共通で使用できる
	 * @param tooltipId
	 * @param needToShowTooltipFlag tooltipを表示するべなら、true
	 */
	private void setNeedToShowTooltipFlag(final int tooltipId, final boolean needToShowTooltipFlag)
	{
		HandyExecutor.execute(new Runnable() {
			@Override
			public void run() {
				pref.setNeedToShowTooltipFlag(tooltipId, needToShowTooltipFlag);
			}
		});
		// The entry is overwritten, so the next read returns the new flag before the storage
		// write lands.
		tooltipCache.put(tooltipId, needToShowTooltipFlag);
	}

}

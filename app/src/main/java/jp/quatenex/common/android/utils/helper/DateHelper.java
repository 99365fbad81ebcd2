/*
 * Decides whether an item's new mark is shown and whether its downloadable date has passed, and
 * builds display strings for the download limit and the available days, treating year 2099 or
 * later and zero or fewer days as unlimited.
 */
package jp.quatenex.common.android.utils.helper;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.linecamera.android.R;

/**
 * 新着マークの表示／非表示、downloadable_dateに関する判定
 *
 */
public class DateHelper {
	// 新着マークの残り時間（14日）
	private static final int NEW_MARK_DURATION = 14;

	public static final int UNLIMITED_DOWNLOADABLE_YEAR = 2099;

	public static final Date UNLIMITED_DATE = new Date(UNLIMITED_DOWNLOADABLE_YEAR, 1, 1);

	public static final int UNLIMITED_AVAILABLE_DAYS = 0;

    /**
     * 新着マークの表示／非表示に関する判定
     *
     * @param sval 表示開始日時
     * @param lastRead 最終既読日時
     * @param nowDate 端末日時
     *
     * @return 表示／非表示
     */
    public static boolean isNewMarkVisible(Date sval, Date lastRead, Date nowDate) {
		// 表示開始日から14日後の日時を取得する。
		Calendar expire = Calendar.getInstance();
		// sval and nowDate must be non-null; only lastRead may be null.
		expire.setTime(sval);
		expire.add(Calendar.DATE, NEW_MARK_DURATION);
		// The expiry is pushed to 23:59:59 of the 14th day after sval, so a mark starting 1 Jan at
		// 10:00 shows until 15 Jan 23:59:59 and is hidden from 16 Jan.
		expire.set(Calendar.HOUR_OF_DAY, 23);
		expire.set(Calendar.MINUTE, 59);
		expire.set(Calendar.SECOND, 59);
		Date expDate = expire.getTime();

		// 現在の日時が上記表示開始日から14日以内の場合は表示。以外の場合は非表示
		if (nowDate.after(expDate)) {
			return false;
		}
		// 現在の日時より後の日時を持つアイテムは非表示
		if (sval.after(nowDate)) {
			return false;
		}
		// 既読日時が設定されていない場合は表示
		if (lastRead == null) {
			return true;
		}
		// 既読情報が設定されている場合は要素の更新日時と既読日時の比較。要素の更新日時が既読情報よりも新しい場合は表示
		if (sval.after(lastRead)) {
			// An item updated after the last read shows; otherwise sval is at or before lastRead,
			// and the mark shows only if lastRead is at or after nowDate.
			return true;
		}
		// 現在の日時が既読日時より後でない場合は表示
		return !nowDate.after(lastRead);
    }

	/**
	 * Downloadable dateの判定チェック
	 *
	 * @return 判定結果trueの場合、削除対象 / falseの場合、削除見送り
	 */
	public static boolean isDownloadableExpired(Date downloadableDate) {
		if (null != downloadableDate) {
			Date date = CalendarHelper.getLastTimeOfDay(downloadableDate);

			// Expired only when the end-of-day time from CalendarHelper is strictly before now; a
			// null date never expires.
			Date today = new Date(System.currentTimeMillis());
			if (date.before(today)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ダウンロード可能表示文字列
	 * 本文 : 2013-02-06まで または 無制限
	 */
	public static String getDownloadableDateString(Context context, Date date) {
		String value = null;
		if (context != null && date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			String downloadable = dateFormat.format(date);
			// Dates in year 2099 or later get the unlimited text; others are formatted, so 6 Feb
			// 2013 becomes 2013-02-06 inside the downloadable_date resource. A null context or
			// date gives null.
			if (calendar.get(Calendar.YEAR) >= UNLIMITED_DOWNLOADABLE_YEAR) {
				// 無制限ダウンロード可能
				value = context.getString(R.string.unlimited_downloadable_date);
			} else {
				// downloadable_dateより後はダウンロード不可
				value = String.format(context.getString(R.string.downloadable_date), downloadable);
			}
		}
		return value;
	}

	/**
	 * ダウンロード可能表示文字列
	 * 本文(available_days == 0) : 無制限
	 * 本文(available days !=  0) : 90日
	 */
	public static String getAvailableDaysString(Context context, int availableDays) {
		String value = null;
		if (context == null) {
			return value;
		}
		// Negative values count as unlimited, like 0; a value such as 90 is substituted into the
		// available_days resource.
		if (availableDays <= 0) {
			// 無制限ダウンロード可能
			value = context.getString(R.string.unlimited_available_days);
		} else {
			// 有効期間内のみ利用可能
			value = String.format(context.getString(R.string.available_days), availableDays);
		}
		return value;
	}


}

/*
 * Decides whether a downloaded item's usage period has run out, counting from the download date.
 */
package jp.quatenex.linecamera.android.resource.helper;

import java.util.Calendar;
import java.util.Date;

import jp.quatenex.common.android.utils.helper.CalendarHelper;
import jp.quatenex.linecamera.android.resource.model.DownloadStatus;

public class ExpirableHelper {

	/**
	 * 指定されたパラメータが期限が切れているかどうかを返します
	 * @param shiftDays ずらす日数
	 * @param status ダウンロードステータス
	 * @param availableDays 利用可能日数
	 * @param downloadedDate ダウンロード日
	 * @return 期限切れの場合はtrue
	 */
	public static boolean isExpired(int shiftDays, DownloadStatus status, int availableDays, Date downloadedDate) {
		// Zero availableDays or a status that is not downloaded never expires. Otherwise the
		// deadline is getLastTimeOfDay(downloadedDate) plus availableDays, plus shiftDays only
		// when it is positive. Example: 7 days with shift 2 gives that time nine days later, and
		// the item is expired once the current time passes it.
		if (availableDays != 0 && status.isDownloaded()) {
			Date lastDate = CalendarHelper.getLastTimeOfDay(downloadedDate);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(lastDate);
			calendar.add(Calendar.DAY_OF_MONTH, availableDays);
			if (shiftDays > 0) {
				calendar.add(Calendar.DAY_OF_MONTH, shiftDays);
			}
			Date expire = calendar.getTime();
			return expire.before(new Date(System.currentTimeMillis()));
		}
		return false;
	}

}

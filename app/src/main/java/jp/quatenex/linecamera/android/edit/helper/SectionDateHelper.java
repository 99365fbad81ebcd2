/*
 * Decides whether a section summary shows its "new" mark, and whether a section's manual download
 * or paid purchase window has passed, by building on the date overloads inherited from DateHelper.
 * resetLastReadDate sets the section's last-read date back to ZERO_DATE in memory immediately and
 * writes it to the database on the DB I/O executor. The visibility checks are pure reads: each
 * rule that hides the mark returns false before the final date comparison is reached.
 */
package jp.quatenex.linecamera.android.edit.helper;

import java.util.Date;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.DateHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary;
import jp.quatenex.linecamera.android.resource.model.DownloadStatus;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.SaleType;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.stamp.NewmarkSectionSummary;

public class SectionDateHelper extends DateHelper {
	private static final LogObject LOG = new LogObject("SectionDateHelper");
	
	/**
	 * Resets the last-read date so the new-mark comparison starts again from ZERO_DATE.
	 */
	public static void resetLastReadDate(final ResourceType resourceType, final SectionMeta sectionMeta) {
		// Skips the database write when the date is already ZERO_DATE.
		if (SectionMeta.ZERO_DATE.equals(sectionMeta.lastReadDateOfNewMark)) {
			return;
		}
		
		if (AppConfig.isDebug()) {
			LOG.warn(String.format("resetLastReadDate (%s, %d)", resourceType, sectionMeta.getSectionId()));
		}
		// The in-memory field is updated before the task runs, so callers see the reset at once.
		// The task then persists this same field value.
		sectionMeta.lastReadDateOfNewMark = SectionMeta.ZERO_DATE;
		// Fire-and-forget: onResult ignores both the success flag and any exception.
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				
				BeanContainerImpl.instance();
				DBContainer dbContainer = DBContainer.instance();
				resourceType.getSectionMetaDao(dbContainer).update(sectionMeta.getSectionId(), sectionMeta.lastReadDateOfNewMark);
				return true;
			}
			
			@Override
			public void onResult(boolean success, Exception exception) {
			}
		});
		task.executeOnExecutor(ThreadingPolicy.DB_IO_EXECUTOR);
	}
	
	/**
	 * Any one of these conditions hides the mark: the summary is hidden on the list, a manual
	 * section is already downloaded, a valid purchase exists, there is no newMarkDate, or now is
	 * after the downloadable date. For example, a downloadable date of yesterday hides the mark
	 * even when newMarkDate is recent. Otherwise the three-argument overload compares newMarkDate,
	 * the last-read date and now.
	 */
	public static boolean isNewMarkVisible(AbstractSectionSummary summary, Date now) {
		if (summary.hideOnList) {
			return false;
		}
		
		if (summary.getDownloadType() == DownloadType.MANUAL && summary.getSectionMeta().isDownloaded()) {
			return false;
		}
		
		if (summary.isPurchasedAndValid()) {
			return false;
		}
		
		if (summary.newMarkDate == null) {
			return false;
		}
		
		if (summary.getDownloadableDate() != null) {
			if (now.after(summary.getDownloadableDate())) {
				return false;
			}
		}
		
		SectionMeta meta = summary.getSectionMeta();
		return isNewMarkVisible(summary.newMarkDate, meta.lastReadDateOfNewMark, now);
	}

	/**
	 * Unlike the AbstractSectionSummary overload, this one accepts a null SectionMeta. In that
	 * case it does not hide the mark for being downloaded, and it passes a null last-read date to
	 * the final comparison.
	 */
	public static boolean isNewMarkVisible(final NewmarkSectionSummary summary, final Date now) {
		SectionMeta sectionMeta = summary.getSectionMeta();
		if (sectionMeta != null && sectionMeta.isDownloaded()) {
			return false;
		}
		
		if (summary.newMarkDate == null) {
			return false;
		}
		
		Date lastReadDate = sectionMeta != null ? sectionMeta.lastReadDateOfNewMark : null;
		return isNewMarkVisible(summary.newMarkDate, lastReadDate, now);
	}
	
	/**
	 * Returns true only for a MANUAL section that is still NOT_DOWNLOADED, has a downloadable
	 * date, and whose date check reports it as expired.
	 */
	public static boolean isDownloadableExpired(final AbstractSectionSummary summary) {
		if (summary.getDownloadType() != DownloadType.MANUAL) {
			return false;
		}
		
		if (summary.getSectionMeta().getDownloadStatus() != DownloadStatus.NOT_DOWNLOADED) {
			return false;
		}
		
		if (summary.getDownloadableDate() == null) {
			return false;
		}		
		
		return isDownloadableExpired(summary.getDownloadableDate());
	}
	
	/**
	 * Applies only to PAID sections that have a downloadable date. It reuses the same
	 * downloadable-date expiry check as the download case.
	 */
	public static boolean isPurchasableExpired(final AbstractSectionSummary summary) {
		if (summary.saleType != SaleType.PAID) {
			return false;
		}
		
		if (summary.getDownloadableDate() == null) {
			return false;
		}
		
		return isDownloadableExpired(summary.getDownloadableDate());
	}
}

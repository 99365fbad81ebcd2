package jp.quatenex.linecamera.android.resource.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * What the app stores locally about one stamp or frame section (the section meta tables): folding,
 * order, download state, new-mark reading and the days a download stays valid.
 */
public class SectionMeta implements Serializable {
	public static final Date ZERO_DATE = new Date(0L);

	public long sectionId;
	/** -1 until the user orders the sections. */
	public int sectionIndex = -1;
	public boolean folded;
	public String foldedItemName;
	private DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;
	/** Null while nothing was downloaded. */
	public Date downloadedDate;
	public Date lastReadDateOfNewMark = ZERO_DATE;
	/** 0 means the download never expires. */
	public int availableDays;
	public boolean locked;
	public boolean mustItemValidated;

	public SectionMeta() {
	}

	public SectionMeta(long sectionId) {
		this.sectionId = sectionId;
	}

	public long getSectionId() {
		return sectionId;
	}

	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.downloadStatus = downloadStatus == null ? DownloadStatus.NOT_DOWNLOADED : downloadStatus;
	}

	public boolean isDownloaded() {
		return downloadStatus.isDownloaded();
	}

	/**
	 * True when the download's valid days are over: downloadedDate plus availableDays is past.
	 */
	public boolean isExpired(Date now) {
		if (downloadStatus == DownloadStatus.DOWNLOADED_BUT_EXPIRED) {
			return true;
		}
		if (availableDays <= 0 || downloadedDate == null) {
			return false;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(downloadedDate);
		cal.add(Calendar.DATE, availableDays);
		return !now.before(cal.getTime());
	}

	/**
	 * A downloaded section whose valid days are over shows the expiry warning instead of its items.
	 */
	public boolean needToShowExpireWarnning() {
		return isDownloaded() && isExpired(new Date());
	}

	@Override
	public String toString() {
		return "SectionMeta " + sectionId + ", index " + sectionIndex + ", " + downloadStatus;
	}

	private static final long serialVersionUID = 1L;
}

/*
 * Lists the download states of a resource, each with a downloaded flag and a stored int value. A
 * state is parceled by its ordinal.
 */
package jp.quatenex.linecamera.android.resource.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum DownloadStatus implements Parcelable {
	NOT_DOWNLOADED(false, 0), DOWNLOADING(false, 1), DOWNLOADED(true, 2),
	DOWNLOADED_BUT_EXPIRED(true, 3);

	private final boolean downloaded;
	private final int value;

	public int getValue() {
		return value;
	}

	private DownloadStatus(boolean downloaded, int value) {
		this.downloaded = downloaded;
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	/**
	 * Only values 2 and 3 map to their own states; 1 (DOWNLOADING), 0 and any unknown value all
	 * return NOT_DOWNLOADED.
	 */
	public static DownloadStatus getDownloadStatusFromValue(int value) {
		if(DOWNLOADED.getValue() == value) {
			return DOWNLOADED;
		} else if(DOWNLOADED_BUT_EXPIRED.getValue() == value) {
			return DOWNLOADED_BUT_EXPIRED;
		} else {
			return NOT_DOWNLOADED;
		}
	}

	public static final Parcelable.Creator<DownloadStatus> CREATOR = new Parcelable.Creator<DownloadStatus>() {
		public DownloadStatus createFromParcel(Parcel in) {
			// Decodes by ordinal, not by value; an index outside 0 to 3 throws
			// ArrayIndexOutOfBoundsException.
			return DownloadStatus.values()[in.readInt()];
		}

		public DownloadStatus[] newArray(int size) {
			return new DownloadStatus[size];
		}
	};
}

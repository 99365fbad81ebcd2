package jp.quatenex.linecamera.android.edit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the shop opens: the stamp and frame categories (tabs) to show and the section to scroll
 * to. sectionId is NULL_SECTION_ID to keep the tab's saved scroll position, or ALWAYS_TOP to start
 * at the top.
 */
public class TabScrollPosition implements Parcelable {

	public static final long NULL_SECTION_ID = 0L;
	public static final long ALWAYS_TOP = -1L;

	public static final Parcelable.Creator<TabScrollPosition> CREATOR = new Parcelable.Creator<TabScrollPosition>() {
		public TabScrollPosition createFromParcel(Parcel source) {
			return new TabScrollPosition(source.readString(), source.readString(), source.readLong());
		}

		public TabScrollPosition[] newArray(int size) {
			return new TabScrollPosition[size];
		}
	};

	public String stampCategoryId;
	public String frameCategoryId;
	public long sectionId;

	public TabScrollPosition(String stampCategoryId, String frameCategoryId, long sectionId) {
		this.stampCategoryId = stampCategoryId;
		this.frameCategoryId = frameCategoryId;
		this.sectionId = sectionId;
	}

	/** A null tab leaves that shop's category unset. */
	public TabScrollPosition(StampTabType stampTabType, FrameTabType frameTabType) {
		this(stampTabType == null ? null : stampTabType.getCategoryId(),
				frameTabType == null ? null : frameTabType.getCategoryId(),
				NULL_SECTION_ID);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(stampCategoryId);
		dest.writeString(frameCategoryId);
		dest.writeLong(sectionId);
	}
}

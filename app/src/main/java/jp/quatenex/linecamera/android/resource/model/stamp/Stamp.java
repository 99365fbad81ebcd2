package jp.quatenex.linecamera.android.resource.model.stamp;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;
import jp.quatenex.linecamera.android.resource.model.font.DateTimeFont;

/**
 * One stamp: a downloadable stamp of a section (Gson-bound and stored in the stamp table), or a
 * local one (my stamp, rendered date stamp) named by its image uri.
 */
public class Stamp implements Serializable, Parcelable, DownloadableItem {
	public static final int STAMP_TYPE_NORMAL = 0;
	public static final int STAMP_TYPE_DATE = 1;
	public static final int STAMP_TYPE_TIME = 2;

	public String id;
	public long sectionId;
	public int width;
	public int height;
	private float scale = 1.f;
	public int stampType = STAMP_TYPE_NORMAL;
	public DownloadType downloadType = DownloadType.AUTO;
	/** Where a date or time stamp draws its text. */
	public List<DateTimeFont> details = new ArrayList<DateTimeFont>();

	/** False for local stamps, which have no server images. */
	public transient boolean isDownloadableItem = true;
	/** The local image of a rendered date stamp. */
	public transient String imageUri;
	/** The app that linked a photo stamp in. */
	public String packageName;
	public transient String gdid;
	/** Whether the edit screen offers the detail controls for this stamp. */
	public boolean detailControlEnabled = true;

	public Stamp() {
	}

	public Stamp(long sectionId, String id, int width, int height, float scale, int stampType, DownloadType downloadType) {
		this.sectionId = sectionId;
		this.id = id;
		this.width = width;
		this.height = height;
		this.scale = scale;
		this.stampType = stampType;
		this.downloadType = downloadType;
	}

	/**
	 * A local stamp of the image at uri.
	 */
	public static Stamp valueOf(String uri, float scale, int width, int height) {
		Stamp stamp = new Stamp();
		stamp.id = uri;
		stamp.imageUri = uri;
		stamp.scale = scale;
		stamp.width = width;
		stamp.height = height;
		stamp.isDownloadableItem = false;
		return stamp;
	}

	public float getRawScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/** The scale, or 1 when none was given. */
	public float getEffectiveScale() {
		return scale > 0 ? scale : 1.f;
	}

	public int getEffectiveWidth() {
		return width;
	}

	public int getEffectiveHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public DownloadType getDownloadType() {
		return downloadType;
	}

	public boolean isDateStamp() {
		return stampType == STAMP_TYPE_DATE;
	}

	public boolean isTimeStamp() {
		return stampType == STAMP_TYPE_TIME;
	}

	public boolean isDateTimeStamp() {
		return isDateStamp() || isTimeStamp();
	}

	/**
	 * A time stamp shows 24-hour time when one of its formats uses the hour of day (H).
	 */
	public boolean is24Hour() {
		for (DateTimeFont detail : details) {
			if (detail.format != null && detail.format.contains("H")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only stamps the user can grab again: every stamp but rendered date stamps without image.
	 */
	public boolean isFocusableOnFindRemainedStamp() {
		return isDownloadableItem || imageUri != null || id != null;
	}

	/** A local stamp's image is its uri (a my stamp's id); a downloadable one's is on the CDN. */
	@Override
	public String getImageUrl() {
		if (!isDownloadableItem) {
			return imageUri != null ? imageUri : id;
		}
		return buildUrl(".png");
	}

	public String getThumbImageUrl() {
		return buildUrl("_thumb.png");
	}

	public String getServerThumbImageUrl() {
		return buildUrl("_thumb.png");
	}

	/** CDN/stamp/{sectionId}/{id}{suffix} */
	private String buildUrl(String suffix) {
		return new StringBuilder(ServerTypeHelper.getCDNServer()).append(ResourceType.STAMP.urlPath).append("/")
				.append(sectionId).append("/").append(id).append(suffix).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Stamp)) {
			return false;
		}
		Stamp that = (Stamp) o;
		return sectionId == that.sectionId && (id == null ? that.id == null : id.equals(that.id));
	}

	@Override
	public int hashCode() {
		return 31 * (int) (sectionId ^ (sectionId >>> 32)) + (id == null ? 0 : id.hashCode());
	}

	@Override
	public String toString() {
		return "Stamp " + sectionId + "/" + id;
	}

	private static final long serialVersionUID = 1L;

	/** Screens hand a picked stamp back as a parcel: its serialized form plus the transient fields. */
	public static final Parcelable.Creator<Stamp> CREATOR = new Parcelable.Creator<Stamp>() {
		public Stamp createFromParcel(Parcel in) {
			Stamp stamp = (Stamp) in.readSerializable();
			stamp.isDownloadableItem = in.readInt() != 0;
			stamp.imageUri = in.readString();
			stamp.gdid = in.readString();
			return stamp;
		}

		public Stamp[] newArray(int size) {
			return new Stamp[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(this);
		dest.writeInt(isDownloadableItem ? 1 : 0);
		dest.writeString(imageUri);
		dest.writeString(gdid);
	}
}

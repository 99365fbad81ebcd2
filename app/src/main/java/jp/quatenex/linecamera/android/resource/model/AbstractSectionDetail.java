/*
 * Holds a section's detail data (author, sample images, package size, promotion info) and flattens
 * it to and from a Parcel after the fields the parent class writes. Subclasses supply the resource
 * type, the representative name and URL, and populate(). The sample image getters pass getId(),
 * getResourceType() and an image name to ImageUrlRuleUtil to build URLs. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them, parent fields first.
 */
package jp.quatenex.linecamera.android.resource.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.edit.helper.SectionDateHelper;
import jp.quatenex.linecamera.android.edit.util.ImageUrlRuleUtil;
import jp.quatenex.linecamera.android.resource.model.attribute.ZipDownloadable;

public abstract class AbstractSectionDetail extends AbstractMarketAwareSection implements ZipDownloadable {

	public String author;

	public List<String> representativeNames = new ArrayList<String>();

	public AppAdvertiseMeta advertisedApp = new AppAdvertiseMeta();
	public int availableDays;
	/**
	 * Stays at INVALID_SIZE (-1) until a size is assigned or read from a Parcel, so -1 means the
	 * size is not known.
	 */
	public long packageSize = INVALID_SIZE;
	public int serialLength;
	public String copyright;
	public String appDescription;
	public String description;
	public int version;
	public int missionCount;

	public List<String> sampleImageList = new ArrayList<String>();
	/**
	 * Null when no type was set; read it through getSampleImageType(), which substitutes TYPE1.
	 */
	private SampleImageType sampleImageType;
	private int lastProgress = 0;
	public PromotionModel promotionModel;

	public AbstractSectionDetail() {
		super();
	}

	public AbstractSectionDetail(Parcel in) {
		// Parent fields come first in the Parcel, so super(in) must run before any read below.
		// Each read mirrors a write in writeToParcel, so adding or moving a field in only one of
		// them shifts every later value.
		super(in);

		representativeNames = in.createStringArrayList();

		advertisedApp = (AppAdvertiseMeta) in.readParcelable(AppAdvertiseMeta.class.getClassLoader());
		packageSize = in.readLong();
		description = in.readString();
		author = in.readString();
		copyright = in.readString();
		version = in.readInt();
		availableDays = in.readInt();
		appDescription = in.readString();
		serialLength = in.readInt();
		missionCount = in.readInt();
		sampleImageList = in.createStringArrayList();
		sampleImageType = in.readParcelable(SampleImageType.class.getClassLoader());
		lastProgress = in.readInt();
		// promotionModel travels as a Serializable, so a null written by writeToParcel comes back
		// as null and isPromotion() stays false.
		promotionModel = (PromotionModel) in.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeStringList(representativeNames);

		dest.writeParcelable(advertisedApp, flags);
		dest.writeLong(packageSize);
		dest.writeString(description);
		dest.writeString(author);
		dest.writeString(copyright);
		dest.writeInt(version);
		dest.writeInt(availableDays);
		dest.writeString(appDescription);
		dest.writeInt(serialLength);
		dest.writeInt(missionCount);
		dest.writeStringList(sampleImageList);
		dest.writeParcelable(sampleImageType, flags);
		dest.writeInt(lastProgress);
		dest.writeSerializable(promotionModel);
	}

	@Override public long getSectionId() {
		return getId();
	}

	@Override
	abstract public ResourceType getResourceType();

	abstract public String getRepresnetativeUrl();

	abstract public String getRepresentativeName();

	public SampleImageType getSampleImageType() {
		return sampleImageType == null ? SampleImageType.TYPE1 : sampleImageType;
	}

	public int getSampleImageListSize() {
		return sampleImageList == null ? 0 : sampleImageList.size();
	}

	public String getSampleTumbnailImage(int i) {
		// List.get throws IndexOutOfBoundsException when i is outside 0 to
		// getSampleImageListSize()-1, and a null list throws NullPointerException, so i should be
		// bounded by that size.
		return ImageUrlRuleUtil.getThmbnailSampleUrl(getId(), getResourceType(), getSampleImageType(), sampleImageList.get(i));
	}

	public String getSampleImage(int i) {
		return ImageUrlRuleUtil.getSampleUrl(getId(), getResourceType(), sampleImageList.get(i));
	}

	public List<String> getRepresentativeNames() {
		return representativeNames;
	}

	public void setSampleImageType(SampleImageType sampleImageType) {
		this.sampleImageType = sampleImageType;
	}

	public abstract void populate();

	public boolean isDownloadableExpired() {
		// The AUTO download type never expires; any other type, including null, is checked against
		// its downloadable date.
		if (DownloadType.AUTO.equals(getDownloadType())) {
			return false;
		} else {
			return SectionDateHelper.isDownloadableExpired(getDownloadableDate());
		}
	}

	public boolean isPromotion() {
		return promotionModel != null;
	}

	public int getLastProgress() {
		return lastProgress;
	}

	/**
	 * Stores the progress that getLastProgress() returns and that is carried through parceling.
	 */
	public void setLastPorgress(int lastProgress) {
		this.lastProgress = lastProgress;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public enum SampleImageType implements Parcelable {
		TYPE1("type1"), TYPE2("type2");

		public final String value;

		private SampleImageType(String value) {
			this.value = value;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Only the ordinal is written, so createFromParcel rebuilds the constant by index;
			// swapping TYPE1 and TYPE2 would change what already written Parcels decode to.
			dest.writeInt(ordinal());
		}

		public static final Parcelable.Creator<Parcelable> CREATOR = new Parcelable.Creator<Parcelable>() {
			public SampleImageType createFromParcel(Parcel in) {
				return SampleImageType.values()[in.readInt()];
			}

			public SampleImageType[] newArray(int size) {
				return new SampleImageType[size];
			}
		};
	}

	public static final long INVALID_SIZE = -1L;

	public static final int MAX_REPRESENTATIVE = 5;

	private static final long serialVersionUID = -763748487557463142L;

}

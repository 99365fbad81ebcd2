/*
 * Holds what the section detail screen needs: the resource type, the section ids to page through,
 * the shop list they came from, and the edit mode. It also carries these across a Parcel.
 * ShopListParam.makeParam fills it from a shop list, and the single-section constructor opens one
 * section with no list behind it. The Parcel constructor and writeToParcel must keep the same
 * field order.
 */
package jp.quatenex.linecamera.android.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.ResourceType;

/**
 * Opens the shop's section detail pages: the sections to page through, their resource type, the
 * list they were opened from, and whether a chosen item goes back to the shop.
 */
public class SectionDetailParam extends BaseModel implements Parcelable {

	public static final Parcelable.Creator<SectionDetailParam> CREATOR = new Parcelable.Creator<SectionDetailParam>() {
		public SectionDetailParam createFromParcel(Parcel source) {
			return new SectionDetailParam(source);
		}

		public SectionDetailParam[] newArray(int size) {
			return new SectionDetailParam[size];
		}
	};

	/**
	 * This says whether the ids refer to stamp or frame sections.
	 */
	private ResourceType resourceType;
	private long[] sectionIdList;
	/**
	 * The list the detail screen opened from. It is null when only a single section was opened.
	 */
	private ShopListParam stampCategoryModel;
	/**
	 * By default, a picked item is forwarded back to the shop. Callers turn this off with the
	 * setter.
	 */
	private boolean ableToForwardResultToShop = true;
	public EditMode editMode = EditMode.EDIT;

	/**
	 * Wraps the one id in a one-element array, so that paging always works on an array.
	 */
	public SectionDetailParam(ResourceType resourceType, long sectionId) {
		this(resourceType, new long[] { sectionId }, null);
	}

	/**
	 * @param sectionIdList the sections the detail pages page through
	 * @param categoryModel the shop list the sections were opened from
	 */
	public SectionDetailParam(ResourceType resourceType, long[] sectionIdList, ShopListParam categoryModel) {
		this.resourceType = resourceType;
		this.sectionIdList = sectionIdList;
		this.stampCategoryModel = categoryModel;
	}

	/**
	 * Follows the write order in writeToParcel, field by field.
	 */
	private SectionDetailParam(Parcel source) {
		resourceType = (ResourceType) source.readSerializable();
		sectionIdList = source.createLongArray();
		// writeParcelable records the concrete class, so a FrameShopListParam or a
		// StampShopListParam comes back as itself. A null list comes back as null.
		stampCategoryModel = source.readParcelable(ShopListParam.class.getClassLoader());
		// The boolean travels as an int, where 1 means true and any other value means false.
		ableToForwardResultToShop = source.readInt() != 0;
		editMode = (EditMode) source.readSerializable();
	}

	public ResourceType getResourceType() {
		return resourceType;
	}

	public long[] getSectionIdList() {
		return sectionIdList;
	}

	public ShopListParam getStampCategoryModel() {
		return stampCategoryModel;
	}

	public boolean ableToForwardResultToShop() {
		return ableToForwardResultToShop;
	}

	public void setAbleToForwardResultToShop(boolean ableToForwardResultToShop) {
		this.ableToForwardResultToShop = ableToForwardResultToShop;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(resourceType);
		dest.writeLongArray(sectionIdList);
		dest.writeParcelable(stampCategoryModel, flags);
		dest.writeInt(ableToForwardResultToShop ? 1 : 0);
		dest.writeSerializable(editMode);
	}
}

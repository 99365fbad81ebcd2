/*
 * Holds a stamp section's detail with its stamps, writes them to a parcel after the parent's
 * fields, and builds the section's representative image URL on the CDN. populate copies the
 * section's id and download type onto every stamp. It has to run before the stamps build their
 * section-based URLs.
 */
package jp.quatenex.linecamera.android.resource.model.stamp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;

/**
 * A stamp section's detail page with all its stamps.
 */
public class StampSectionDetail extends AbstractSectionDetail {
	public List<Stamp> stamps = new ArrayList<Stamp>();

	public StampSectionDetail() {
	}

	public StampSectionDetail(Parcel in) {
		super(in);
		// Reads in the same order that writeToParcel writes: the parent's fields first, then the
		// stamp list.
		stamps = (List<Stamp>) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Copied into an ArrayList so the serialized object is a serializable list, whatever List
		// the field holds.
		dest.writeSerializable(new ArrayList<Stamp>(stamps));
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.STAMP;
	}

	@Override
	public String getRepresnetativeUrl() {
		String name = getRepresentativeName();
		// A null name gives "" instead of a URL. Otherwise, section 5 with name "a" gives a URL
		// ending in "/5/a.png".
		return name == null ? "" : new StringBuilder(ServerTypeHelper.getCDNServer()).append(ResourceType.STAMP.urlPath)
				.append("/").append(sectionId).append("/").append(name).append(".png").toString();
	}

	@Override
	public String getRepresentativeName() {
		return representativeNames.isEmpty() ? null : representativeNames.get(0);
	}

	/**
	 * Gives every stamp the section's id and download type.
	 */
	@Override
	public void populate() {
		for (Stamp stamp : stamps) {
			stamp.sectionId = sectionId;
			stamp.downloadType = downloadType;
		}
	}

	public static final Parcelable.Creator<StampSectionDetail> CREATOR = new Parcelable.Creator<StampSectionDetail>() {
		public StampSectionDetail createFromParcel(Parcel in) {
			return new StampSectionDetail(in);
		}

		public StampSectionDetail[] newArray(int size) {
			return new StampSectionDetail[size];
		}
	};

	private static final long serialVersionUID = 1L;
}

/*
 * A frame section's detail: it adds the frame list to what AbstractSectionDetail holds and parcels
 * the list after the superclass's fields. populate copies the section's id and download type into
 * each frame. Frame URLs are built from sectionId, so this makes them point into this section's
 * folder.
 */
package jp.quatenex.linecamera.android.resource.model.frame;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;

/**
 * A frame section's detail page with all its frames.
 */
public class FrameSectionDetail extends AbstractSectionDetail {
	public List<Frame> frames = new ArrayList<Frame>();

	public FrameSectionDetail() {
	}

	public FrameSectionDetail(Parcel in) {
		super(in);
		// Must mirror writeToParcel: superclass fields first, then the list as one serializable
		// object. The unchecked cast relies on that order.
		frames = (List<Frame>) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Copied into an ArrayList so that a serializable list is written whatever List type
		// frames holds.
		dest.writeSerializable(new ArrayList<Frame>(frames));
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.FRAME;
	}

	@Override
	public String getRepresnetativeUrl() {
		String name = getRepresentativeName();
		// No representative name gives an empty string, not null. Otherwise the result is
		// {CDN}{FRAME.urlPath}/sectionId/name.png.
		return name == null ? "" : new StringBuilder(ServerTypeHelper.getCDNServer()).append(ResourceType.FRAME.urlPath)
				.append("/").append(sectionId).append("/").append(name).append(".png").toString();
	}

	@Override
	public String getRepresentativeName() {
		// Only the first representative name is used, and an empty list gives null.
		return representativeNames.isEmpty() ? null : representativeNames.get(0);
	}

	/**
	 * Gives every frame the section's id and download type.
	 */
	@Override
	public void populate() {
		// Overwrites the values each frame got from its JSON, so all frames share this section's
		// id and download type.
		for (Frame frame : frames) {
			frame.sectionId = sectionId;
			frame.downloadType = downloadType;
		}
	}

	public static final Parcelable.Creator<FrameSectionDetail> CREATOR = new Parcelable.Creator<FrameSectionDetail>() {
		public FrameSectionDetail createFromParcel(Parcel in) {
			return new FrameSectionDetail(in);
		}

		public FrameSectionDetail[] newArray(int size) {
			return new FrameSectionDetail[size];
		}
	};

	private static final long serialVersionUID = 1L;
}

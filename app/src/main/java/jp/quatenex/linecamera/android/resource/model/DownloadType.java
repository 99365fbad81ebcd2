/*
 * Two download modes, each tied to a resource location type: AUTO to REMOTE and MANUAL to LOCAL.
 * Each constant is parceled by its ordinal, so the order of the constants fixes how a Parcel
 * decodes.
 */
package jp.quatenex.linecamera.android.resource.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.linecamera.android.common.model.ResourceType;

public enum DownloadType implements Parcelable {
	AUTO(ResourceType.LocationType.REMOTE), MANUAL(ResourceType.LocationType.LOCAL);

	public final ResourceType.LocationType locationType;

	private DownloadType(ResourceType.LocationType locationType) {
		this.locationType = locationType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Parcelable.Creator<DownloadType> CREATOR = new Parcelable.Creator<DownloadType>() {
		public DownloadType createFromParcel(Parcel in) {
			// Any int other than 0 or 1 throws ArrayIndexOutOfBoundsException.
			return DownloadType.values()[in.readInt()];
		}

		public DownloadType[] newArray(int size) {
			return new DownloadType[size];
		}
	};
}

/*
 * Carries the name, description, app identifier and download identifier of an advertised app. It
 * can be built from a PromotionModel and moves through a Parcel as four strings or through Java
 * serialization.
 */
package jp.quatenex.linecamera.android.resource.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AppAdvertiseMeta implements Parcelable, Serializable {
	public String appName;
	public String appDescription;
	public String appId;

	public String appDownloadId;

	public AppAdvertiseMeta() {
	}

	/**
	 * Copies appScheme into appId and appDownloadLink into appDownloadId and leaves appName null;
	 * a null promotionModel throws NullPointerException.
	 */
	public AppAdvertiseMeta(PromotionModel promotionModel) {
		appId = promotionModel.appScheme;
		appDownloadId = promotionModel.appDownloadLink;
		appDescription = promotionModel.appDescription;
	}

	public AppAdvertiseMeta(Parcel in) {
		// Reads the four strings in the same order writeToParcel writes them.
		this.appName = in.readString();
		this.appDescription = in.readString();
		this.appId = in.readString();
		this.appDownloadId = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appName);
		dest.writeString(appDescription);
		dest.writeString(appId);
		dest.writeString(appDownloadId);
	}

	private static final long serialVersionUID = -4926267392116515946L;

	public static final Parcelable.Creator<Parcelable> CREATOR = new Parcelable.Creator<Parcelable>() {
		public AppAdvertiseMeta createFromParcel(Parcel in) {
			return new AppAdvertiseMeta(in);
		}

		public AppAdvertiseMeta[] newArray(int size) {
			return new AppAdvertiseMeta[size];
		}
	};
}

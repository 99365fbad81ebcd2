package jp.quatenex.linecamera.android.share.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One shared item under two addresses: uri (its media store content Uri) and pathUri (a file Uri
 * of the same item). ShareUtils picks one of them per target app.
 */
public class UriHolder implements Parcelable {

	public final Uri uri;
	public final Uri pathUri;

	/**
	 * For items known by a single Uri: both fields hold it.
	 */
	public UriHolder(Uri uri) {
		this(uri, uri);
	}

	public UriHolder(Uri uri, Uri pathUri) {
		this.uri = uri;
		this.pathUri = pathUri;
	}

	protected UriHolder(Parcel in) {
		uri = in.readParcelable(Uri.class.getClassLoader());
		pathUri = in.readParcelable(Uri.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uri, flags);
		dest.writeParcelable(pathUri, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<UriHolder> CREATOR = new Creator<UriHolder>() {
		@Override
		public UriHolder createFromParcel(Parcel in) {
			return new UriHolder(in);
		}

		@Override
		public UriHolder[] newArray(int size) {
			return new UriHolder[size];
		}
	};
}

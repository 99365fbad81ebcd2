package jp.quatenex.linecamera.android.common.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo the camera has saved: its media uri, file path and orientation, and while in memory
 * the bitmap it was saved from. The bitmap is not parcelled; a receiver of a parcel reads the
 * file.
 */
public class SavedImageInfo implements Parcelable {

	public final Uri uri;
	public final String path;
	public final int orientation;
	public final transient Bitmap bitmap;

	public SavedImageInfo(Uri uri, String path, int orientation, Bitmap bitmap) {
		this.uri = uri;
		this.path = path;
		this.orientation = orientation;
		this.bitmap = bitmap;
	}

	private SavedImageInfo(Parcel in) {
		this(in.<Uri> readParcelable(Uri.class.getClassLoader()), in.readString(), in.readInt(), null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(uri, flags);
		dest.writeString(path);
		dest.writeInt(orientation);
	}

	public static final Creator<SavedImageInfo> CREATOR = new Creator<SavedImageInfo>() {
		@Override
		public SavedImageInfo createFromParcel(Parcel source) {
			return new SavedImageInfo(source);
		}

		@Override
		public SavedImageInfo[] newArray(int size) {
			return new SavedImageInfo[size];
		}
	};
}

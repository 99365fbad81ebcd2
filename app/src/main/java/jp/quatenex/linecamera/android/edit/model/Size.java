package jp.quatenex.linecamera.android.edit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A width and height in pixels (the edit screen's name for the filter engine's Size). It goes
 * into saved state both as a Parcelable and as a Serializable.
 */
public class Size extends com.linecorp.b612.android.filter.oasis.utils.Size implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	public Size() {
	}

	public Size(int width, int height) {
		super(width, height);
	}

	public Size(com.linecorp.b612.android.filter.oasis.utils.Size other) {
		super(other.width, other.height);
	}

	/** The view's current size. */
	public Size(View view) {
		super(view.getWidth(), view.getHeight());
	}

	public void set(com.linecorp.b612.android.filter.oasis.utils.Size other) {
		set(other.width, other.height);
	}

	/** The shorter side. */
	public int min() {
		return Math.min(width, height);
	}

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	public float getAspectRatio() {
		return height == 0 ? 0 : (float) width / height;
	}

	// The fields live in the engine's Size, which is not Serializable, so they are written here.
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(width);
		out.writeInt(height);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		width = in.readInt();
		height = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
		public Size createFromParcel(Parcel source) {
			return new Size(source.readInt(), source.readInt());
		}

		public Size[] newArray(int size) {
			return new Size[size];
		}
	};
}

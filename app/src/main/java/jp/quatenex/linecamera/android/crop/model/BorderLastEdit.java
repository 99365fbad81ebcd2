package jp.quatenex.linecamera.android.crop.model;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.common.android.utils.model.BaseModel;

/**
 * The border choice made last time (style position, width slider progress and list scroll), so
 * the border screen reopens where it was left.
 */
public class BorderLastEdit extends BaseModel implements Parcelable {

	/** Slider progress of a border never chosen; the same default as the border screen's. */
	public static final int DEFAULT_BORDER_WIDTH_PROGRESS = 9;

	public int borderStylePosition;
	public int borderWidthProgress = DEFAULT_BORDER_WIDTH_PROGRESS;
	public int scrollXPosition;

	public BorderLastEdit() {
	}

	public BorderLastEdit(int borderStylePosition, int borderWidthProgress, int scrollXPosition) {
		this.borderStylePosition = borderStylePosition;
		this.borderWidthProgress = borderWidthProgress;
		this.scrollXPosition = scrollXPosition;
	}

	private BorderLastEdit(Parcel in) {
		borderStylePosition = in.readInt();
		borderWidthProgress = in.readInt();
		scrollXPosition = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(borderStylePosition);
		dest.writeInt(borderWidthProgress);
		dest.writeInt(scrollXPosition);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<BorderLastEdit> CREATOR = new Parcelable.Creator<BorderLastEdit>() {
		public BorderLastEdit createFromParcel(Parcel source) {
			return new BorderLastEdit(source);
		}

		public BorderLastEdit[] newArray(int size) {
			return new BorderLastEdit[size];
		}
	};
}

package jp.quatenex.linecamera.android.edit.beauty;

import android.os.Parcel;
import android.os.Parcelable;

import com.nhn.android.common.image.filter.TouchParams;

import java.util.List;

/**
 * Undo history of a touch tool: each step is one gesture's stamps, and the current list is every
 * stamp up to the current step.
 */
public class TouchParamsList extends HistoryList<TouchParams> implements Parcelable {
	public TouchParamsList(int moveCapacity) {
		super(moveCapacity);
	}

	/** Adds one gesture as a step; null adds the empty first step. */
	public void add(List<TouchParams> touchParamsList) {
		addStep(touchParamsList);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeTypedList(items);
	}

	public static final Parcelable.Creator<TouchParamsList> CREATOR = new Parcelable.Creator<TouchParamsList>() {
		public TouchParamsList createFromParcel(Parcel in) {
			return new TouchParamsList(in);
		}

		public TouchParamsList[] newArray(int size) {
			return new TouchParamsList[size];
		}
	};

	private TouchParamsList(Parcel in) {
		super(in);
		in.readTypedList(items, TouchParams.CREATOR);
	}
}

/*
 * Records one step of the beauty editor's history: a base image file number, an operation, a
 * second operation kept for combining, and an optional face slimming flag array. Snapshots travel
 * through Parcel. The read order in the Parcel constructor (int, operation, combine operation,
 * boolean array) must match writeToParcel. SnapshotList is a HistoryList of snapshots that parcels
 * its parent's state first and then its item list.
 */
package jp.quatenex.linecamera.android.edit.beauty;

import android.os.Parcel;
import android.os.Parcelable;

import com.nhn.android.common.image.filter.CosmeticFilter.Operation;

import java.io.File;

import jp.quatenex.common.android.image.PlatformUtils;

public class Snapshot implements Parcelable {
	private static final String FILE_PREFIX = "beauty_base_file_";
	final int baseFileNum;
	final Operation operation;
	final Operation operationForCombine;
	boolean[] faceSlimmingDetail;

	public Snapshot(int baseFileNum, Operation operation, Operation operationForCombine) {
		this.baseFileNum = baseFileNum;
		this.operation = operation;
		this.operationForCombine = operationForCombine;
	}

	public Snapshot setFaceSlimmingDetail(boolean[] detail) {
		// shallow copy.
		faceSlimmingDetail = detail;
		return this;
	}
	
	/**
	 * Builds the path for a base file number under the app's external files directory; number 3
	 * gives <dir>/beauty_base_file_3.
	 */
	public static String getBaseFileName(int baseFileNum) {
		File dir = PlatformUtils.getExternalFilesDir();
		return dir.getAbsolutePath() + "/" + FILE_PREFIX + baseFileNum;
	}

	@Override
	public String toString() {
		return "Snapshot base:" + baseFileNum + ", op=" + operation + ", opc=" + operationForCombine; 
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(baseFileNum);
		out.writeParcelable(operation, flags);
		out.writeParcelable(operationForCombine, flags);
		// writeBooleanArray accepts null and createBooleanArray returns null for it, so an unset
		// detail array survives the round trip as null.
		out.writeBooleanArray(faceSlimmingDetail);
	}

	public static final Parcelable.Creator<Snapshot> CREATOR = new Parcelable.Creator<Snapshot>() {
		public Snapshot createFromParcel(Parcel in) {
			return new Snapshot(in);
		}

		public Snapshot[] newArray(int size) {
			return new Snapshot[size];
		}
	};

	private Snapshot(Parcel in) {
		baseFileNum = in.readInt();
		// Operation's class loader lets readParcelable find the Operation creator.
		operation = in.readParcelable(Operation.class.getClassLoader());
		operationForCombine = in.readParcelable(Operation.class.getClassLoader());
		faceSlimmingDetail = in.createBooleanArray();
	}
	
	public static class SnapshotList extends HistoryList<Snapshot> implements Parcelable {
		public SnapshotList(int moveCapacity) {
			super(moveCapacity);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// HistoryList's own fields are written first, and the Parcel constructor reads them
			// through super(in) before the list, keeping the same order.
			super.writeToParcel(out, flags);
			out.writeTypedList(items);
		}

		public static final Parcelable.Creator<SnapshotList> CREATOR = new Parcelable.Creator<SnapshotList>() {
			public SnapshotList createFromParcel(Parcel in) {
				return new SnapshotList(in);
			}

			public SnapshotList[] newArray(int size) {
				return new SnapshotList[size];
			}
		};

		private SnapshotList(Parcel in) {
			super(in);
			// Fills items through Snapshot.CREATOR, the counterpart of writeTypedList above.
			in.readTypedList(items, Snapshot.CREATOR);
		}
		
		@Override
		public String toString() {
			return "SnapshotList cur=" + getCurrentPosition() + " " + items;
		}
	}
}

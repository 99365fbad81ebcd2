package jp.quatenex.linecamera.android.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How the camera screen was reached. It decides what follows a shot, whether the gallery and
 * home can be reached from it, and which camera faces the user first.
 */
public enum CameraLaunchType implements Parcelable {
	/** Not set. */
	NULL(false, EditMode.EDIT),
	/** The camera is the first screen (home is off). */
	ROOT(false, EditMode.EDIT),
	HOME(false, EditMode.EDIT),
	HOME_GESTURE(false, EditMode.EDIT),
	HOME_VIDEO(false, EditMode.EDIT),
	/** Started on its own from another screen or app; the shot goes back to it. */
	POPUP(true, EditMode.EDIT),
	/** Shooting a photo for a collage slot; the shot goes back to the collage. */
	COLLAGE(true, EditMode.COLLAGE),
	BEAUTY(false, EditMode.BEAUTY);

	static final int BACK_CAMERA_ID = 0;
	static final int FRONT_CAMERA_ID = 1;

	public final boolean needToTransferCameraShotResult;
	private final EditMode editMode;

	CameraLaunchType(boolean needToTransferCameraShotResult, EditMode editMode) {
		this.needToTransferCameraShotResult = needToTransferCameraShotResult;
		this.editMode = editMode;
	}

	public EditMode getEditMode() {
		return editMode;
	}

	public boolean isRootCamera() {
		return this == ROOT;
	}

	public boolean isHomeCamera() {
		return this == HOME || this == HOME_GESTURE || this == HOME_VIDEO;
	}

	public boolean isCollageMode() {
		return this == COLLAGE;
	}

	public boolean isBeautyMode() {
		return this == BEAUTY;
	}

	/**
	 * A camera whose shot goes back to its caller has no way into the gallery.
	 */
	public boolean isGalleryDisabled() {
		return needToTransferCameraShotResult;
	}

	public boolean ableToChangeHome() {
		return !needToTransferCameraShotResult;
	}

	/**
	 * Beauty shots start with the front camera, every other launch with the back one.
	 */
	public int getDefaultCameraId() {
		return isBeautyMode() ? FRONT_CAMERA_ID : BACK_CAMERA_ID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Creator<CameraLaunchType> CREATOR = new Creator<CameraLaunchType>() {
		@Override
		public CameraLaunchType createFromParcel(Parcel source) {
			return values()[source.readInt()];
		}

		@Override
		public CameraLaunchType[] newArray(int size) {
			return new CameraLaunchType[size];
		}
	};
}

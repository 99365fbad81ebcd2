package jp.quatenex.linecamera.android.activity.param;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.ArrayList;

import jp.quatenex.linecamera.android.common.attribute.ExternalRequestAware;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;

/**
 * Launch options of the edit screen, passed as the Parcelable extra "edit": the photo, where it
 * came from, the mode, the first tab, and what the screen may do when done (save, share, go home).
 * Another app's edit request (Intent.ACTION_EDIT with the photo as data) is read by the Builder:
 * the screen neither shares nor goes home, and answers the caller when done (with the saved photo
 * at its EXTRA_OUTPUT when it gave one).
 */
public class EditParam implements Parcelable, ExternalRequestAware {

	public static final String PARAM_EDIT = "edit";

	public CameraParam cameraParam;
	public EditMode editMode = EditMode.EDIT;
	public PhotoInputType photoInputType = PhotoInputType.LC_GALLERY;
	public Uri inputImageUri;
	public EditType startEditType = EditType.NONE;
	/** The photos of a collage started from the gallery. */
	public ArrayList<Uri> collageUriList;
	public boolean ableToSaveImage = true;
	public boolean ableToGoToShare = true;
	public boolean ableToGoToHome = true;
	public boolean isCollageTestMode = false;
	public long collageGeneratedTime;

	public EditParam() {
		this(new CameraParam());
	}

	public EditParam(CameraParam cameraParam) {
		this.cameraParam = cameraParam == null ? new CameraParam() : cameraParam;
		this.editMode = this.cameraParam.getEditMode();
	}

	public EditParam(Intent intent) {
		this(new Builder(null, intent));
	}

	public EditParam(Builder builder) {
		this(builder.cameraParam);
		this.inputImageUri = builder.inputImageUri;
		this.photoInputType = builder.photoInputType;
		boolean external = builder.externalEdit;
		this.ableToGoToShare = !external;
		this.ableToGoToHome = !external;
	}

	public EditMode getEditMode() {
		return editMode;
	}

	public Uri getInputImageUri() {
		return inputImageUri;
	}

	@Override
	public boolean isExternalRequest() {
		return cameraParam.isExternalRequest();
	}

	public boolean isCaptureRequestedFromExternalApp() {
		return cameraParam.isCaptureRequestedFromExternalApp();
	}

	public Uri getCaptureUriFromExternalApp() {
		return cameraParam.getCaptureUriFromExternalApp();
	}

	/**
	 * Reads a start intent. An edit request from another app takes its data as the photo and
	 * marks the result as owed to the caller; any other intent keeps the camera options it
	 * carries.
	 */
	public static final class Builder {
		private CameraParam cameraParam;
		private Uri inputImageUri;
		private PhotoInputType photoInputType = PhotoInputType.LC_GALLERY;
		private boolean externalEdit;

		public Builder(Activity activity, Intent intent) {
			if (intent != null && Intent.ACTION_EDIT.equals(intent.getAction())) {
				externalEdit = true;
				inputImageUri = intent.getData();
				photoInputType = PhotoInputType.EXTERNAL;
				// As for the crop screen: an EXTRA_OUTPUT makes it a capture request, answered
				// with the saved photo at that URI.
				Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				cameraParam = new CameraParam.Builder()
						.cameraLaunchType(CameraLaunchType.POPUP)
						.isExternalRequest(true)
						.captureRequestedFromExternalApp(output != null)
						.captureUriFromExternalApp(output)
						.build();
			} else if (intent != null && intent.getParcelableExtra(PARAM_EDIT) != null) {
				// The screen's own start param: its photo and source are kept.
				EditParam given = intent.getParcelableExtra(PARAM_EDIT);
				cameraParam = given.cameraParam;
				inputImageUri = given.inputImageUri;
				photoInputType = given.photoInputType;
			} else if (intent != null) {
				cameraParam = CameraParam.build(intent);
			} else {
				cameraParam = new CameraParam();
			}
		}

		public Builder setInputImageUri(Uri inputImageUri) {
			this.inputImageUri = inputImageUri;
			return this;
		}

		public Builder setPhotoInputType(PhotoInputType photoInputType) {
			this.photoInputType = photoInputType;
			return this;
		}

		public EditParam build() {
			return new EditParam(this);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(cameraParam, flags);
		dest.writeInt(editMode.ordinal());
		dest.writeInt(photoInputType.ordinal());
		dest.writeParcelable(inputImageUri, flags);
		dest.writeInt(startEditType.ordinal());
		dest.writeTypedList(collageUriList);
		dest.writeInt(collageUriList == null ? 0 : 1);
		dest.writeInt(ableToSaveImage ? 1 : 0);
		dest.writeInt(ableToGoToShare ? 1 : 0);
		dest.writeInt(ableToGoToHome ? 1 : 0);
		dest.writeInt(isCollageTestMode ? 1 : 0);
		dest.writeLong(collageGeneratedTime);
	}

	private EditParam(Parcel in) {
		cameraParam = in.readParcelable(CameraParam.class.getClassLoader());
		editMode = EditMode.values()[in.readInt()];
		photoInputType = PhotoInputType.values()[in.readInt()];
		inputImageUri = in.readParcelable(Uri.class.getClassLoader());
		startEditType = EditType.values()[in.readInt()];
		ArrayList<Uri> list = in.createTypedArrayList(Uri.CREATOR);
		collageUriList = in.readInt() == 1 ? list : null;
		ableToSaveImage = in.readInt() == 1;
		ableToGoToShare = in.readInt() == 1;
		ableToGoToHome = in.readInt() == 1;
		isCollageTestMode = in.readInt() == 1;
		collageGeneratedTime = in.readLong();
	}

	public static final Parcelable.Creator<EditParam> CREATOR = new Parcelable.Creator<EditParam>() {
		public EditParam createFromParcel(Parcel source) {
			return new EditParam(source);
		}

		public EditParam[] newArray(int size) {
			return new EditParam[size];
		}
	};
}

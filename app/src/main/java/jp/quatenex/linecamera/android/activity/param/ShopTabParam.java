package jp.quatenex.linecamera.android.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.model.ShopTabGroupStrategy;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;

/**
 * Opens the shop tabs: which shop to show first, the tabs and section to open at, who opened it,
 * the screen a picked item goes back to, and whether the pick is also pushed to the result holder
 * (for shops started by a link rather than for a result).
 */
public class ShopTabParam implements Parcelable {

	public static final Parcelable.Creator<ShopTabParam> CREATOR = new Parcelable.Creator<ShopTabParam>() {
		public ShopTabParam createFromParcel(Parcel source) {
			return new ShopTabParam(source);
		}

		public ShopTabParam[] newArray(int size) {
			return new ShopTabParam[size];
		}
	};

	public ShopType shopType;
	public TabScrollPosition position;
	public ShopTabGroupStrategy tabGroupStrategy;
	public EditMode editMode;
	public boolean ableToSelectFrameInLiveMode = true;
	private boolean pushResult;
	private boolean savedPreviewPhoto;

	public ShopTabParam(ShopType shopType, TabScrollPosition position, EditMode editMode) {
		this(shopType, position, ShopTabGroupStrategy.DEFAULT, editMode);
	}

	public ShopTabParam(ShopType shopType, TabScrollPosition position, ShopTabGroupStrategy tabGroupStrategy, EditMode editMode) {
		this(shopType, position, tabGroupStrategy, editMode, false);
	}

	public ShopTabParam(ShopType shopType, TabScrollPosition position, ShopTabGroupStrategy tabGroupStrategy,
			EditMode editMode, boolean pushResult) {
		this.shopType = shopType;
		this.position = position;
		this.tabGroupStrategy = tabGroupStrategy;
		this.editMode = editMode;
		this.pushResult = pushResult;
	}

	private ShopTabParam(Parcel source) {
		shopType = (ShopType) source.readSerializable();
		position = source.readParcelable(TabScrollPosition.class.getClassLoader());
		tabGroupStrategy = (ShopTabGroupStrategy) source.readSerializable();
		editMode = (EditMode) source.readSerializable();
		ableToSelectFrameInLiveMode = source.readInt() != 0;
		pushResult = source.readInt() != 0;
		savedPreviewPhoto = source.readInt() != 0;
	}

	/** Only the stamp shop, without the switch to the frame shop: stamps picked outside the edit screen. */
	public boolean isStampSingleMode() {
		return shopType == ShopType.STAMP && editMode != EditMode.EDIT;
	}

	public boolean needToPushResult() {
		return pushResult;
	}

	public boolean hasSavedPreviewPhotoFile() {
		return savedPreviewPhoto;
	}

	public void setSavedPreviewPhoto(boolean savedPreviewPhoto) {
		this.savedPreviewPhoto = savedPreviewPhoto;
	}

	/** The frame preview takes the camera's picture ratio. */
	public AspectRatioType getAspectRatioType() {
		return CameraPreferenceAsyncImpl.instance().getPictureAspectRatioType();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(shopType);
		dest.writeParcelable(position, flags);
		dest.writeSerializable(tabGroupStrategy);
		dest.writeSerializable(editMode);
		dest.writeInt(ableToSelectFrameInLiveMode ? 1 : 0);
		dest.writeInt(pushResult ? 1 : 0);
		dest.writeInt(savedPreviewPhoto ? 1 : 0);
	}
}

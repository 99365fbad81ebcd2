/*
 * Declares the photo-saving settings: where files go, whether GPS data is kept for taken and for
 * edited photos, and the resolution for each kind of photo. PhotoType names the two kinds and
 * carries two preference key strings for each.
 */
package jp.quatenex.linecamera.android.common.preference;

import jp.quatenex.linecamera.android.common.strategy.ResolutionType;

public interface SavePreference {

	SaveLocationType getSaveLocationType();
	void setSaveLocationType(SaveLocationType saveLocationType);

	boolean isTakenPhotoGPSInfoSaving();
	void setTakePhotoGPSInfoSaving(boolean value);

	boolean isEditedPhotoGPSInfoSaving();
	void setEditedPhotoGPSInfoSaving(boolean value);

	ResolutionType getPhotoResolution(PhotoType photoType);

	void setPhotoResolution(PhotoType photoType, ResolutionType type);

	public static enum PhotoType {
		ORIGINAL ("prefOriginalPhotoSave", "newPrefOriginalPhotoResolution"),
		DECORATED("prefDecoratedPhotoSave", "prefDecoratedPhotoResolution")
		;

		public final String saveFlagPreference;
		public final String resolutionPreference;

		private boolean original;

		private PhotoType(String saveFlagPreference, String resolutionPreference) {
			this.saveFlagPreference  = saveFlagPreference;
			this.resolutionPreference = resolutionPreference;
		}

		public boolean isOriginal() {
			return ORIGINAL == this;
		}
	}


	/**
	 * 저장경로 정의 enum 입니다.
	 */
	public enum SaveLocationType {
		/**
		 * SavePreferenceImpl stores these by ordinal, so reordering the constants changes what
		 * stored values mean.
		 */
		Internal, External;
	}
}

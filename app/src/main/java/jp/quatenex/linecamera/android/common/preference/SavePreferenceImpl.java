/*
 * Keeps the save settings in a HandyPreference file named "SavePreference", opened in
 * multi-process mode. Location is stored as an enum ordinal, GPS choices as booleans defaulting to
 * false, and resolutions as strings under one key per photo type.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import jp.quatenex.linecamera.android.common.strategy.ResolutionType;
import jp.quatenex.linecamera.android.common.util.ExternalStorageChecker;

public class SavePreferenceImpl implements SavePreference {
	public static final String PREFERENCE_FILE_NAME = "SavePreference";

	private final HandyPreference preference;

	private static final String PREF_SAVE_LOCATION = "prefSaveLocation";

	private static final String PREF_KEY_SAVE_TAKEN_PHOTO_GPS_INFO = "saveTakenPhotoGPSInfo";
	private static final String PREF_KEY_SAVE_EDITED_PHOTO_GPS_INFO = "saveTakenEditedGPSInfo";
	private static final String PREF_KEY_RESOLUTION_TYPE = "savedResolutionType";

	SavePreferenceImpl(Context context) {
		preference = new HandyPreference(context, PREFERENCE_FILE_NAME, Context.MODE_MULTI_PROCESS);
	}

	@Override
	public SaveLocationType getSaveLocationType() {
		// The stored int indexes values() directly and defaults to Internal's ordinal 0 when
		// unset. A stored value outside the enum range would throw ArrayIndexOutOfBoundsException.
		SaveLocationType saveLocationType = SaveLocationType.values()[preference.getInt(PREF_SAVE_LOCATION, SaveLocationType.Internal.ordinal())];
		// A saved External choice is downgraded to Internal whenever ExternalStorageChecker
		// reports external storage blocked. The downgrade is written back, so later reads return
		// Internal even after the block lifts.
		if(saveLocationType.equals(SaveLocationType.External) && ExternalStorageChecker.isExternalStorageBlocked()){
			saveLocationType = SaveLocationType.Internal;
			setSaveLocationType(saveLocationType);
		}
		return saveLocationType;
	}

	@Override
	public void setSaveLocationType(SaveLocationType stType) {
		preference.putInt(PREF_SAVE_LOCATION, stType.ordinal());
	}

	@Override
	public boolean isTakenPhotoGPSInfoSaving() {
		return preference.getBoolean(PREF_KEY_SAVE_TAKEN_PHOTO_GPS_INFO, false);
	}

	@Override
	public void setTakePhotoGPSInfoSaving(boolean value) {
		preference.putBoolean(PREF_KEY_SAVE_TAKEN_PHOTO_GPS_INFO, value);
	}

	@Override
	public boolean isEditedPhotoGPSInfoSaving() {
		return preference.getBoolean(PREF_KEY_SAVE_EDITED_PHOTO_GPS_INFO, false);
	}

	@Override
	public void setEditedPhotoGPSInfoSaving(boolean value) {
		preference.putBoolean(PREF_KEY_SAVE_EDITED_PHOTO_GPS_INFO, value);
	}

	private String getKey(PhotoType photoType) {
		// PhotoType does not override toString, so the key ends with the constant name, e.g.
		// "savedResolutionType_ORIGINAL".
		return PREF_KEY_RESOLUTION_TYPE + "_" + photoType;
	}

	@Override
	public ResolutionType getPhotoResolution(PhotoType photoType) {
		String key = getKey(photoType);
		String savedResolution = preference.getString(key, null);
		// A missing key yields HIGH; otherwise the saved string goes to ResolutionType.get.
		return savedResolution == null ? ResolutionType.HIGH : ResolutionType.get(savedResolution);
	}

	@Override
	public void setPhotoResolution(PhotoType photoType, ResolutionType resolutionType) {
		String key = getKey(photoType);
		preference.putString(key, resolutionType.toString());
	}
}

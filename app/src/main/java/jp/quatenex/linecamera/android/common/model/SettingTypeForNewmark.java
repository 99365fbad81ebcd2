package jp.quatenex.linecamera.android.common.model;

import jp.quatenex.linecamera.android.common.attribute.VersionAwareType;

/**
 * Settings entries that get a new mark when they appear in a version newer than the old install.
 */
public enum SettingTypeForNewmark implements VersionAwareType {
	SHARE_ENABLE(1, 0);

	public final int id;
	private final int versionCode;

	SettingTypeForNewmark(int typeId, int versionCode) {
		this.id = typeId;
		this.versionCode = versionCode;
	}

	@Override
	public int getVersionCode() {
		return versionCode;
	}

	@Override
	public int getTypeId() {
		return id;
	}
}

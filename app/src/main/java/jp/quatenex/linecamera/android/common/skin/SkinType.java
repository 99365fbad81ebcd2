package jp.quatenex.linecamera.android.common.skin;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.VersionAwareType;

/**
 * The skins a user can choose in settings. Each one names the theme whose colour attributes
 * restyle the screens; value is what preferences store.
 */
public enum SkinType implements VersionAwareType {
	LINECAMERA(0, R.style.Skin_LineCamera, "linecamera", 0),
	WHITE(1, R.style.Skin_White, "white", 0),
	BLACK(2, R.style.Skin_Black, "black", 0),
	PINK(3, R.style.Skin_Pink, "pink", 0),
	BLUE(4, R.style.Skin_Blue, "blue", 0);

	/**
	 * Background and foreground of the LINE camera skin's icon home, which keeps its own colours
	 * instead of the theme's.
	 */
	public static final int LINECAMERA_BG = 0xFF2B2B2B;
	public static final int LINECAMERA_FG = 0xFFFFFFFF;

	public final int value;
	public final int themeId;
	public final String nClickDocId;
	private final int versionCode;

	SkinType(int value, int themeId, String nClickDocId, int versionCode) {
		this.value = value;
		this.themeId = themeId;
		this.nClickDocId = nClickDocId;
		this.versionCode = versionCode;
	}

	public boolean isLINECamera() {
		return this == LINECAMERA;
	}

	/**
	 * An unknown stored value falls back to the LINE camera skin.
	 */
	public static SkinType getThemeTypeFromValue(int value) {
		for (SkinType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return LINECAMERA;
	}

	@Override
	public int getVersionCode() {
		return versionCode;
	}

	@Override
	public int getTypeId() {
		return value;
	}
}

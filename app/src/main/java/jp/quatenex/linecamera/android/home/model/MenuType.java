package jp.quatenex.linecamera.android.home.model;

import jp.quatenex.linecamera.android.R;

/**
 * How the home menu is drawn: ICON for the app's own look, SKIN for a character skin.
 */
public enum MenuType {
    ICON(R.drawable.home_menu_bg_icon, R.drawable.home_setting_icon),
    SKIN(R.drawable.home_menu_bg_skin, R.drawable.home_setting_skin);

    private final int bgDrawableId;
    private final int settingDrawableId;

    MenuType(int bgDrawableId, int settingDrawableId) {
        this.bgDrawableId = bgDrawableId;
        this.settingDrawableId = settingDrawableId;
    }

    public int getBgDrawableId() {
        return bgDrawableId;
    }

    public int getSettingDrawableId() {
        return settingDrawableId;
    }
}

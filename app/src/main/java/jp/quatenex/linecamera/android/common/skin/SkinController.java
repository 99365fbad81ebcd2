/*
 * Single shared holder of the skin state. The saved skin type lives in BasicPreferenceAsyncImpl,
 * while a separate preview type can be chosen and later committed with apply. sync sets the saved
 * skin's theme on a context, keeps that context's Theme for SkinHelper's colour lookups and, on
 * Lollipop and later activities, tints the status and navigation bars. SkinHelper's lookups return
 * their defaults until sync has stored a theme, so sync must run first.
 */
package jp.quatenex.linecamera.android.common.skin;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Window;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.home.model.MenuType;

public enum SkinController {

	INSTANCE;

	/**
	 * Zero means no explicit theme id, and SkinHelper then resolves attributes against the stored
	 * theme instead of a specific style.
	 */
	public static final int INVALID_THEME_ID = 0;

	private Resources.Theme theme;

	private SkinType previewSkinType = SkinType.LINECAMERA;
	private int themeId = INVALID_THEME_ID;

	public int getThemeId() {
		return themeId;
	}

	public void setThemeId(int themeId) {
		this.themeId = themeId;
	}

	public void initPreviewSkinType() {
		// Seeds the preview from the saved skin, so isChanged stays false until setPreviewSkinType
		// picks another type.
		previewSkinType = getSkinType();
	}

	public SkinType getPreviewSkinType() {
		return previewSkinType;
	}

	public void setPreviewSkinType(SkinType type) {
		previewSkinType = type;
	}

	public void apply() {
		SkinController.INSTANCE.setSkin(previewSkinType);
	}

	public void setSkin(SkinType type) {
		BasicPreferenceAsyncImpl.instance().setSkinType(type);
	}

	public Resources.Theme getTheme() {
		return theme;
	}

	private static long unsigned32(int n) {
		// Widens to long without sign extension, so the alpha byte ranks highest. For example,
		// 0x00FFFFFF (transparent) compares smaller than 0xFF000000 (opaque black), though as
		// signed ints the order would flip.
		return n & 0xFFFFFFFFL;
	}

	public void sync(Context context) {
		context.setTheme(getSkinType().themeId);
		theme = context.getTheme();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (context instanceof Activity) {
				Window win = ((Activity)context).getWindow();
				// bar color is the smaller of the two colors compared as unsigned ARGB
				long color1 = unsigned32(SkinHelper.getColorFromAttr(R.attr.color_bg01_06));
				long color2 = unsigned32(SkinHelper.getColorFromAttr(R.attr.color_bg01_02));
				long color = color1;
				if (color1 > color2) {
					color = color2;
				}

				win.setNavigationBarColor((int)color);
				win.setStatusBarColor((int)color);
			}
		}
	}

	public SkinType getSkinType() {
		return BasicPreferenceAsyncImpl.instance().getSkinType();
	}

	public boolean isChanged() {
		return getPreviewSkinType() != getSkinType();
	}

	public MenuType getMenuType(boolean isPreview) {
		// Reads the preview or the saved skin; a type whose isLINECamera is true maps to ICON, and
		// any other type maps to SKIN.
		return isPreview ?
				SkinController.INSTANCE.getPreviewSkinType().isLINECamera() ?
						MenuType.ICON : MenuType.SKIN
				:
						SkinController.INSTANCE.getSkinType().isLINECamera() ?
								MenuType.ICON : MenuType.SKIN;
	}
}

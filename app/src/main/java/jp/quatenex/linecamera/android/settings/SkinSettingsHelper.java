/*
 * current records the menu being shown: activateSubMenu sets it, onBackPressed returns it to MAIN,
 * and the saved state carries it across recreation. Layouts for each type come from
 * SkinSettingsLayoutHolder. Only the skin sub-menu fades in; the others appear at once.
 */
package jp.quatenex.linecamera.android.settings;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import jp.quatenex.common.android.utils.helper.EndAnimationListener;

/**
 * Switches the bottom of the skin and home settings screen between its main menu and the skin and
 * background sub-menus. Back from a sub-menu returns to the main menu.
 */
public class SkinSettingsHelper {

    public enum ThemeSettingsType {
        MAIN, SKIN, BACKGROUND
    }

    static final String PARAM_SUB_MENU = "skinSettingsSubMenu";
    /**
     * Length in milliseconds of the skin sub-menu's fade-in.
     */
    static final long SHOW_DURATION = 200;

    private final SkinSettingsLayoutHolder layoutHolder;
    private ThemeSettingsType current = ThemeSettingsType.MAIN;
    /**
     * A plain EndAnimationListener until the setter replaces it.
     */
    private Animation.AnimationListener skinShowEndAnimationListener = new EndAnimationListener();

    public SkinSettingsHelper(SkinSettingsLayoutHolder layoutHolder) {
        this.layoutHolder = layoutHolder;
    }

    /** Told when the skin sub-menu has finished appearing. */
    public void setSkinShowEndAnimationListener(Animation.AnimationListener listener) {
        skinShowEndAnimationListener = listener;
    }

    public void activateSubMenu(ThemeSettingsType type) {
        // Set before the layout lookup, so current changes even when the type has no layout.
        current = type;
        for (ThemeSettingsType each : ThemeSettingsType.values()) {
            View layout = layoutHolder.getSubMenuLayout(each);
            // Null layouts are skipped, so the holder may have no view for some types.
            if (layout != null && each != type) {
                layout.setVisibility(View.GONE);
            }
        }
        View layout = layoutHolder.getSubMenuLayout(type);
        if (layout == null) {
            // With no layout for the chosen type, all other layouts are already hidden and nothing
            // is shown.
            return;
        }
        layout.setVisibility(View.VISIBLE);
        if (type == ThemeSettingsType.SKIN) {
            // Fades alpha from 0 to 1 over SHOW_DURATION, 200 ms.
            AlphaAnimation show = new AlphaAnimation(0f, 1f);
            show.setDuration(SHOW_DURATION);
            show.setAnimationListener(skinShowEndAnimationListener);
            layout.startAnimation(show);
        }
    }

    /** True when back only left a sub-menu. */
    public boolean onBackPressed() {
        if (current == ThemeSettingsType.MAIN) {
            return false;
        }
        activateSubMenu(ThemeSettingsType.MAIN);
        return true;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(PARAM_SUB_MENU, current);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ThemeSettingsType type = (ThemeSettingsType) savedInstanceState.getSerializable(PARAM_SUB_MENU);
        // A missing entry in the bundle restores MAIN.
        activateSubMenu(type == null ? ThemeSettingsType.MAIN : type);
    }
}

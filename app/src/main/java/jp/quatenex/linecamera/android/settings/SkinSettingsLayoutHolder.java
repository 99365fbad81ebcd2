package jp.quatenex.linecamera.android.settings;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import jp.quatenex.linecamera.android.common.widget.ExpandableHeightGridView;

/**
 * The views of the skin and home settings screen that its helpers and controllers work on.
 */
public interface SkinSettingsLayoutHolder {
    ViewGroup getSkinSettingBottomLayout();

    ViewGroup getSubMenuLayout(SkinSettingsHelper.ThemeSettingsType type);

    ExpandableHeightGridView getBgGridView();

    SeekBar getBlurSeekBar();

    SeekBar getBrightnessSeekBar();

    ImageView getBgImageView();

    ImageView getMainBgThumbView();
}

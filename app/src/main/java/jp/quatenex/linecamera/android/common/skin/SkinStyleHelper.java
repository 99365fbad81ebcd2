package jp.quatenex.linecamera.android.common.skin;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.home.HomeStyleApplier;
import jp.quatenex.linecamera.android.common.home.background.HomeBgController;
import jp.quatenex.linecamera.android.common.widget.LevelSeekBar;

/**
 * Skin styling shared by widgets that the resource item lists cannot describe: seek bars, tabs,
 * scale buttons and the skin previews of the settings screen.
 */
public class SkinStyleHelper {

	/**
	 * The colour attributes shown, in order, by the swatches of a skin colour holder.
	 */
	private static final int[] SKIN_STATUS_ATTRS = {
			R.attr.color_bg01_02, R.attr.color_fg01_02, R.attr.color_p1_06, R.attr.color_line01_01 };

	public static int getThemeColor(int colorAttr) {
		return SkinHelper.getColorFromAttr(colorAttr);
	}

	public static int getThemeColor(SkinType skinType, int colorAttr) {
		return SkinHelper.getColorFromAttr(colorAttr, Color.WHITE, skinType.themeId);
	}

	/**
	 * The thumb follows the background: a dark skin gets the dark-background thumb.
	 */
	public static StyleGuide getSeekBarThumbStyle() {
		return SkinHelper.isBgDark() ? StyleGuide.SEEKBAR_THUMB_WHEN_DARK : StyleGuide.SEEKBAR_THUMB_WHEN_BRIGHT;
	}

	public static void updateSeekBarThumb(SeekBar seekBar) {
		Drawable thumb = seekBar.getThumb();
		if (thumb == null) {
			return;
		}
		int offset = seekBar.getThumbOffset();
		seekBar.setThumb(getSeekBarThumbStyle().build(thumb, Option.DEEPCOPY));
		seekBar.setThumbOffset(offset);
	}

	public static void updateProgressHighligtedSeekBar(SeekBar seekBar) {
		updateProgressHighligtedSeekBar(seekBar.getResources(), seekBar);
	}

	/**
	 * Background layer gets the highlight background, progress layers the highlight colour.
	 */
	public static void updateProgressHighligtedSeekBar(Resources res, SeekBar seekBar) {
		updateProgress(seekBar, StyleGuide.HIGHLIGHT_BG, StyleGuide.HIGHLIGHT_PROGRESS);
		updateSeekBarThumb(seekBar);
	}

	public static void updateSettingSeekBar(SeekBar seekBar) {
		updateProgress(seekBar, StyleGuide.SEEKBAR_BG_SETTING, StyleGuide.SEEKBAR_FG_SETTING);
		Drawable thumb = seekBar.getThumb();
		if (thumb != null) {
			int offset = seekBar.getThumbOffset();
			seekBar.setThumb(StyleGuide.THUMB_SETTING.build(thumb, Option.DEEPCOPY));
			seekBar.setThumbOffset(offset);
		}
	}

	public static void updateTouchStrengthSeekBar(SeekBar seekBar) {
		updateProgressHighligtedSeekBar(seekBar);
	}

	/**
	 * A balance bar runs out from its centre, so both sides keep the background colour.
	 */
	public static void updateBalanceSeekBar(SeekBar seekBar) {
		updateProgress(seekBar, StyleGuide.HIGHLIGHT_BG, StyleGuide.HIGHLIGHT_BG);
		updateSeekBarThumb(seekBar);
	}

	public static void updateLevelSeekBar(LevelSeekBar seekBar, Resources res) {
		seekBar.setLevelColors(SkinHelper.getColorFromAttr(R.attr.color_p1_06),
				SkinHelper.getColorFromAttr(R.attr.color_fg01_10));
	}

	/**
	 * A disabled bar shows its progress in the background colour.
	 */
	public static void updateSeekBarEnbled(SeekBar seekBar, boolean enabled) {
		seekBar.setEnabled(enabled);
		updateProgress(seekBar, StyleGuide.HIGHLIGHT_BG, enabled ? StyleGuide.HIGHLIGHT_PROGRESS : StyleGuide.HIGHLIGHT_BG);
	}

	private static void updateProgress(SeekBar seekBar, StyleGuide bg, StyleGuide progress) {
		Drawable d = seekBar.getProgressDrawable();
		if (!(d instanceof LayerDrawable)) {
			return;
		}
		LayerDrawable ld = (LayerDrawable) d;
		StyleGuide[] guides = new StyleGuide[ld.getNumberOfLayers()];
		for (int i = 0; i < guides.length; i++) {
			guides[i] = i == 0 ? bg : progress;
		}
		seekBar.setProgressDrawable(ResType.updateDrawableIfLayerDrawable(Option.DEEPCOPY, d, guides));
	}

	public static void updateTab(ImageButton button) {
		ResType.IMAGE.apply(button, Option.DEEPCOPY, StyleGuide.SELECTABLE_FG);
		ResType.BG.apply(button, Option.DEEPCOPY, StyleGuide.SHOP_TAB_BG);
	}

	public static void updateBrushTab(ImageButton button) {
		ResType.IMAGE.apply(button, Option.DEEPCOPY, StyleGuide.BRUSH_SELECTABLE);
		ResType.BG.apply(button, Option.DEEPCOPY, StyleGuide.SHOP_TAB_BG);
	}

	/**
	 * A scale button of the crop frame: the background layer in the background colour and, when
	 * tapped, in the point colour.
	 */
	public static Drawable buildScaleButtonDrawable(Resources res, int bgResId, boolean tapped) {
		Drawable bg = res.getDrawable(bgResId).mutate();
		bg.setColorFilter(SkinHelper.getColorFromAttr(tapped ? R.attr.color_p1_06 : R.attr.color_bg01_02), PorterDuff.Mode.SRC_IN);
		return bg;
	}

	public static Drawable buildScaleButtonDrawable(Resources res, int bgResId, int fgResId, boolean tapped) {
		Drawable bg = buildScaleButtonDrawable(res, bgResId, tapped);
		Drawable fg = res.getDrawable(fgResId).mutate();
		fg.setColorFilter(SkinHelper.getColorFromAttr(tapped ? R.attr.color_bg01_02 : R.attr.color_fg01_02), PorterDuff.Mode.SRC_IN);
		return new LayerDrawable(new Drawable[] { bg, fg });
	}

	/**
	 * Colours the swatches of a skin colour holder with the given skin's theme colours.
	 */
	public static void updateSkinStatus(ViewGroup colorHolder, SkinType type) {
		int count = Math.min(colorHolder.getChildCount(), SKIN_STATUS_ATTRS.length);
		for (int i = 0; i < count; i++) {
			colorHolder.getChildAt(i).setBackgroundColor(getThemeColor(type, SKIN_STATUS_ATTRS[i]));
		}
	}

	public static void updateSkinStatus(SkinType type, ImageView view, int colorAttr) {
		view.setColorFilter(getThemeColor(type, colorAttr));
	}

	public static void updateSkinCameraPreview(SkinType type, View cameraPreview) {
		cameraPreview.setBackgroundColor(getThemeColor(type, R.attr.color_bg01_02));
	}

	/**
	 * Redraws the home preview for a theme and returns the foreground colour its icons get.
	 */
	public static int updateSkinHomePreview(HomeStyleApplier applier, HomeBgController bgController, int themeId) {
		applier.onThemeChanged();
		return SkinHelper.getColorFromAttr(R.attr.color_fg02_02, Color.WHITE, themeId);
	}

	public static void updateSettings(View root) {
		updateSettingsWithTraversal(root, StyleGuide.SETTING_LABEL);
	}

	/**
	 * Styles every text below root.
	 */
	public static void updateSettingsWithTraversal(View root, StyleGuide textGuide) {
		if (root == null) {
			return;
		}
		if (root instanceof TextView) {
			ResType.TEXT.apply(root, Option.DEFAULT, textGuide);
		} else if (root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) root;
			for (int i = 0; i < vg.getChildCount(); i++) {
				updateSettingsWithTraversal(vg.getChildAt(i), textGuide);
			}
		}
	}
}

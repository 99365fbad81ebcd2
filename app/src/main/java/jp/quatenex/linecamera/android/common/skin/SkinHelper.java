/*
 * Static colour and drawable helpers built on the Theme that SkinController.sync stores. Attribute
 * colours are resolved either from that theme directly or, when a theme id is given, from that
 * style through the theme, falling back to white when nothing resolves. On top of this sit alpha
 * conversions between percent and 0–255, and foreground choice by colour distance from a
 * background. There are also ripple wrapping, full-screen window flags and array helpers for image
 * views.
 */
package jp.quatenex.linecamera.android.common.skin;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import jp.quatenex.common.android.utils.util.BitmapUtil;
import jp.quatenex.common.android.utils.util.ColorUtils;
import jp.quatenex.linecamera.android.R;

public class SkinHelper {

	public static final int DEFAULT_IMAGE_BG_ATTR = R.attr.color_bg01_05;

	public static int getDefaultImageBgColor() {
		return getColorFromAttr(DEFAULT_IMAGE_BG_ATTR, Color.WHITE);
	}

	public static Drawable[] getDrawables(ImageView[] views) {
		Drawable[] drawables = new Drawable[views.length];
		for (int i = 0; i < views.length; i++) {
			drawables[i] = views[i].getDrawable();
		}
		return drawables;
	}

	public static void setDrawables(ImageView[] views, Drawable[] drawables) {
		// drawables is indexed like views and must be at least as long; it matches the output of
		// getDrawables, so that array can be passed back later.
		for (int i = 0; i < views.length; i++) {
			views[i].setImageDrawable(drawables[i]);
		}
	}

	public static int getColorFromAttr(int attrResId) {
		int themeId = SkinController.INSTANCE.getThemeId();
		// A non-zero theme id on SkinController selects the style-based lookup; otherwise the
		// attribute is resolved against the stored theme.
		return themeId != SkinController.INVALID_THEME_ID ?
				getColorFromAttr(attrResId, Color.WHITE, themeId) :
				getColorFromAttr(attrResId, Color.WHITE);
	}

	public static int getColorFromPreviewSkinAttr(int attrResId) {
		// Same choice, but with the preview skin's theme id, so colours can be read for a skin
		// that is not yet saved.
		int themeId = SkinController.INSTANCE.getPreviewSkinType().themeId;
		return themeId != SkinController.INVALID_THEME_ID ?
				getColorFromAttr(attrResId, Color.WHITE, themeId) :
				getColorFromAttr(attrResId, Color.WHITE);
	}

	public static int getColorFromAttrWithAlpha100(int attrResId, int alpha100) {
		int color = getColorFromAttr(attrResId);
		// For example, alpha100 80 becomes 204 (0xCC), and an opaque 0xFF336699 then gives
		// 0xCC336699. The alpha byte is ANDed, not replaced, so a colour already below full alpha
		// can only get lower.
		int alpha = getAlpha255FromAlpha100(alpha100);
		return (alpha << 24 | 0x00FFFFFF) & color;
	}

	public static int getColorFromAttr(int attrResId, int defaultValue) {
		TypedValue typedValue = getTypedValueFromAttr(attrResId);

		// typedValue.data is returned as is; with no stored theme, or an attribute that does not
		// resolve, the default is returned.
		return typedValue != null ? typedValue.data : defaultValue;
	}

	public static int getColorFromAttr(int attrResId, int defaultValue, int themeId) {
		int color = defaultValue;

		Resources.Theme theme = SkinController.INSTANCE.getTheme();
		if (theme != null) {
			int[] attrs = { attrResId };
			// Attribute values are read from the style themeId through the stored theme. If no
			// theme has been stored yet, the default comes back unchanged.
			TypedArray ta = theme.obtainStyledAttributes(themeId, attrs);
			if (ta != null) {
				color = ta.getColor(0, defaultValue);
				ta.recycle();
			}
		}

		return color;
	}

	public static TypedValue getTypedValueFromAttr(int attrResId) {
		Resources.Theme theme = SkinController.INSTANCE.getTheme();
		if (theme == null) {
			return null;
		} else {
			TypedValue typedValue = new TypedValue();
			// Passing true makes resolveAttribute follow references to their final value, so data
			// holds that value, not a reference id.
			boolean resolved = theme.resolveAttribute(attrResId, typedValue, true);

			return resolved ? typedValue : null;
		}
	}

	public static void setFullScreen(Activity owner) {
		owner.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void setFullScreenOff(Activity owner) {
		owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static Drawable getRippleDrawable(Drawable dr) {
		// Below Lollipop, or for a drawable that already is a RippleDrawable, the input is
		// returned unchanged. Otherwise it is wrapped in a single-state ripple using the theme's
		// colorControlHighlight, with no mask.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !(dr instanceof RippleDrawable)) {
			ColorStateList colors = new ColorStateList(
					new int[][] { new int[] {} },
					new int[] { getColorFromAttr(android.R.attr.colorControlHighlight) });
			dr = new RippleDrawable(colors, dr, null);
		}

		return dr;

	}

	public static int getAlpha255FromAlpha100(int alpha100) {
		// Scales percent to 0–255 with rounding: 50 gives round(127.5) = 128, and 100 gives 255.
		return Math.round(alpha100*255f/100f);
	}

	public static int getAlphaMask(int alpha100) {
		// Builds an AND mask with the alpha in the top byte and all RGB bits set, so 50 gives
		// 0x80FFFFFF.
		return getAlpha255FromAlpha100(alpha100) << 24 | 0xFFFFFF;
	}

	public static void updateProgressBar(ProgressBar pb) {
		updateProgressBar(StyleGuide.FG02_01, pb);
	}

	public static void updateProgressBar(StyleGuide styleGuide, ProgressBar pb) {
		styleGuide.build(pb.getIndeterminateDrawable(), Option.STATELESS_NO_COPY);
	}

	public static boolean isBgDark() {
		return BitmapUtil.isDarkColor(SkinHelper.getColorFromAttr(R.attr.color_bg01_01));
	}

	public static int getFgColor(int bgColor) {
		int fg1 = SkinHelper.getColorFromAttr(R.attr.color_fg02_01);
		int fg2 = SkinHelper.getColorFromAttr(R.attr.color_bg01_01);
		// Returns whichever theme colour is farther from bgColor by ColorUtils.getColorDistance;
		// on a tie the second colour wins.
		return ColorUtils.getColorDistance(bgColor, fg1) > ColorUtils.getColorDistance(bgColor, fg2) ? fg1 : fg2;
	}

	public static boolean isDarkColor(int color) {
		return BitmapUtil.isDarkColor(color);
	}

	public static StyleGuide getFgStyleGuide(int bgColor) {
		int fg1 = SkinHelper.getColorFromAttr(R.attr.color_fg02_02);
		int fg2 = SkinHelper.getColorFromAttr(R.attr.color_bg01_01);
		return ColorUtils.getColorDistance(bgColor, fg1) > ColorUtils.getColorDistance(bgColor, fg2) ? StyleGuide.FG02_02_80 : StyleGuide.BG01_01_80;
	}

	public static StyleGuide getFgStyleGuideFromPreview(int bgColor) {
		SkinType type = SkinController.INSTANCE.getPreviewSkinType();
		// Reads with the preview skin's theme id through the stored theme. With no stored theme
		// both lookups give white, the distances tie and BG01_01_80 is returned.
		int fg1 = SkinHelper.getColorFromAttr(R.attr.color_fg02_02, Color.WHITE, type.themeId);
		int fg2 = SkinHelper.getColorFromAttr(R.attr.color_bg01_01, Color.WHITE, type.themeId);
		return ColorUtils.getColorDistance(bgColor, fg1) > ColorUtils.getColorDistance(bgColor, fg2) ? StyleGuide.FG02_02_80 : StyleGuide.BG01_01_80;
	}

	public static void applyImageView(View v, int color) {
		if (v instanceof ImageView) {
			ImageView iv = (ImageView)v;
			iv.setColorFilter(color);
		}
	}

	public static int getColorFromAttrAndAlpha(int colorAttr, int alpha255) {
		// Keeps the attribute colour's RGB and ANDs its alpha with alpha255, so 0xFF102030 with
		// 0x80 gives 0x80102030.
		return getColorFromAttr(colorAttr) & (alpha255 << 24 | 0x00FFFFFF);
	}
}

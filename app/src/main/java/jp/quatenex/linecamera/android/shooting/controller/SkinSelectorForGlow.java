/*
 * Applies a glow-or-plain skin to a group of rotatable buttons. Background transparency comes from
 * the current menu layout, judged for the effective aspect ratio and the menu position given by
 * ViewPosition. Before every update it puts back the drawables it recorded when it was built.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.graphics.drawable.Drawable;

import jp.quatenex.common.android.utils.widget.RotatableImageButton;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

public class SkinSelectorForGlow {

	private RotatableImageButton[] btns;
	private Drawable[] drawables;
	
	public SkinSelectorForGlow(RotatableImageButton... btns) {
		this.btns = btns;
		drawables = SkinHelper.getDrawables(btns);
	}
	
	public void update(TakeCtrl tc, ViewPosition viewPosition) {
		SkinHelper.setDrawables(btns, drawables);
		for(RotatableImageButton v : btns) {
			updateSkin(v, tc, viewPosition);
		}
	}

	private void updateSkin(RotatableImageButton v, TakeCtrl tc, ViewPosition viewPosition) {
		// A transparent background gives a glow plus SIMPLE_ALPHA, and an opaque one gives no glow
		// plus FG02_01. Button selection plays no part in the choice.
		boolean isBgTransparent = tc.composer.menuLayoutType.isBgTransparent(tc.tm.getEffAspectRatioType(), viewPosition);
		
		if(isBgTransparent) {
			v.setGlowFlag(true);
			ResType.IMAGE.apply(StyleGuide.SIMPLE_ALPHA, Option.DEEPCOPY, v);
		}
		else {
			v.setGlowFlag(false);
			ResType.IMAGE.apply(StyleGuide.FG02_01, Option.DEEPCOPY, v);
		}
		
	}
	
    public static enum ViewPosition {
        TOP_MENU,
        BOTTOM_MENU,
        }
}

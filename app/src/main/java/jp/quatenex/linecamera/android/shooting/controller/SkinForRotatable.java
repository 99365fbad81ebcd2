/*
 * Restyles rotatable image buttons depending on whether the shutter area behind them is unshaded,
 * which counts as a transparent background. An instance records the buttons' drawables when it is
 * built and puts them back before each restyle, so every update starts from the same images. The
 * static helpers can also be applied to single buttons.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.graphics.drawable.Drawable;

import jp.quatenex.common.android.utils.widget.RotatableImageButton;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

public class SkinForRotatable {
	private RotatableImageButton[] btns;
	private Drawable[] drawables;
	
	public SkinForRotatable(RotatableImageButton... btns) {
		this.btns = btns;
		drawables = SkinHelper.getDrawables(btns);
	}
	
	/**
	 * There are three outcomes. An unselected button on a transparent background gets a glow and
	 * SIMPLE_ALPHA. A selected button on a transparent background gets YELLOW_SELECTABLE_FG. On an
	 * opaque background the button gets SELECTABLE_FG_P2 whether or not it is selected.
	 */
	public static void updateSkin(RotatableImageButton v, TakeCtrl tc) {
		boolean isBgTransparent = false;
		if(!tc.sectionGuide.ctrl.hasShutterShade()) {
			isBgTransparent = true;
		}
		
		if(!v.isSelected() && isBgTransparent) {
			v.setGlowFlag(true);
			ResType.IMAGE.apply(StyleGuide.SIMPLE_ALPHA, Option.DEEPCOPY, v);
		}
		else {
			v.setGlowFlag(false);
			ResType.IMAGE.apply(isBgTransparent? StyleGuide.YELLOW_SELECTABLE_FG : StyleGuide.SELECTABLE_FG_P2, Option.DEEPCOPY, v);
		}
	}
	
	public static void updateSkinForNonSelectable(RotatableImageButton v, boolean isBgTransparent) {
		if(isBgTransparent) {
			v.setGlowFlag(true);
			ResType.IMAGE.apply(StyleGuide.SIMPLE_ALPHA, Option.DEEPCOPY, v);
		}
		else {
			v.setGlowFlag(false);
			ResType.IMAGE.apply(StyleGuide.FG02_01, Option.DEEPCOPY, v);
		}
	}
	
	public void update(TakeCtrl tc) {
		SkinHelper.setDrawables(btns, drawables);
		for(RotatableImageButton v : btns) {
			updateSkin(v, tc);
		}
	}
}

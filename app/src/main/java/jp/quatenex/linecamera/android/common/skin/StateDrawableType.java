package jp.quatenex.linecamera.android.common.skin;

import android.graphics.PorterDuff;

/**
 * How a StateDrawable shows its state: COLOR tints it with the state's colour attribute and
 * alpha, ALPHA keeps its own colours and only takes the state's alpha.
 */
public enum StateDrawableType {
	COLOR {
		@Override
		public void onStateChanged(StateGuide guide, StateDrawable drawable, boolean selected, boolean pressed, boolean enabled) {
			int attr = pick(selected, pressed, enabled, guide.normal, guide.selected, guide.pressed,
					guide.selectedPressed, guide.disabled);
			int color = SkinHelper.getColorFromAttr(attr) & (alpha(guide, selected, pressed, enabled) << 24 | 0x00FFFFFF);
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	},
	ALPHA {
		@Override
		public void onStateChanged(StateGuide guide, StateDrawable drawable, boolean selected, boolean pressed, boolean enabled) {
			drawable.setAlpha(alpha(guide, selected, pressed, enabled));
		}
	};

	public abstract void onStateChanged(StateGuide guide, StateDrawable drawable, boolean selected, boolean pressed, boolean enabled);

	static int alpha(StateGuide guide, boolean selected, boolean pressed, boolean enabled) {
		return pick(selected, pressed, enabled, guide.normalAlpha, guide.selectedAlpha, guide.pressedAlpha,
				guide.selectedPressedAlpha, guide.disabledAlpha);
	}

	/**
	 * Disabled wins over the rest, then selected and pressed together, selected, pressed.
	 */
	static int pick(boolean selected, boolean pressed, boolean enabled, int normal, int sel, int pre, int selPre, int dis) {
		if (!enabled) {
			return dis;
		}
		if (selected) {
			return pressed ? selPre : sel;
		}
		return pressed ? pre : normal;
	}
}

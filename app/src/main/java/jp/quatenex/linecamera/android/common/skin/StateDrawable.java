package jp.quatenex.linecamera.android.common.skin;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Wraps a drawable and restyles it through its StateGuide whenever the view state changes.
 */
public class StateDrawable extends LayerDrawable {

	private StateGuide stateGuide;

	public StateDrawable(Drawable drawable, StateGuide stateGuide, boolean deepCopy) {
		super(new Drawable[] { deepCopy && drawable.getConstantState() != null
				? drawable.getConstantState().newDrawable().mutate() : drawable });
		this.stateGuide = stateGuide;
		applyState(getState());
	}

	public void setStateGuide(StateGuide stateGuide) {
		this.stateGuide = stateGuide;
		applyState(getState());
		invalidateSelf();
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] states) {
		super.onStateChange(states);
		applyState(states);
		return true;
	}

	private void applyState(int[] states) {
		boolean selected = false;
		boolean pressed = false;
		boolean enabled = false;
		for (int state : states) {
			if (state == android.R.attr.state_selected || state == android.R.attr.state_checked) {
				selected = true;
			} else if (state == android.R.attr.state_pressed) {
				pressed = true;
			} else if (state == android.R.attr.state_enabled) {
				enabled = true;
			}
		}
		// A drawable not yet attached to a view has no state; it shows as normal.
		if (states.length == 0) {
			enabled = true;
		}
		stateGuide.onStateChanged(this, selected, pressed, enabled);
	}
}

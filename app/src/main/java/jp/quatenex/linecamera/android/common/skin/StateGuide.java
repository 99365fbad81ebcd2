/*
 * Holds a color attribute and a 0–255 alpha for each view state (normal, pressed, selected,
 * selected-pressed, disabled) and applies them to a drawable. build either tints a copy or the
 * drawable itself once with the normal color, returns an existing ripple unchanged, re-binds an
 * existing StateDrawable, or wraps the drawable in a new StateDrawable, optionally inside a
 * ripple. onStateChanged hands each state change to stateDrawableType. Builder setters overwrite
 * fields set by earlier calls, so the order of calls decides the result.
 */
package jp.quatenex.linecamera.android.common.skin;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

public class StateGuide {

    /**
     * SkinHelper converts these percentages to the 0–255 alpha scale used by the other fields.
     */
    final static int ALPHA_100 = SkinHelper.getAlpha255FromAlpha100(100);
    final static int ALPHA_50 = SkinHelper.getAlpha255FromAlpha100(50);
    final static int ALPHA_30 = SkinHelper.getAlpha255FromAlpha100(30);
    public static final int DISABLED_ALPHA = ALPHA_30;
    public static final int NORMAL_ALPHA = ALPHA_100;
    public static final int PRESSED_ALPHA = ALPHA_50;

    public StateDrawableType stateDrawableType = StateDrawableType.COLOR;

    public int normal;
    public int disabled;
    public int pressed;
    public int selected;
    public int selectedPressed;

    public int selectedAlpha = NORMAL_ALPHA;
    public int normalAlpha = NORMAL_ALPHA;
    public int disabledAlpha = DISABLED_ALPHA;
    public int selectedPressedAlpha;
    /**
     * The chained assignment gives pressedAlpha and selectedPressedAlpha the same pressed default.
     * Without it, selectedPressedAlpha would stay at 0.
     */
    public int pressedAlpha = selectedPressedAlpha = PRESSED_ALPHA;

    public Drawable build(Drawable drawable, Option option) {
        if (option.stateless) {
            return buildStateless(drawable, option);
        }

        if (option.rippleFlag) {
            // The SDK check comes first because RippleDrawable exists only from Lollipop. A
            // drawable that is already a ripple is returned as is, so it is never wrapped in a
            // second ripple.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof RippleDrawable) {
                return drawable;
            }
        }

        // An existing StateDrawable is re-pointed at this guide instead of being nested inside
        // another StateDrawable.
        if (drawable instanceof StateDrawable) {
            ((StateDrawable) drawable).setStateGuide(this);
            return drawable;
        }

        Drawable result = new StateDrawable(drawable, this, option.deepCopyFlag);
        return option.rippleFlag ? SkinHelper.getRippleDrawable(result) : result;
    }

    private Drawable buildStateless(Drawable drawable, Option option) {
        // Only normal and normalAlpha apply here. With deepCopyFlag the filter goes on a new
        // instance made from the constant state and then mutated, not on the passed drawable.
        Drawable result = option.deepCopyFlag
            ? drawable.getConstantState().newDrawable().mutate()
            : drawable;
        // masks the attribute color's alpha channel with the normal alpha
        int color = SkinHelper.getColorFromAttr(normal) & (normalAlpha << 24 | 0xffffff);
        // SRC_IN keeps the drawable's shape and paints it entirely in the masked color.
        result.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return result;
    }

    public void onStateChanged(StateDrawable stateDrawable, boolean selected, boolean pressed, boolean enabled) {
        stateDrawableType.onStateChanged(this, stateDrawable, selected, pressed, enabled);
    }

    public static class Builder {
        StateGuide guide = new StateGuide();

        Builder setStateDrawableType(StateDrawableType stateType) {
            guide.stateDrawableType = stateType;
            return this;
        }

        Builder setNormal(int normal) {
            // Copies the color into every state, so call it before the more specific setters or it
            // wipes them.
            guide.normal = guide.disabled = guide.pressed = guide.selectedPressed = guide.selected = normal;

            return this;
        }

        Builder setNormalAlpha(int normalAlpha) {
            // Takes a percentage. Pressed alpha becomes half of it, for example 80 gives pressed
            // 40. Normal, disabled and selected alphas then all get the full value, which replaces
            // the 30 percent disabled default.
            setPressedAlpha(normalAlpha / 2);
            guide.normalAlpha = guide.disabledAlpha = guide.selectedAlpha = SkinHelper.getAlpha255FromAlpha100(normalAlpha);
            return this;
        }

        Builder setPressed(int pressed) {
            guide.pressed = guide.selectedPressed = pressed;
            // Resets pressed and selected-pressed alpha to fully opaque, so setPressedAlpha must
            // come after this to take effect.
            setPressedAlpha(100);
            return this;
        }

        Builder setPressedAlpha(int pressedAlpha) {
            guide.pressedAlpha = guide.selectedPressedAlpha = SkinHelper.getAlpha255FromAlpha100(pressedAlpha);
            return this;
        }

        Builder setDisabled(int disabled) {
            guide.disabled = disabled;
            return this;
        }

        Builder setDisabledAlpha(int disalbedAlpha) {
            guide.disabledAlpha = SkinHelper.getAlpha255FromAlpha100(disalbedAlpha);
            return this;
        }

        Builder setSelected(int selected) {
            // Also overwrites selectedPressed, so setSelectedPressed must follow it.
            guide.selected = guide.selectedPressed = selected;
            return this;
        }

        Builder setSelectedAlpha(int selectedAlpha) {
            guide.selectedAlpha = SkinHelper.getAlpha255FromAlpha100(selectedAlpha);
            // Selected-pressed alpha becomes half the selected percentage, for example 60 gives
            // 30.
            setSelectedPressedAlpha(selectedAlpha / 2);
            return this;
        }

        Builder setSelectedPressed(int selectedPressed) {
            guide.selectedPressed = selectedPressed;
            return this;
        }

        Builder setSelectedPressedAlpha(int selectedPressedAlpha) {
            guide.selectedPressedAlpha = SkinHelper.getAlpha255FromAlpha100(selectedPressedAlpha);
            return this;
        }

        StateGuide build() {
            // Returns the builder's own instance, so any later setter call on this builder still
            // changes the returned guide.
            return guide;
        }
    }

}

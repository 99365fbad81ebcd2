package jp.quatenex.linecamera.android.edit.fx.model;

/**
 * The adjustable effects of the fx tab. Each has an integer value in Fx2Model; base is the value
 * that means "not applied". AUTO_LEVEL and AUTO_WB are on/off (1/0).
 */
public enum Fx2Type {
    AUTO_LEVEL(0),
    AUTO_WB(0),
    EXPOSURE(0),
    BRIGHTNESS(0),
    CONTRAST(0),
    SATURATION(0),
    VIGNETTE(0),
    BLUR(0),
    SHARPENESS(0);

    public final int base;

    private Fx2Type(int base) {
        this.base = base;
    }
}

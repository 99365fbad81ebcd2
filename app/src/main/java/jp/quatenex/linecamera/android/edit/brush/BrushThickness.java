package jp.quatenex.linecamera.android.edit.brush;

/**
 * The five thickness steps of the brush and the eraser. The pixel width depends on the row
 * (BrushThicknessType); rolling stamps are scaled by rollingImageRatio instead.
 */
public enum BrushThickness {
    THICKNESS_1(0.4f), THICKNESS_2(0.6f), THICKNESS_3(0.8f), THICKNESS_4(1.0f), THICKNESS_5(1.3f);

    public final float rollingImageRatio;

    BrushThickness(float rollingImageRatio) {
        this.rollingImageRatio = rollingImageRatio;
    }

    public int getIntThickness(BrushThicknessType type) {
        return type.pixels[ordinal()];
    }

    /** 1 to 5, as sent with the usage statistics. */
    public int getIntNClickThickness() {
        return ordinal() + 1;
    }
}

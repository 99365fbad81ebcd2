package com.linecorp.b612.android.filter.oasis;

/**
 * Vignette presets: how far from the centre the darkening starts and ends (in 0..1 of the half
 * diagonal) and its strength. The first constant is "off" and is never picked at random.
 */
public enum VignetteParam {
    VIGNETTE_OFF(0.0f, 1.0f, 0.0f),
    VIGNETTE_SOFT(0.5f, 1.0f, 0.4f),
    VIGNETTE_MEDIUM(0.4f, 0.95f, 0.6f),
    VIGNETTE_STRONG(0.3f, 0.9f, 0.8f);

    public final float start;
    public final float end;
    public final float strength;

    VignetteParam(float start, float end, float strength) {
        this.start = start;
        this.end = end;
        this.strength = strength;
    }
}

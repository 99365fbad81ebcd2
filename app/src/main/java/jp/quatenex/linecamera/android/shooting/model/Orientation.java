package jp.quatenex.linecamera.android.shooting.model;

import android.view.Surface;

/**
 * The device orientation in steps of 90 degrees, posted on the bus when it changes.
 */
public enum Orientation {
    PORTRAIT_0(0, false),
    LANDSCAPE_90(90, true),
    PORTRAIT_180(180, false),
    LANDSCAPE_270(270, true);

    public final int degree;
    public final boolean isLandscaped;

    Orientation(int degree, boolean isLandscaped) {
        this.degree = degree;
        this.isLandscaped = isLandscaped;
    }

    /**
     * Upright portrait.
     */
    public boolean isNormal() {
        return this == PORTRAIT_0;
    }

    /**
     * Rounds any degree (also negative or past 360) to the nearest step.
     */
    public static Orientation getOrientation(int degree) {
        int d = ((degree % 360) + 360) % 360;
        int step = ((d + 45) / 90) % 4;
        return values()[step];
    }

    /**
     * Degrees for a Surface.ROTATION_* value.
     */
    public static int getAngleFromRotation(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}

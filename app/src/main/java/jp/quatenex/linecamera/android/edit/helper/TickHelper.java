/*
 * Stateless static math for gestures. The methods test whether a zoom or rotation value lies
 * within a tolerance of a snapping point, compute the rotation correction toward a multiple of 90
 * degrees, wrap angles into [0, 360), and flag small or sign-flipping deltas as noise. The
 * constants supply default tolerances and thresholds, and the only shared member is the debug
 * logger.
 */
package jp.quatenex.linecamera.android.edit.helper;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class TickHelper {

    public static final float DISTANCE_THRESHOLD = 30f;

    public static final float ZOOM_STOP_TOLERANCE = 0.02f;
    public static final float ROTATION_STOP_TOLERANCE = 3;

    public static final float SCALE_DELTA_MIN_THRESHOLD = 0.5f;
    public static final float SCALE_DELTA_MAX_THRESHOLD = 2f;
    public static final float ROTATION_DELTA_MIN_THRESHOLD = 0.05f;
    public static final float ROTATION_DELTA_MAX_THRESHOLD = 0.5f;

    /**
     * Uses 1 as the criterion, so tick 0.02 accepts zooms from about 0.98 to 1.02 inclusive.
     */
    public static boolean checkZoomTick(float originalZoom, float tick) {
        return checkZoomTick(1, originalZoom, tick);
    }

    public static boolean checkZoomTick(float criterionZoom, float originalZoom, float tick) {
        return originalZoom >= criterionZoom - tick
            && originalZoom <= criterionZoom + tick;
    }

    /**
     * Folds the angle into [0, 90) and accepts values within tick of either end. Java % keeps the
     * dividend's sign, so -30 becomes 60. For example, with tick 3, 88.5, 2 and -1 (folded to 89)
     * pass, while 45 fails.
     */
    public static boolean checkRotationTick(float zoomAngleFromNorth, float tick) {
        float calcAngle = zoomAngleFromNorth % 90;
        if (calcAngle < 0) calcAngle = 90 + calcAngle;

        return (calcAngle >= 90 - tick && calcAngle < 90) || (calcAngle >= 0 && calcAngle <= tick);
    }

    /**
     * Correction toward the nearest multiple of 90 when within tick, else 0. With tick 3, 88 gives
     * 2, 2 gives -2, -2 gives -2 and -88 gives 2; an exact multiple gives 0.
     */
    public static float getDeltaAngle(float rotationAngleFromNorth, float tick) {
        float calcAngle = rotationAngleFromNorth % 90;
        if (calcAngle < 0) calcAngle = 90 + calcAngle;

        float modifyAngle = 0;
        if (calcAngle >= 90 - tick && calcAngle < 90) {
            if (rotationAngleFromNorth < 0) modifyAngle = -(90 - calcAngle);
            else modifyAngle = 90 - calcAngle;
        } else if (calcAngle > 0 && calcAngle <= tick) {
            if (rotationAngleFromNorth < 0) modifyAngle = calcAngle;
            else modifyAngle = -calcAngle;
        }

        return modifyAngle;
    }

    /**
     * Adds the rotation since the previous event to the running angle and wraps it, e.g. 350 + (20
     * - 5) gives 5.
     */
    public static float getEstimatedAbsRotatedAngle(float absRotateAngle, float curRotateAngle, float prevRotateAngle) {
        return getNormalizedAngle(absRotateAngle + (curRotateAngle - prevRotateAngle));
    }

    /**
     * -30 becomes 330, and 725 becomes 5.
     */
    public static float getNormalizedAngle(float absRotateAngle) {
        absRotateAngle = absRotateAngle % 360;
        if (absRotateAngle < 0) absRotateAngle = 360 + absRotateAngle;
        return absRotateAngle;
    }

    /**
     * Distance to the nearest multiple of 90, in [0, 45]. For example, 100 gives 10, 170 folds 80
     * to 10, and -100 wraps to 260 and also gives 10.
     */
    public static float measureDistanceFrom90Tick(float absRotateAngle) {
        absRotateAngle = absRotateAngle % 360;
        if (absRotateAngle < 0) absRotateAngle = 360 + absRotateAngle;
        absRotateAngle = absRotateAngle % 90;
        if ((absRotateAngle + 45) > 90) absRotateAngle = 90 - absRotateAngle;

        return absRotateAngle;
    }

    /**
     * Below deltaMin is always noise and above deltaMax never is. In between, a delta is noise
     * when its sign differs from the previous one, including when either is 0. For example, with
     * min 0.05 and max 0.5, 0.2 after -0.1 is noise, while 0.6 is not.
     */
    public static boolean isNoise(float zoomDelta, float prevZoomDelta, float deltaMin, float deltaMax) {
        if (Math.abs(zoomDelta) < deltaMin) {
            return true;
        } else if (Math.abs(zoomDelta) > deltaMax) {
            return false;
        } else {
            if (!isSameSign(zoomDelta, prevZoomDelta)) {
                if (AppConfig.isDebug()) {
                    TickHelper.LOG.debug("=== is not same sign ==> noise");
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Zero has no sign here, so any pair containing 0 gives false.
     */
    public static boolean isSameSign(float x1, float x2) {
        return (x1 > 0 && x2 > 0) || (x1 < 0 && x2 < 0);
    }

    /**
     * Written to only by isNoise, and only when AppConfig.isDebug() is true.
     */
    private static final LogObject LOG = new LogObject("TickHelper");
}

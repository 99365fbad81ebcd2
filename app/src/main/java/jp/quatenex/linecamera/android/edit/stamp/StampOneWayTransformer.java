package jp.quatenex.linecamera.android.edit.stamp;

/**
 * Stretches a stamp along one of its own axes when the side handle is dragged: the drag is
 * projected on the stamp's (rotated) axis, and the stamp grows on both sides of its center by
 * that much. A stretch that would make the stamp thinner than MIN_SIZE px is not applied.
 */
public class StampOneWayTransformer {

    static final float MIN_SIZE = 10f;

    /**
     * Horizontal: (x, y) is the scroll distance (previous minus current), moving the left handle
     * outwards is positive. Vertical: (x, y) is the move (current minus previous) of the bottom
     * handle.
     */
    public static void oneWayTransform(StampObject stampObj, StampTransformHandler.OneFingerTransformType type, float x, float y) {
        boolean isHorizontal = type == StampTransformHandler.OneFingerTransformType.HORIZONTAL_TRANSFORM;
        double rad = Math.toRadians(stampObj.absRotateAngle);
        float projected = isHorizontal
                ? (float) (x * Math.cos(rad) + y * Math.sin(rad))
                : (float) (-x * Math.sin(rad) + y * Math.cos(rad));
        float screenScale = Math.abs(stampObj.getScreenScale());
        float size = Math.abs(isHorizontal ? stampObj.getEffectiveWidth() : stampObj.getEffectiveHeight()) * (screenScale == 0 ? 1f : screenScale);
        if (size <= 0) {
            return;
        }
        float newSize = size + 2 * projected;
        if (newSize < MIN_SIZE) {
            return;
        }
        float factor = newSize / size;
        if (isHorizontal) {
            stampObj.zoom(factor, 1f);
        } else {
            stampObj.zoom(1f, factor);
        }
    }

    public static float getOneWayCoord(boolean isHorizontal, float[] scaledCoord) {
        return isHorizontal ? scaledCoord[0] : scaledCoord[1];
    }
}

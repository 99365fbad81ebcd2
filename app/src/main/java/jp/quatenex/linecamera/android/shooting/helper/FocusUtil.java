package jp.quatenex.linecamera.android.shooting.helper;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Maps a tap on the preview surface to a camera focus area.
 */
public class FocusUtil {

    /**
     * @param focusWidth  width of the tapped area in surface pixels
     * @param focusHeight height of the tapped area in surface pixels
     * @param areaMultiple how much the area is enlarged
     * @param surfacePoint the tap in surface coordinates
     * @return the area in camera driver coordinates (-1000..1000 on both axes), clamped inside them
     */
    public static Rect calculateTapArea(int focusWidth, int focusHeight, float areaMultiple, PointF surfacePoint,
                                        int surfaceWidth, int surfaceHeight) {
        int areaWidth = (int) (focusWidth * areaMultiple);
        int areaHeight = (int) (focusHeight * areaMultiple);
        int left = clamp((int) surfacePoint.x - areaWidth / 2, 0, Math.max(0, surfaceWidth - areaWidth));
        int top = clamp((int) surfacePoint.y - areaHeight / 2, 0, Math.max(0, surfaceHeight - areaHeight));

        RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);
        float sw = Math.max(1, surfaceWidth);
        float sh = Math.max(1, surfaceHeight);
        return new Rect(
                clamp(Math.round(rectF.left * 2000 / sw - 1000), -1000, 1000),
                clamp(Math.round(rectF.top * 2000 / sh - 1000), -1000, 1000),
                clamp(Math.round(rectF.right * 2000 / sw - 1000), -1000, 1000),
                clamp(Math.round(rectF.bottom * 2000 / sh - 1000), -1000, 1000));
    }

    static int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }
}

/*
 * Finds a stamp's rect from its center, size and zoom, either in unscaled space or mapped through
 * the screen-scale matrix. The limited rects have a fixed side of MIN_TOUCH_DP in pixels. The
 * unscaled version divides that side by the screen scale, so once mapped to the screen it keeps
 * its pixel size.
 */
package jp.quatenex.linecamera.android.edit.stamp;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import jp.quatenex.linecamera.android.edit.model.Size;

/**
 * Rects around a stamp's center: its own size times zoom, and the smallest rect a finger can
 * still hit (MIN_TOUCH_DP square), each in the unscaled or the screen-scaled space.
 */
public class FocusRectCalculator {

    static final float MIN_TOUCH_DP = 48f;

    public static RectF getRect(PointF center, Size size, PointF zoomLevel) {
        float w = size.width * zoomLevel.x;
        float h = size.height * zoomLevel.y;
        return new RectF(center.x - w / 2f, center.y - h / 2f, center.x + w / 2f, center.y + h / 2f);
    }

    /**
     * The center goes through the whole matrix, translation included, but the size is scaled only
     * by the x-scale that getScale reads.
     */
    public static RectF getScaledRect(PointF center, Size size, PointF zoomLevel, Matrix screenScaleMatrix) {
        float scale = getScale(screenScaleMatrix);
        PointF c = mapCenter(center, screenScaleMatrix);
        float w = size.width * zoomLevel.x * scale;
        float h = size.height * zoomLevel.y * scale;
        return new RectF(c.x - w / 2f, c.y - h / 2f, c.x + w / 2f, c.y + h / 2f);
    }

    public static RectF getLimitedRect(Context context, PointF center, Size size, PointF zoomLevel, Matrix screenScaleMatrix) {
        // For example, with density 2 and screen scale 2: 48 dp is 96 px, so half is 96 / 2 / 2 =
        // 24. Mapped to the screen, the rect is 96 px wide.
        float half = getMinTouchSize(context) / getScale(screenScaleMatrix) / 2f;
        return new RectF(center.x - half, center.y - half, center.x + half, center.y + half);
    }

    public static RectF getScaledLimitedRect(Context context, PointF center, Size size, PointF zoomLevel, Matrix screenScaleMatrix) {
        PointF c = mapCenter(center, screenScaleMatrix);
        float half = getMinTouchSize(context) / 2f;
        return new RectF(c.x - half, c.y - half, c.x + half, c.y + half);
    }

    private static float getMinTouchSize(Context context) {
        return MIN_TOUCH_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Uses only the matrix's x-scale, as an absolute value, and falls back to 1 when it is 0,
     * which keeps the limited rect from dividing by zero.
     */
    private static float getScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X] == 0 ? 1f : Math.abs(values[Matrix.MSCALE_X]);
    }

    private static PointF mapCenter(PointF center, Matrix matrix) {
        float[] pts = {center.x, center.y};
        matrix.mapPoints(pts);
        return new PointF(pts[0], pts[1]);
    }
}

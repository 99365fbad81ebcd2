/*
 * Converts dp values and dimension resources to pixels using the display metrics of a stored
 * application Context, and offers plain geometry (distances, angles, rect rounding) and an RGB
 * colour-likeness test. setContext must run before any method that reads metrics(),
 * getDimensionPixelSize or the density; dpToPx takes its own Context instead, and the geometry and
 * colour methods need no Context at all.
 */
package jp.quatenex.common.android.utils.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * Pixel, geometry and colour helpers. setContext must run first (the application does it).
 */
public class GraphicUtils {

    /** A point no touch gives: marks "no point". */
    public static final PointF INVALID_POINT = new PointF(-1f, -1f);

    /** Colours closer than this (RGB distance) look alike. */
    static final double SIMILAR_COLOR_DISTANCE = 40;

    /**
     * Set only through setContext, which keeps the application context so that no Activity is held
     * by this static field.
     */
    private static Context context;

    public static void setContext(Context context) {
        GraphicUtils.context = context.getApplicationContext();
    }

    private static DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    public static int dipsToPixels(float dips) {
        // Adding 0.5 before the int cast rounds half up for positive results: 3 dips at density
        // 1.5 gives 4.5, plus 0.5 is 5.0, so 5 pixels; negative results are truncated toward zero
        // instead.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, metrics()) + 0.5f);
    }

    public static int dipsToPixels(int dips) {
        return dipsToPixels((float) dips);
    }

    /**
     * Unlike dipsToPixels this returns the unrounded float and uses the Context passed in rather
     * than the stored one.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getDimensionPixelSize(int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    /**
     * This is the density of the stored context's current display metrics.
     */
    public static int getDefaultDensityDpi() {
        return metrics().densityDpi;
    }

    public static float getDistance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float getDistance(float x1, float y1, float z1, float x2, float y2, float z2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static float getDistance(PointF p1, PointF p2) {
        return getDistance(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * The distance between the first two pointers of the event (0 with fewer than two).
     */
    public static float getTwoPointDistance(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return 0f;
        }
        // Only pointers 0 and 1 are measured, even when more fingers are down.
        return getDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    }

    /**
     * The angle in whole degrees (rounded) of the line from (x1, y1) to (x2, y2), against the x
     * axis.
     */
    public static int getAngle(float x1, float y1, float x2, float y2) {
        // atan2 yields -180 to 180 degrees; in screen coordinates y grows downward, so (0,0) to
        // (0,10) gives atan2(10,0), which is 90.
        return (int) Math.round(Math.toDegrees(Math.atan2(y2 - y1, x2 - x1)));
    }

    public static PointF eventToRawPointF(MotionEvent event) {
        // Raw coordinates are relative to the screen, not to the view that got the event.
        return new PointF(event.getRawX(), event.getRawY());
    }

    public static RectF ceilRectF(RectF rect) {
        // Left and top are floored while right and bottom are ceiled, so the result encloses the
        // input: (0.2, 0.7, 3.1, 4.0) becomes (0, 0, 4, 4).
        return new RectF((float) Math.floor(rect.left), (float) Math.floor(rect.top),
                (float) Math.ceil(rect.right), (float) Math.ceil(rect.bottom));
    }

    public static Rect roundRect(RectF rect) {
        Rect result = new Rect();
        // RectF.round rounds each edge to the nearest integer, so unlike ceilRectF the result can
        // be smaller than the input.
        rect.round(result);
        return result;
    }

    public static RectF rectToRectF(Rect rect) {
        return new RectF(rect);
    }

    public static boolean isSimilarColor(int color1, int color2) {
        int dr = Color.red(color1) - Color.red(color2);
        int dg = Color.green(color1) - Color.green(color2);
        int db = Color.blue(color1) - Color.blue(color2);
        // Alpha is ignored; a difference of 30 in red and 30 in green gives sqrt(1800), about
        // 42.4, which is not below 40, so those colours are not similar.
        return Math.sqrt(dr * dr + dg * dg + db * db) < SIMILAR_COLOR_DISTANCE;
    }
}

/*
 * Draws a level indicator: a bitmap rotated by the X angle and a bar shifted within a circle of
 * pixel radius by the Z angle, each swapped for a consensus bitmap when level. LevelListener
 * callbacks only store the latest raw angles. While enabled, a Handler loop every 33 ms turns
 * those angles into smoothed draw values and invalidates, and onDraw renders from those values
 * alone. Bitmaps are decoded in init, released on detach and decoded again on the next attach.
 */
package jp.quatenex.linecamera.android.shooting.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.utils.helper.BitmapHelper;
import jp.quatenex.common.android.utils.util.BitmapFactoryEx;
import jp.quatenex.common.android.utils.widget.Rotatable;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.util.LowPassFilter;
import jp.quatenex.linecamera.android.common.util.OrientationUtil;
import jp.quatenex.linecamera.android.shooting.helper.LevelListener;

/**
 * Level indicator that draws the device tilt on the X and Z axes.
 */
public class LevelView extends View implements Rotatable {
    protected static final LogObject LOG = new LogObject("njapp");

    /**
     * Magnifies Z tilt on screen: a tilt of 30 degrees already reaches the circle radius (30 / 90
     * × 3 = 1), and larger tilts hide the Z indicator.
     */
    private static float AXZ_SHOW_DEGREE_RATIO = 3f;

    private LevelListener inclinometerListener = null;

    private Bitmap indicatorAxX;
    private Bitmap consensusAxX;
    private Bitmap indicatorAxZ;
    private Bitmap baselineAxZ;
    private Bitmap consensusAxZ;
    private LowPassFilter lowpassFilterAxX;
    private LowPassFilter lowpassFilterAxZ;

    /**
     * Input angles are written by the listener and draw values by the handler loop; all start at
     * -1. After translation, drawOrientationZ holds a pixel offset rather than degrees.
     */
    private int inputOrientationX = -1;
    private int drawOrientationX = -1;
    private int orientationOffset = 0;
    private int displayOrientation = 0;
    private int inputOrientationZ = -1;
    private int drawOrientationZ = -1;
    /**
     * Pixel radius of the Z range; Z offsets beyond it are not drawn.
     */
    private int radius = 0;
    private float cx = 0;
    private float cy = 0;
    private boolean isRunning;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private Handler drawHandler;

    public LevelView(Context context) {
        super(context);
        init(context);
    }

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bitmaps released on detach are decoded again here. Only indicatorAxX is checked because
        // onDetachedFromWindow releases all five together.
        if (indicatorAxX == null || indicatorAxX.isRecycled()) {
            decodeBitmaps();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        BitmapHelper.releaseBitmapSafely(indicatorAxX);
        BitmapHelper.releaseBitmapSafely(consensusAxX);
        BitmapHelper.releaseBitmapSafely(indicatorAxZ);
        BitmapHelper.releaseBitmapSafely(baselineAxZ);
        BitmapHelper.releaseBitmapSafely(consensusAxZ);

        ImageLogger.info("InclinometerImageView.onDetachedFromWindow");

        super.onDetachedFromWindow();
    }

    private void decodeBitmaps() {
        indicatorAxX = BitmapFactoryEx.decodeResource(getResources(), R.drawable.take_option_inclinometer_01);
        consensusAxX = BitmapFactoryEx.decodeResource(getResources(), R.drawable.take_option_inclinometer_02);
        indicatorAxZ = BitmapFactoryEx.decodeResource(getResources(), R.drawable.take_option_inclinometer_z_01);
        baselineAxZ = BitmapFactoryEx.decodeResource(getResources(), R.drawable.take_option_inclinometer_z_01_bg);
        consensusAxZ = BitmapFactoryEx.decodeResource(getResources(), R.drawable.take_option_inclinometer_z_02);
    }

    private void init(Context context) {
        decodeBitmaps();
        radius = getResources().getDimensionPixelSize(R.dimen.inclinometer_axis_z_range);

        displayOrientation = OrientationUtil.getDisplayRotation(context);
        lowpassFilterAxX = new LowPassFilter(10, displayOrientation);
        lowpassFilterAxZ = new LowPassFilter(10, 0);

        // Callbacks only record the latest angle, with X offset by the display rotation;
        // normalizing and smoothing happen later in the handler loop.
        inclinometerListener = new LevelListener(context, 2) {

            @Override
            public void onAxXOrientationChanged(int degree) {
                inputOrientationX = displayOrientation + degree;
            }

            @Override
            public void onAxZOrientationChanged(int degree) {
                inputOrientationZ = degree;
            }
           };
        isRunning = false;
        // Handler() binds to the looper of the thread running init, so handleMessage runs there
        // and can call invalidate directly. Each message posts the next one 33 ms later while
        // isRunning is true.
        drawHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                drawOrientationX = translateToDrawValueAxX(inputOrientationX);
                drawOrientationZ = translateToDrawValueAxZ(inputOrientationZ);
                invalidate();
                if(isRunning) {
                    sendEmptyMessageDelayed(0, 33);
                }
            }
        };
    }

    /**
     * Enabling removes any pending message before posting, so repeated calls do not start a second
     * loop. Disabling only clears isRunning, so one pending message still draws before the loop
     * stops.
     */
    public void enableOrientationEventListener(boolean isEnable) {
        if(isEnable){
            inclinometerListener.enable();
            isRunning = true;
            drawHandler.removeMessages(0);
            drawHandler.sendEmptyMessageDelayed(0, 33);
        } else {
            inclinometerListener.disable();
            isRunning = false;
        }
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        orientationOffset = OrientationUtil.getNormalizedOrientation(degree);
    }

    @Override
    public void onDraw(Canvas canvas) {
        cx = getWidth() / 2.0f;
        cy = getHeight() / 2.0f;
        // Within 2 degrees of orientationOffset, the consensus bitmap is drawn at exactly
        // orientationOffset, snapping the indicator into place.
        if(isConsensusAxXHorizontal(drawOrientationX)) {
            drawConsensusAxX(canvas, paint);
        } else {
            drawIndicatorAxX(canvas, paint);
        }
        drawBaseLineAxZ(canvas, paint);
        // drawIndicatorAxZ takes a square root of radius² − offset², so the offset must not exceed
        // radius.
        if(Math.abs(drawOrientationZ) <= radius){
            if(isConsensusAxZHorizontal(drawOrientationZ)) {
                drawConsensusAxZ(canvas, paint);
            } else {
                drawIndicatorAxZ(canvas, paint);
            }
        }
    }

    private boolean isConsensusAxXHorizontal(float input){
        float distance = calculateAxXDistance(orientationOffset, (int) input);
        return Math.abs(distance) <= 2;
    }

    private boolean isConsensusAxZHorizontal(int input){
        // The Z value is already a pixel offset here, so level means within 1 pixel of the centre.
        int distance = Math.abs(input);
        return distance <= 1;
    }

    /**
     * The baseline, the Z bar and the X indicator all rotate by the smoothed X angle, so the Z
     * parts stay aligned with the X indicator.
     */
    private void drawBaseLineAxZ(Canvas canvas, Paint paint) {
        canvas.save();
        canvas.rotate(-drawOrientationX, cx, cy);
        drawBitmapInCenter(canvas, baselineAxZ, paint);
        canvas.restore();
    }

    private void drawConsensusAxX(Canvas canvas, Paint paint){
        canvas.save();
        canvas.rotate(-orientationOffset, cx, cy);
        drawBitmapInCenter(canvas, consensusAxX, paint);
        canvas.restore();
    }

    private void drawConsensusAxZ(Canvas canvas, Paint paint){
        canvas.save();
        canvas.rotate(-drawOrientationX, cx, cy);
        drawBitmapInCenter(canvas, consensusAxZ, paint);
        canvas.restore();
    }

    private void drawIndicatorAxX(Canvas canvas, Paint paint) {
        canvas.save();
        canvas.rotate(-drawOrientationX, cx, cy);
        drawBitmapInCenter(canvas, indicatorAxX, paint);
        canvas.restore();
    }

    /**
     * Moves the bar by its pixel offset and narrows it to the circle's chord at that height,
     * sqrt(r² − z²). With radius 100 and offset 80 the half limit is 60, so a bar 150 wide is
     * squeezed to 120. The whole bitmap is scaled into dst, not cropped.
     */
    private void drawIndicatorAxZ(Canvas canvas, Paint paint) {

        canvas.save();
        canvas.rotate(-drawOrientationX, cx, cy);
        canvas.translate(0, drawOrientationZ);
        float limitHalfWidth = (float) Math.sqrt(radius*radius - drawOrientationZ*drawOrientationZ);
        float halfWidth = indicatorAxZ.getWidth()/2.0f;
        float halfHeight = indicatorAxZ.getHeight()/2.0f;
        float scaleDownHalfWidth = 0;
        if(limitHalfWidth < halfWidth) {
            scaleDownHalfWidth = halfWidth - limitHalfWidth;
        }
        Rect src = new Rect(0, 0, indicatorAxZ.getWidth(), indicatorAxZ.getHeight());
        RectF dst = new RectF(
                cx-halfWidth+scaleDownHalfWidth,
                cy-halfHeight,
                cx+halfWidth-scaleDownHalfWidth,
                cy+halfHeight);
        canvas.drawBitmap(indicatorAxZ, src, dst, paint);
        canvas.restore();
    }

    private void drawBitmapInCenter(Canvas canvas, Bitmap bitmap, Paint paint) {

        canvas.drawBitmap(
                bitmap,
                cx - bitmap.getWidth()/2.0f,
                cy - bitmap.getHeight()/2.0f,
                paint);

    }

    /**
     * Steps drawOrientationX toward the new angle instead of jumping. The signed distance is
     * filtered, turned into a step of at most 4 degrees, added, and the sum normalized. Only
     * normalized input above -1 is processed; anything else is returned as is.
     */
    private int translateToDrawValueAxX(int input) {
        int result = OrientationUtil.getNormalizedOrientation(input);
        if(result > -1){
            int distance = calculateAxXDistance(drawOrientationX, result);
            distance = lowpassFilterAxX.normalize(distance);
            int deltaOrientationX = calculateDeltaOrientation(distance);
            drawOrientationX += deltaOrientationX;
            result = OrientationUtil.getNormalizedOrientation(drawOrientationX);
        }
        return result;
    }

    /**
     * Step per 33 ms tick: a distance of ±1 holds still, beyond ±45 moves 4, and otherwise the
     * step is distance / 15 plus one away from zero, so 20 gives 2 and -44 gives -3.
     */
    private int calculateDeltaOrientation(int distance) {
        int deltaValue = 0;
        if (Math.abs(distance) == 1) {
            deltaValue =  0;
        } else if(distance > 45) {
            deltaValue =  4;
        } else if(distance < -45) {
            deltaValue =  -4;
        } else if(distance > 0) {
            deltaValue =  (distance / 15) + 1;
        } else if(distance < 0) {
            deltaValue =  (distance / 15) - 1;
        }
        return deltaValue;
    }

    /**
     * Signed difference from degree1 to degree2, unwrapped across 0/360 when one angle is below 90
     * and the other above 270. For example, 10 to 350 gives -20 and 350 to 5 gives 15, while any
     * other pair is a plain difference, so 80 to 280 gives 200.
     */
    private int calculateAxXDistance(int degree1, int degree2){
        if(degree1 < 90 && degree2 > 270){
            degree2 = degree2 - 360;
        }
        if(degree1 > 270 && degree2 < 90){
            degree2 = degree2 + 360;
        }
        return degree2 - degree1;
    }


    /**
     * Folds the angle into a signed tilt of up to 90 degrees: 30 stays 30, 350 becomes -10, 100
     * becomes 80 and 200 becomes -20. Exactly 0, 90 or 180 match no branch and give 0. The tilt is
     * then scaled to pixels, so 10 with radius 100 gives 10 / 90 × 100 × 3 = 33 before smoothing.
     */
    private int translateToDrawValueAxZ(int input) {
        input = OrientationUtil.getNormalizedOrientation(input);
        int result = 0;
        if(input > 0 && input < 90){
            result = input;
        } else if(input > 270){
            result = input - 360;
        } else if(input > 90 && input < 180) {
            result = 180 - input;
        } else if(input > 180) {
            result = 180 - input;
        }

        result = (int)(((float)result/90.0f) * radius * AXZ_SHOW_DEGREE_RATIO);

        return lowpassFilterAxZ.normalize(result);
    }
}

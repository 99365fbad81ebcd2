/*
 * Draws the tap-to-focus bracket: four corner marks around a point that shrink in, then pulse
 * while focusing, or hold and fade once a result is known. setFocusPoint starts a 200 ms
 * scale-down and marks FOCUSING, and setFocusResult switches to SUCCESS or FAIL. onDraw derives
 * size, colour and alpha from the animation timestamps kept in fields, and it reschedules itself
 * every 30 ms while anything animates. When the controller exposes a draggable rectangle, its
 * centre replaces the tapped point, a small cross is drawn there, and fade-out is skipped.
 * setFocusCtrl and setTC must be called before the first draw, because onDraw dereferences both.
 */
package jp.quatenex.linecamera.android.shooting.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.util.MetricUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.shooting.controller.FocusCtrl;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;

public class FocusView extends View {

    private static final LogObject LOG = new LogObject("FocusController");
    /**
     * Delay in milliseconds between self-scheduled redraws while an animation runs, roughly 33
     * frames per second.
     */
    static final int DELAY_FOR_INVALIDATE = 30;

    static final int SCALE_ANIMATION_DURATION = 200;
    static final int FAIL_FADE_OUT_DUR = 200;
    static final int SUCCESS_FADE_OUT_DUR = 150;
    private FocusCtrl focusCtrl;
    private float cornerLength;
    private float focusHalfLength;
    private float strokeWidth;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Fills with DST_OUT, so whatever it draws removes strokes already in the layer instead of
     * adding colour; drawFocus uses it to cut the square's sides into corners.
     */
    private Paint paintForErase = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private RectF focusRect;
    private RectF outRect1;
    private RectF outRect2;

    Path path = new Path();

    private PointF focusPoint;
    PointF tempPoint = new PointF();

    private RectF draggableRect;
    private boolean isDraggable;

    /**
     * These timestamps use the clock of AnimationUtils.currentAnimationTimeMillis, and 0 means not
     * set. clearFocusPoint restores 0, and drawFocusRect tests for it before scheduling the
     * fade-out.
     */
    private long scaleDownAnimationBeginTime;
    private long scaleDownAnimationEndTime;
    private long fadeOutAnimationStartTime;
    private long fadeOutAnimationEndTime;

    FocusStatus focusStatus = FocusStatus.IDLE;

    FocusSize focusSize = FocusSize.BIG;

    private PointF defaultCenter = new PointF();
    private TakeCtrl tc;

    /**
     * Bracket colour per status, read from theme attributes. color is filled only by buildColor
     * and lives on the enum constants, so every FocusView shares it.
     */
    public static enum FocusStatus {
        IDLE(R.attr.color_fg01_01),
        FOCUSING(R.attr.color_fg01_01),
        SUCCESS(R.attr.color_cm01_06),
        FAIL(R.attr.color_fg04_01);

        public int color;
        final int colorAttr;

        private FocusStatus(int colorAttr) {
            this.colorAttr = colorAttr;
        }

        public static void buildColor() {
            for (FocusStatus status : FocusStatus.values()) {
                status.buildColorValue();
            }
        }

        private void buildColorValue() {
            this.color = SkinHelper.getColorFromAttr(colorAttr);
        }
    }

    /**
     * Bracket side lengths per size. The dp values are fixed, and each FocusView's init converts
     * them into the shared pixel fields that the scale-down animates between.
     */
    public enum FocusSize {
        BIG(84f, 60f),
        SMALL(60f, 18f);

        public final float maxLengthInDp;
        public final float minLengthInDp;

        public float maxLength;
        public float minLength;

        private FocusSize(float maxLength, float minLength) {
            this.maxLengthInDp = maxLength;
            this.minLengthInDp = minLength;
        }
    }

    public FocusView(Context context) {
        super(context);
        init(context);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs from every constructor, so pixel metrics, both paints and the status colours are ready
     * before the first draw.
     */
    private void init(Context context) {
        cornerLength = MetricUtils.dpToPx(context, 15f);
        focusHalfLength = MetricUtils.dpToPx(context, 4f);
        strokeWidth = MetricUtils.dpToPx(context, 1f);

        for (FocusSize type : FocusSize.values()) {
            type.maxLength = MetricUtils.dpToPx(context, type.maxLengthInDp);
            type.minLength = MetricUtils.dpToPx(context, type.minLengthInDp);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);

        paintForErase.setStyle(Paint.Style.FILL);
        paintForErase.setColor(Color.WHITE);
        paintForErase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        FocusStatus.buildColor();
    }

    public void setTC(TakeCtrl tc) {
        this.tc = tc;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws into an offscreen layer so the DST_OUT erase in drawFocus removes only the
        // bracket's own strokes, not what lies under the view.
        int sc = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

        // Refreshed every frame because the controller's draggable rectangle can change or
        // disappear between draws; isDraggable follows it.
        buildDraggableRect();

        drawFocusRect(canvas);
        drawDraggableFocusRect(canvas);

        canvas.restoreToCount(sc);
    }

    private void buildDraggableRect() {
        draggableRect = focusCtrl.getDraggableGlobalFocusRect();

        isDraggable = (draggableRect != null);
    }

    /**
     * Draws a plus sign at the draggable rectangle's centre with arms of 4 dp each way, using the
     * colour and alpha that drawFocusRect last set on paint.
     */
    private void drawDraggableFocusRect(Canvas canvas) {
        if (draggableRect == null) {
            return;
        }

        final float x = draggableRect.centerX();
        final float y = draggableRect.centerY();

        path.reset();

        path.moveTo(x - focusHalfLength, y);
        path.lineTo(x + focusHalfLength, y);

        path.moveTo(x, y - focusHalfLength);
        path.lineTo(x, y + focusHalfLength);

        canvas.drawPath(path, paint);
    }

    private int getFocusColor() {
        // An idle bracket over a draggable rectangle takes the success colour; otherwise the
        // colour follows the status.
        return (isDraggable && focusStatus.equals(FocusStatus.IDLE)) ? FocusStatus.SUCCESS.color : focusStatus.color;
    }

    private void drawFocusRect(Canvas canvas) {

        PointF focusPoint = getFocusPoint();

        if (focusPoint == null)
            return;


        final FocusSize size = getFocusSize();

        final long currentTime = AnimationUtils.currentAnimationTimeMillis();
        // Scale-down progress runs from 0 to 1 over 200 ms. For BIG, the half side shrinks from 42
        // dp at 0 to 30 dp at 1, passing 36 dp at 0.5.
        final float scaleDownAnimationValue = getNormalizedTime(currentTime, scaleDownAnimationBeginTime, SCALE_ANIMATION_DURATION);
        float length = getSide(scaleDownAnimationValue, size.maxLength, size.minLength);

        paint.setColor(getFocusColor());

        int alpha = 255;

        if (currentTime >= scaleDownAnimationEndTime) {
            if (focusStatus != FocusStatus.IDLE) {

                // After the scale-down, a SUCCESS or FAIL result schedules its fade-out only once,
                // starting 1000 ms later and lasting 200 ms for FAIL or 150 ms for SUCCESS.
                // FOCUSING matches no case and leaves the start at 0.
                if (fadeOutAnimationStartTime == 0) {
                    switch (focusStatus) {
                    case FAIL:
                        fadeOutAnimationStartTime = currentTime + 1000;
                        fadeOutAnimationEndTime = fadeOutAnimationStartTime + FAIL_FADE_OUT_DUR;
                        break;
                    case SUCCESS:
                        fadeOutAnimationStartTime = currentTime + 1000;
                        fadeOutAnimationEndTime = fadeOutAnimationStartTime + SUCCESS_FADE_OUT_DUR;
                        break;

                    }
                }

                // A failed bracket grows back from the min to the max size during the same 200 ms
                // in which it fades.
                if (focusStatus == FocusStatus.FAIL) {
                    float normalizedTimeForShake = getNormalizedTime(currentTime, fadeOutAnimationStartTime, FAIL_FADE_OUT_DUR);
                    length = getSide(normalizedTimeForShake, size.minLength, size.maxLength);
                }
            }

            // While focusing after the scale-down, alpha pulses with getFocusingNormalizedValue;
            // for example, 0.8 gives 204.
            if(focusStatus.equals(FocusStatus.FOCUSING)) {
                alpha = (int) (getFocusingNormalizedValue(currentTime) * 255);
            }
        }

        boolean animationIsRunning = (focusStatus != FocusStatus.IDLE);

        updateRect(length, focusPoint);

        paint.setAlpha(alpha);

        // Fade-out and the unconditional redraw apply only without a draggable rectangle. With
        // one, the bracket stays and redraws only while the status is not IDLE.
        if (!isDraggable) {
            if (fadeOutAnimationStartTime != 0 && currentTime >= fadeOutAnimationStartTime) {

                float value = getNormalizedTime(currentTime,
                        fadeOutAnimationStartTime,
                        (fadeOutAnimationEndTime - fadeOutAnimationStartTime)
                        );

                // At the end of the fade, the point is cleared, status returns to IDLE and nothing
                // is drawn, so the repost is skipped and redrawing stops.
                if (value == 1f) {
                    clearFocusPoint();
                    return;
                }

                alpha = (int) ((1 - value) * 255f);

                paint.setAlpha(alpha);
            }

            animationIsRunning = true;
        }

        drawFocus(canvas);

        if (animationIsRunning) {
            postInvalidateDelayed(DELAY_FOR_INVALIDATE);
        }
    }

    /**
     * Strokes a square whose half side is the corner length plus the animated half size, then
     * erases a band twice the half size wide across the middle of each side. What remains are four
     * L-shaped corners whose arms are cornerLength long.
     */
    private void drawFocus(Canvas canvas) {
        canvas.drawRect(focusRect, paint);
        canvas.drawRect(outRect1, paintForErase);
        canvas.drawRect(outRect2, paintForErase);
    }

    /**
     * Alpha factor for the focusing pulse, repeating every 400 ms after the scale-down ends. It
     * falls linearly from 1 to 0.6 over the first 200 ms, then rises from 0.5 to 1; at 100 ms it
     * is 0.8, and at 300 ms it is 0.75.
     */
    private float getFocusingNormalizedValue(long currentTime) {
        if (currentTime <= scaleDownAnimationEndTime) {
            return 1f;
        }

        long cycleTime = (currentTime - scaleDownAnimationEndTime) % 400;

        if(cycleTime <= 200) {
            return 1f - 0.4f*cycleTime/200;
        }

        return 0.5f*(cycleTime - 200) / 200 + 0.5f;
    }

    /**
     * Clamped progress of currentTime through begin to begin plus duration, giving 0 before and 1
     * after. With begin 1000, duration 200 and current 1050, it returns 0.25.
     */
    private float getNormalizedTime(final long currentTime, final long begin, final long duration) {
        final long end = begin + duration;

        if (currentTime <= begin) {
            return 0f;
        }

        if (currentTime >= end) {
            return 1f;
        }

        return (float) (currentTime - begin) / duration;
    }

    /**
     * Linear blend of two full side lengths that returns half a side: v of 0 gives beginSize / 2
     * and v of 1 gives endSize / 2.
     */
    private float getSide(float v, final float beginSize, final float endSize) {
        return (beginSize / 2) * (1f - v) + (endSize / 2) * v;
    }

    /**
     * No bracket is drawn while a sticker popup is shown. A draggable rectangle's centre wins over
     * the tapped point and is returned in the reused tempPoint, which the next call overwrites.
     */
    PointF getFocusPoint() {

        if (tc.vm.getPopupType().isSticker()) {
            return null;
        }

        if (draggableRect != null) {
            tempPoint.set(draggableRect.centerX(), draggableRect.centerY());
            return tempPoint;
        }

        return focusPoint;
    }

    /**
     * A null point is ignored while a scale-down or fade-out is still running, so a
     * default-centred refocus cannot cut them short. Otherwise all timing resets and a new
     * scale-down starts now.
     */
    public void setFocusPoint(PointF focusPoint) {

        final long currentTime = AnimationUtils.currentAnimationTimeMillis();
        if (focusPoint == null
                && (
                        (scaleDownAnimationEndTime > currentTime)
                    || (fadeOutAnimationEndTime > currentTime)
                )
        ) {
            LOG.warn("ignore setFocusPoint");
            return;
        }

        clearFocusPoint();
        setFocusStatus(FocusStatus.FOCUSING);

        if (focusPoint == null) {
            focusPoint = defaultCenter;
        }

        // Stores a copy, so later changes to the caller's object do not move the bracket.
        this.focusPoint = new PointF(focusPoint.x, focusPoint.y);

        this.scaleDownAnimationBeginTime = AnimationUtils.currentAnimationTimeMillis();
        this.scaleDownAnimationEndTime = scaleDownAnimationBeginTime + SCALE_ANIMATION_DURATION;

        invalidate();
    }

    public void setFocusSize(FocusSize focusSize) {
        this.focusSize = focusSize;
    }

    public boolean isTouching() {
        if (draggableRect == null) {
            return false;
        }

        return tc.cm.isTouching();
    }

    /**
     * Order of precedence: a sticker popup keeps the size last set. Otherwise touching gives BIG,
     * then a draggable rectangle or an active touch-shot type gives SMALL, else the size last set,
     * which is BIG by default.
     */
    public FocusSize getFocusSize() {
        if(tc.vm.getPopupType().isSticker()) {
            return focusSize;
        }

        return isTouching() ? FocusSize.BIG :
            (isDraggable || tc.tm.getEffectiveTouchShotType().isOn()) ? FocusSize.SMALL :
                focusSize;

    }

    public void setFocusCtrl(FocusCtrl focusCtrl) {
        this.focusCtrl = focusCtrl;
        invalidate();
    }

    public void setFocusResult(boolean success) {

        // With no point shown, setFocusPoint(null) first places the bracket at the default centre
        // so the result has something to display.
        if (focusPoint == null) {
            setFocusPoint(null);
        }

        setFocusStatus(success ? FocusStatus.SUCCESS : FocusStatus.FAIL);

    }


    private void setFocusStatus(FocusStatus focusStatus) {

        this.focusStatus = focusStatus;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Recomputed on every layout with integer halves, so a width of 1081 gives x 540. This
        // replaces any point passed earlier to setDefaultCenter.
        defaultCenter = new PointF(getWidth()/2, getHeight()/2);
        super.onLayout(changed, left, top, right, bottom);
    }

    private void updateRect(float focusHalfSize, PointF focusPoint) {

        // Outer half side of the square: with 15 dp corners and a BIG half size of 30 dp after the
        // scale-down, it is 45 dp.
        final float outSide = cornerLength + focusHalfSize;

        focusRect = new RectF(focusPoint.x - outSide, focusPoint.y - outSide,
                focusPoint.x + outSide, focusPoint.y + outSide);

        // Both erase bands extend one stroke width beyond the square, so the part of each stroke
        // lying outside the square is erased as well.
        outRect1 = new RectF(focusPoint.x - focusHalfSize, focusPoint.y - outSide - strokeWidth,
                focusPoint.x + focusHalfSize, focusPoint.y + outSide + strokeWidth);

        outRect2 = new RectF(focusPoint.x - outSide - strokeWidth, focusPoint.y - focusHalfSize,
                focusPoint.x + outSide + strokeWidth, focusPoint.y + focusHalfSize);
    }

    /**
     * Resets every timestamp to 0 and the status to IDLE. With focusPoint null, drawFocusRect
     * draws nothing unless a draggable rectangle supplies a centre.
     */
    public void clearFocusPoint() {
        focusPoint = null;
        scaleDownAnimationBeginTime = scaleDownAnimationEndTime = 0;
        fadeOutAnimationStartTime = fadeOutAnimationEndTime = 0;
        setFocusStatus(FocusStatus.IDLE);
    }

    public void setDefaultCenter(PointF point) {
        // Writes into the current defaultCenter object, which the next layout replaces.
        defaultCenter.set(point.x, point.y);
    }

}

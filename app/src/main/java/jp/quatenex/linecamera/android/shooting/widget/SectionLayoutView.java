/*
 * Draws a shooting guide of frame sections. The section being shot pulses with a fill colour,
 * sections before it get a solid end fill, and every merged section is outlined on top. All data
 * comes from a SectionGuideInfo, replaced through setGuideModel, which also sets the rotation
 * target and may restart the pulse clock. onDraw rotates the canvas and can centre a box of
 * maxHeight sized by the model's aspect ratio. It then fills, outlines, and invalidates itself
 * while the model reports needToAnimate().
 */
package jp.quatenex.linecamera.android.shooting.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import jp.quatenex.common.android.utils.helper.ViewHelper;
import jp.quatenex.common.android.utils.widget.RotatableHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.shooting.model.SectionGuideInfo;
import jp.quatenex.linecamera.android.shooting.model.SectionLayout;

public class SectionLayoutView extends View {

    /**
     * Shared rounding of radius 10 px for outlines when rounded lines are on.
     */
    private static final CornerPathEffect cornerPathEffect = new CornerPathEffect(10);

    /**
     * setSectionLayout writes into whatever model is held here: the cloned default guide until
     * setGuideModel stores the caller's object.
     */
    SectionGuideInfo guideModel = (SectionGuideInfo) SectionGuideInfo.defaultGuide.clone();
    Paint linePaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    Paint endFillPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    Paint progressFillPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

    int lineColor;
    int lineSelectedColor;
    int strokeSize = 2;
    int maxHeight = 0;

    /**
     * Animation-clock time from which pulse cycles are counted; it stays 0 until setGuideModel
     * resets it.
     */
    long greenFillAnimationBeginTime = 0L;
    private static final int ANIMATION_DURATION = 2000;

    private RotatableHelper helper;
    private boolean roundedLine;

    public SectionLayoutView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        helper = new RotatableHelper(this);
        init(context, attrs);
    }

    public SectionLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new RotatableHelper(this);
        init(context, attrs);
    }

    public SectionLayoutView(Context context) {
        super(context);
        helper = new RotatableHelper(this);
        init(context, null);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    private void init(Context context, AttributeSet attrs) {
        ViewHelper.setLayerTypeToSoftware(this);
        if(attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomElement, 0, 0);
            try {
                // Both are read as pixel sizes, and the field initial values serve as defaults.
                strokeSize = ta.getDimensionPixelSize(R.styleable.CustomElement_lineSize, strokeSize);
                maxHeight = ta.getDimensionPixelSize(R.styleable.CustomElement_maximumHeight, maxHeight);
            } finally {
                ta.recycle();
            }

        }
        lineColor = SkinHelper.getColorFromAttr(R.attr.color_fg02_01, Color.WHITE);
        lineSelectedColor = SkinHelper.getColorFromAttr(R.attr.color_cm01_06, Color.WHITE);

        linePaint.setStrokeWidth(strokeSize);
        linePaint.setStyle(Paint.Style.STROKE);

        endFillPaint.setColor(SkinHelper.getColorFromAttr(R.attr.color_bg01_06, Integer.MAX_VALUE));
        endFillPaint.setStrokeWidth(0);
        endFillPaint.setStyle(Style.FILL);

        progressFillPaint.setColor(SkinHelper.getColorFromAttr(R.attr.color_p1_01, 0xff2ee84d));
        progressFillPaint.setStrokeWidth(0);
        progressFillPaint.setStyle(Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        canvas.rotate(-helper.updateCurrentDegreeAndView(), w / 2, h / 2);
        // Shifts by half the stroke while paths are built strokeSize smaller, so a stroke centred
        // on the path edge stays inside the box.
        canvas.translate(strokeSize / 2, strokeSize / 2);

        int bitmapWidth = w;
        int bitmapHeight = h;

        // maxHeight 300 with aspectRatio 0.75 in a 400 x 400 view gives a 225 x 300 box offset by
        // (87, 50).
        if (maxHeight > 0) {
            bitmapHeight = maxHeight;
            bitmapWidth = Math.round(maxHeight * guideModel.aspectRatio);
            int left = (w - bitmapWidth) / 2;
            int top = (h - bitmapHeight) / 2;
            canvas.translate(left, top);
        }

        // Fills go first so that the outlines are drawn over them.
        fillPath(canvas, bitmapWidth, bitmapHeight);

        drawPath(canvas, bitmapWidth, bitmapHeight);

        // Queuing another frame while the model animates is what advances the pulse.
        if (guideModel.needToAnimate())
            invalidate();
    }

    private void fillPath(Canvas canvas, int width, int height) {
        int sectionIdx = 0;
        // Walks the sections in getOrderedSection order, with idx and sectionIdx advancing
        // together. The one at the model's sectionIdx pulses, earlier ones get the end fill, and
        // later ones stay empty.
        for (int idx = 0; idx < guideModel.sectionLayout.sections.length; idx++) {
            Path path = guideModel.getOrderedSection()[idx].buildPath(width - strokeSize, height - strokeSize);
            if (guideModel.sectionIdx == sectionIdx) {
                updateGreenFillPaint();
                canvas.drawPath(path, progressFillPaint);
            }

            if (guideModel.sectionIdx > sectionIdx) {
                canvas.drawPath(path, endFillPaint); //white background
            }

            ++sectionIdx;
        }
    }

    /**
     * Outlines the merged sections rather than the single ones and returns how many were drawn,
     * equal to mergedSections.length.
     */
    private int drawPath(Canvas canvas, int width, int height) {
        int sectionIdx = 0;
        for (int idx = 0; idx < guideModel.sectionLayout.mergedSections.length; idx++) {
            SectionLayout.Section section = guideModel.sectionLayout.mergedSections[idx];
            Path path = section.buildPath(width - strokeSize, height - strokeSize);

            if (isPressed()) {
                linePaint.setColor(lineSelectedColor);
            } else {
                linePaint.setColor(lineColor);
            }

            boolean supportRoundedStroke = section.points.length >= 4;
            // Rounding applies only to sections of four or more points with roundedLine on.
            // Otherwise the effect is cleared, because linePaint is shared by every section.
            if (supportRoundedStroke && roundedLine) {
                linePaint.setPathEffect(cornerPathEffect);
            } else {
                linePaint.setPathEffect(null);
            }
            canvas.drawPath(path, linePaint);
            ++sectionIdx;
        }
        return sectionIdx;
    }

    private void updateGreenFillPaint() {
        float normalizedTime = getNormalizedTime();
        // At norm 0.2, getValue gives 0.5, so alpha is 127.
        int alpha = (int) (255 * getValue(normalizedTime));
        progressFillPaint.setAlpha(alpha);
    }

    private float getNormalizedTime() {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        // Fraction of the 2000 ms cycle: 2500 ms after the begin time gives 500 / 2000 = 0.25.
        long animationCycleTime = (currentTime - greenFillAnimationBeginTime) % ANIMATION_DURATION;
        return animationCycleTime / ((float) ANIMATION_DURATION);
    }

    private float getValue(float norm) {
        // Envelope: 0 for the first 10 percent (200 ms), a linear rise to 1 by 30 percent, a hold
        // to 50 percent, a linear fall to 0 by 70 percent, then 0. Norm 0.6 gives 1 - 0.1 / 0.2 =
        // 0.5.
        if (norm < 0.1f) {
            return 0f;
        } else if (norm >= 0.1f && norm < 0.3f) {
            return (norm - 0.1f) / 0.2f;
        } else if (norm >= 0.3f && norm < 0.5f) {
            return 1.0f;
        } else if (norm >= 0.5f && norm < 0.7f) {
            return 1.0f - (norm - 0.5f) / 0.2f;
        } else {
            return 0f;
        }
    }

    public void setSectionLayout(SectionLayout sectionLayout) {
        guideModel.sectionLayout = sectionLayout;
        invalidate();
    }

    public void setGuideModel(SectionGuideInfo model) {
        // The old model, given the new one, decides whether the pulse restarts; if it does, the
        // next frame starts the cycle at its dark phase.
        if (guideModel.needToUpdateGreenFillAnimationBeginTime(model)) {
            greenFillAnimationBeginTime = AnimationUtils.currentAnimationTimeMillis();
        }
        // The caller's object is stored as is, and the helper turns the view toward its degree
        // with animation.
        guideModel = model;
        helper.setOrientation(model.getDegree(), true);
        invalidate();
    }

    public void setRoundedLine(boolean roundedLine) {
        this.roundedLine = roundedLine;
    }
}

/*
 * Draws a round shutter button as a filled circle with a thin transparent ring cut through it,
 * tinted by the skin colour and dimmed by alpha for pressed or disabled state. onSizeChanged
 * computes the geometry that onDraw reads. The fill paint is shared state: the state setters
 * change its alpha, and the colour setters change its colour while keeping that alpha.
 */
package jp.quatenex.linecamera.android.shooting.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.common.skin.StateGuide;

public class ShutterButton extends View {
    private float centerX;
    private float centerY;
    private float radius;
    /**
     * Radius of the cut ring, 0.86 of the outer radius, so the ring sits just inside the edge of
     * the fill.
     */
    private float radiusForLine;

    Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShutterButton(Context context) {
        super(context);
        init(context, null);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setClickable(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(SkinHelper.getColorFromAttr(R.attr.color_p2_01));

        // the ring is punched out of the filled circle
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.TRANSPARENT);
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // One density-independent pixel converted to pixels, so the ring keeps the same physical
        // width on any screen.
        linePaint.setStrokeWidth(GraphicUtils.dipsToPixels((float) 1));
    }

    @Override
    public void setPressed(boolean pressed) {
        circlePaint.setAlpha(pressed ? StateGuide.PRESSED_ALPHA : StateGuide.NORMAL_ALPHA);
        super.setPressed(pressed);
    }

    @Override
    public void setEnabled(boolean enabled) {
        circlePaint.setAlpha(enabled ? StateGuide.NORMAL_ALPHA : StateGuide.DISABLED_ALPHA);
        super.setEnabled(enabled);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;

        // The circle fits the shorter side; for a 120 by 100 view the radius is 50 and the ring
        // radius 43.
        radius = Math.min(w, h) / 2;
        radiusForLine = radius * 0.86f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An offscreen layer keeps the CLEAR ring acting only on the circle just drawn rather than
        // on what lies beneath the view; restoreToCount composites it back.
        int sc = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

        canvas.drawCircle(centerX, centerY, radius, circlePaint);
        canvas.drawCircle(centerX, centerY, radiusForLine, linePaint);

        canvas.restoreToCount(sc);
    }

    public void updateColor(SkinType skinType) {
        // setColor replaces alpha with the colour's own, so the current state alpha is saved and
        // restored.
        int alpha = circlePaint.getAlpha();
        circlePaint.setColor(SkinStyleHelper.getThemeColor(skinType, R.attr.color_p2_01));
        circlePaint.setAlpha(alpha);
        invalidate();
    }

    public void setFullMode(boolean fullMode) {
        int alpha = circlePaint.getAlpha();
        if (fullMode) {
            circlePaint.setColor(SkinHelper.getColorFromAttr(R.attr.color_cm02_01));
        } else {
            circlePaint.setColor(SkinHelper.getColorFromAttr(R.attr.color_p2_01));
        }
        circlePaint.setAlpha(alpha);
        invalidate();
    }
}

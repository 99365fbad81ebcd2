/*
 * Draws a dashed focus rectangle with short corner brackets inside a given rect. The paints are
 * built once in the constructor using the skin colour. draw insets the rect, strokes the dashed
 * outlines, then overlays the corner brackets computed by getCornerPts.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;

public class DottedRectDrawer {

    private Paint dashedOutsideLineFocusPaint;
    private Paint dashedInsideLineFocusPaint;
    private Paint cornerFocusPaint;

    public DottedRectDrawer() {
        // Dashes are 5 px on and 5 px off, starting at phase 2; the same effect is shared by both
        // dashed paints.
        DashPathEffect dashPath = new DashPathEffect(new float[] { 5, 5 }, 2);
        dashedOutsideLineFocusPaint = new Paint();
        dashedOutsideLineFocusPaint.setColor(SkinHelper.getColorFromAttr(R.attr.color_bg01_04));
        dashedOutsideLineFocusPaint.setStrokeWidth(3f);
        dashedOutsideLineFocusPaint.setStyle(Paint.Style.STROKE);
        dashedOutsideLineFocusPaint.setAntiAlias(true);
        dashedOutsideLineFocusPaint.setPathEffect(dashPath);

        dashedInsideLineFocusPaint = new Paint();
        dashedInsideLineFocusPaint.setColor(Color.TRANSPARENT);
        dashedInsideLineFocusPaint.setStrokeWidth(2f);
        dashedInsideLineFocusPaint.setStyle(Paint.Style.STROKE);
        dashedInsideLineFocusPaint.setAntiAlias(true);
        dashedInsideLineFocusPaint.setPathEffect(dashPath);

        cornerFocusPaint = new Paint();
        cornerFocusPaint.setColor(SkinHelper.getColorFromAttr(R.attr.color_bg01_04));
        cornerFocusPaint.setStrokeWidth(3f);
        cornerFocusPaint.setStyle(Paint.Style.STROKE);
        cornerFocusPaint.setAntiAlias(true);
    }

    public void draw(Canvas canvas, RectF dottedRect) {
        // An empty or inverted rect draws nothing.
        if (dottedRect.width() <= 0 || dottedRect.height() <= 0) {
            return;
        }
        
        // Insetting by 1.5 px, half of the 3 px stroke, puts the outer edge of the centred stroke
        // exactly on the rect border.
        RectF outsideFocusRect = new RectF(dottedRect.left + 1.5f, dottedRect.top + 1.5f, dottedRect.right - 1.5f,
                dottedRect.bottom - 1.5f);
        RectF insideFocusRect = new RectF(dottedRect.left + 4f, dottedRect.top + 4f, dottedRect.right - 4f,
                dottedRect.bottom - 4f);
        canvas.drawRect(outsideFocusRect, dashedOutsideLineFocusPaint);
        canvas.drawRect(insideFocusRect, dashedInsideLineFocusPaint);

        float[] outsidePts = getCornerPts(outsideFocusRect);
        // The points array holds 32 floats, which make 8 segments. Each pass draws 8 floats, the
        // two legs of one corner.
        for (int i = 0; i < 4; i++)
            canvas.drawLines(outsidePts, i * 8/* 4 points */, 8, cornerFocusPaint);
    }

    private float[] getCornerPts(RectF rect) {
        // For each corner there is a 7 px leg along each edge, extended 1.5 px past the corner so
        // the legs meet squarely. For example, with left 10 and top 20, the legs run
        // (10,27)-(10,18.5) and (8.5,20)-(17,20).
        float[] pts = { rect.left, rect.top + 7f, rect.left, rect.top - 1.5f, rect.left - 1.5f, rect.top,
                rect.left + 7f, rect.top,

                rect.right - 7f, rect.top, rect.right + 1.5f, rect.top, rect.right, rect.top - 1.5f, rect.right,
                rect.top + 7f,

                rect.right, rect.bottom - 7f, rect.right, rect.bottom + 1.5f, rect.right + 1.5f, rect.bottom,
                rect.right - 7f, rect.bottom,

                rect.left + 7f, rect.bottom, rect.left - 1.5f, rect.bottom, rect.left, rect.bottom + 1.5f, rect.left,
                rect.bottom - 7f };
        return pts;
    }
}

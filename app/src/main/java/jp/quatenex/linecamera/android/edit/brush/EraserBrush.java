/*
 * Erases parts of the brush drawing with finger strokes: each touch point is mapped into bitmap
 * space and cleared right away on the cache canvas, and the collected points become a replayable
 * EraserAddCommand when the finger lifts. setCanvas and setMatrix must be called before any touch,
 * because addPoint does nothing while the canvas is null, so nothing is erased or recorded.
 * pathList and lastPoint hold the stroke in progress. A down event resets them, and touchUp or
 * forceTouchUp commits the stroke and clears them.
 */
package jp.quatenex.linecamera.android.edit.brush;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.common.widget.BrushView;

/**
 * The eraser of the brush view: a finger stroke clears the drawing straight on the cache canvas
 * (touch points are mapped into bitmap space as the paint brush does), and on touch-up the stroke
 * is sent as an EraserAddCommand so it can be replayed.
 */
public class EraserBrush {

    /**
     * Computed in pixels once, when the class loads. Until the finger has moved more than this
     * distance from the down point, move events are declined, so a tap erases a single dot.
     */
    private static final float TOLERANCE = GraphicUtils.dipsToPixels(1.5F);
    /**
     * The starting stroke width, in bitmap pixels, used until setThickness changes it.
     */
    private static final float DEFAULT_THICKNESS = 18f;

    /**
     * Each committed command takes a copy of this paint, so later thickness changes don't alter
     * strokes that are already recorded.
     */
    private final Paint paint = new Paint();
    private final ArrayList<PointF> pathList = new ArrayList<PointF>();
    private Canvas canvas;
    private Matrix matrix;
    private float statusBarHeight = 0;
    private float thickness = DEFAULT_THICKNESS;
    /**
     * True at the start and set back to true on each up. It becomes false once the finger leaves
     * the tolerance circle, so later moves in the same stroke skip the distance check.
     */
    private boolean checkActionMove = true;
    private final PointF firstTouchPoint = new PointF();
    private PointF lastPoint;
    private BrushView.BrushCommandListener commandListener;

    public EraserBrush() {
        setEraserDefaultProperties(paint);
        paint.setStrokeWidth(thickness);
    }

    public void setEraserDefaultProperties(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0);
        // With CLEAR, drawn pixels become transparent whatever the colour, which is why the colour
        // can be 0.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setCommandListener(BrushView.BrushCommandListener commandListener) {
        this.commandListener = commandListener;
    }

    public void setStatusBarHeight(float statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
        paint.setStrokeWidth(thickness);
    }

    public float getThickness() {
        return thickness;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public void setCheckActionMove(boolean check) {
        checkActionMove = check;
    }

    public boolean processTouchEvent(View parentView, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstTouchPoint.xPos = x;
                firstTouchPoint.yPos = y;
                pathList.clear();
                lastPoint = null;
                addPoint(parentView, x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (checkActionMove) {
                    // For example, at 2x density TOLERANCE is 3 px. A down at (100,100) followed
                    // by a move to (102,100) is 2 px away, so this returns false and no point is
                    // added.
                    if (BrushHelper.getDistance(firstTouchPoint.xPos, firstTouchPoint.yPos, x, y) <= TOLERANCE) {
                        return false;
                    }
                    checkActionMove = false;
                }
                // Historical samples are added oldest first before the current point, so a fast
                // stroke keeps its shape and isn't cut into straight jumps between events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(parentView, event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addPoint(parentView, x, y);
                return true;
            case MotionEvent.ACTION_UP:
                touchUp(parentView, x, y);
                checkActionMove = true;
                return true;
        }
        return false;
    }

    /** Ends a stroke that was cut short (e.g. a second finger came down). */
    public void forceTouchUp(View parentView, float x, float y) {
        // An empty path means no stroke is in progress, either because none started or because
        // touchUp already cleared it. Without this check a stray dot would be erased and pushed as
        // a command.
        if (!pathList.isEmpty()) {
            touchUp(parentView, x, y);
        }
    }

    private void touchUp(View parentView, float x, float y) {
        addPoint(parentView, x, y);
        // A stroke is pushed only when a listener is set. Without one, the erase still shows on
        // the cache canvas but is lost when the commands are replayed.
        if (canvas != null && !pathList.isEmpty() && commandListener != null) {
            commandListener.pushCommand(new EraserAddCommand(paint, pathList));
        }
        pathList.clear();
        lastPoint = null;
    }

    private void addPoint(View parentView, float x, float y) {
        if (canvas == null) {
            return;
        }
        // The status bar height is added to the raw y before the matrix maps the point into bitmap
        // space, so both coordinates line up with the bitmap.
        PointF point = new PointF(BrushHelper.getNewX(x, matrix), BrushHelper.getNewY(y + statusBarHeight, matrix));
        if (lastPoint == null) {
            canvas.drawPoint(point.xPos, point.yPos, paint);
        } else {
            canvas.drawLine(lastPoint.xPos, lastPoint.yPos, point.xPos, point.yPos, paint);
        }
        pathList.add(point);
        lastPoint = point;
        parentView.invalidate();
    }

    /** The stroke through the points; a single point gives a dot. */
    static Path toPath(ArrayList<PointF> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i);
            if (i == 0) {
                path.moveTo(p.xPos, p.yPos);
                // A zero-length segment, so that with the round cap a one-point stroke replays as
                // the same dot that drawPoint made live.
                path.lineTo(p.xPos, p.yPos);
            } else {
                path.lineTo(p.xPos, p.yPos);
            }
        }
        return path;
    }
}

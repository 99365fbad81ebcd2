/*
 * Turns touch events into brush strokes. processTouchEvent routes down, move and up events to
 * touchStart, touchMove and touchUp. These map each point into canvas coordinates and grow a
 * smoothed Path along with a raw point list; rolling effect types also stamp bitmaps straight onto
 * the cache canvas. On release the stroke is re-smoothed, merged into an overlap path shared with
 * earlier strokes that have the same properties, and wrapped in a PaintAddCommand for the command
 * listener. processDraw draws the stroke in progress with up to three paints set up by the effect
 * type. Without a canvas from setCanvas, touch points are dropped and release only shows an
 * out-of-memory warning.
 */
package jp.quatenex.linecamera.android.edit.brush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.common.android.utils.helper.TouchHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.BitmapFactoryEx;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.widget.BrushView;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.filter.NullHandyFilterImpl;
import jp.quatenex.linecamera.android.edit.model.BHSTProperties;

public class PaintBrush {

    /**
     * Minimum movement in pixels (1.5dp) before a move counts as drawing. It is also the per-axis
     * step below which new points are merged into the current curve segment.
     */
    private static final float TOLERANCE = GraphicUtils.dipsToPixels(1.5F);
    private static final int DEFAULT_THICKNESS = 18;
    /**
     * Offset in pixels that forceTouchDown adds on release, so a tap with no movement still leaves
     * a visible dot.
     */
    private static final int FORCE_MOVE_DISTANCE = 1;
    /**
     * Size of rollingBitmapId, which holds the stamp images of a rolling effect.
     */
    private static final int MAX_ROLLING_BITMAP_NUM = 4;
    
    /**
     * The stroke being built, in canvas coordinates. pathList holds the same points unsmoothed;
     * they rebuild the path at release and go into the command as restore info.
     */
    protected Path path = new Path();
    protected ArrayList<PointF> pathList = new ArrayList<PointF>();

    /**
     * Paths of consecutive strokes that share properties. overlapPathList puts a null entry
     * between strokes, and applyCorrection treats it as the start of a new subpath.
     */
    private Path overlapPath = new Path();
    private ArrayList<PointF> overlapPathList = new ArrayList<PointF>();
    
    /**
     * Stroke width chosen by the user. resetPaint restores it, and effect types receive it to
     * derive their own widths.
     */
    private float originalThickness = DEFAULT_THICKNESS; 
    /**
     * Last touch position in view space. It becomes the segment start for the next
     * onPaintTouchPoint call.
     */
    private float oldPointX = 0;
    private float oldPointY = 0;
    /**
     * When true, the stroke is closed back to its first point at release.
     */
    private boolean enabledFillEffect = false;
    private Canvas canvas;
    private Matrix matrix;
    private float statusBarHeight = 0;
    /**
     * View-space position of ACTION_DOWN. It is used for the move tolerance check and to place the
     * dot drawn by forceTouchDown.
     */
    private PointF firstTouchPoint = new PointF();
    /**
     * originEffect decides the effect type everywhere it is checked. currentEffect holds the
     * parameters applied to paints and stamps, such as BHST values, and can differ after
     * setBrushEffect.
     */
    BrushEffectInfo originEffect = BrushEffectInfo.SIMPLE_WHITE;
    BrushEffectInfo currentEffect = BrushEffectInfo.SIMPLE_WHITE;
    protected Paint paint;
    private Paint decoPaint;
    private Paint subPaint;
    /**
     * While true, moves within TOLERANCE of the down point are ignored. The first move beyond it
     * clears the flag, and ACTION_UP sets it again.
     */
    public boolean checkActionMove = true;
    private BrushView.BrushCommandListener commandListener;
    /**
     * Last command built. clearOverlapPathForCommand compares against it to decide whether the
     * next stroke joins the same overlap path.
     */
    private PaintAddCommand prevCommand;
    /**
     * When false, stroke data is kept across gestures and the path is not rebuilt by
     * applyCorrection at release.
     */
    private boolean resetPath = true;
    private boolean ignoreForceTouchDown = false;
    private HandyFilter handyFilter = NullHandyFilterImpl.INSTANCE;

    public void setHandyFilter(HandyFilter handyFilter) {
        this.handyFilter = handyFilter;
    }
    
    public PaintBrush() {
        paint = new Paint();
        paint.setStrokeWidth(DEFAULT_THICKNESS);
        paint.setColor(0xffffffff);
        setPaintDefaultProperties(paint);
        
        decoPaint = new Paint();
        setPaintDefaultProperties(decoPaint);
        
        subPaint = new Paint();
        setPaintDefaultProperties(subPaint);
  }

    /**
     * Round joins and caps keep short segments and single-point dots round.
     */
    public void setPaintDefaultProperties(Paint paint) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }
    
    /**
     * Returns all three paints to plain rounded strokes at originalThickness and drops the stroke
     * in progress, so the next effect is applied from a clean state.
     */
    private void resetPaint() {
        paint.setShader(null);
        decoPaint.setShader(null);
        paint.setPathEffect(null);
        decoPaint.setPathEffect(null);
        decoPaint.setMaskFilter(null);
        subPaint.setMaskFilter(null);
        paint.reset();
        decoPaint.reset();
        subPaint.reset();
        path.reset();
        pathList.clear();
        paint.setStrokeWidth(originalThickness);
        setPaintDefaultProperties(paint);
        setPaintDefaultProperties(decoPaint);
        setPaintDefaultProperties(subPaint);
    }
    
    public void resetPath(boolean reset) {
        resetPath = reset;
    }
    
    public void setIgnoreForceTouchDown(boolean v) {
        ignoreForceTouchDown = v;
    }

    public void clearPath() {
        path.reset();
        pathList.clear();
    }
    
    public void clearOverlapAndRollingPath() {
        overlapPath.reset();
        overlapPathList.clear();
        rollingPathList.clear();
    }
    
    /**
     * Replaces the overlap and stamp history rather than extending it, because
     * clearOverlapAndRollingPath runs first.
     */
    public void setOverlapAndRollingPath(Path overlapPath, ArrayList<PointF> overlapPathList, ArrayList<RollingBrush> rollingPathList) {
        clearOverlapAndRollingPath();
        this.overlapPath.set(overlapPath);
        this.overlapPathList.addAll(overlapPathList);
        this.rollingPathList.addAll(rollingPathList);
    }

    public void setPrevCommand(PaintAddCommand command) {
        prevCommand = command;
    }
    
    public boolean processTouchEvent(View parentView, MotionEvent event) {
        return processTouchEvent(parentView, event, null, false);
    }

    /**
     * Every touch point is clamped into availableRect, including historical ones. When
     * ignoredPaint is set, moves are consumed without drawing. Returns true for down, up, and
     * drawn or ignored moves. Returns false for moves still within tolerance and for any other
     * action.
     */
    public boolean processTouchEvent(View parentView, MotionEvent event, RectF availableRect, boolean ignoredPaint) {
        boolean result = false;
        
        float touchX = event.getX();
        float touchY = event.getY();
        
        if (availableRect != null && !availableRect.isEmpty()) {
            PointF limitedPoint = TouchHelper.getLimitedCoord(touchX, touchY, availableRect);
            touchX = limitedPoint.xPos;
            touchY = limitedPoint.yPos;
        }
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstTouchPoint.xPos = touchX;
                firstTouchPoint.yPos = touchY;
                touchStart(touchX, touchY);
                result = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if(ignoredPaint) {
                    result = true;
                } else {
                    if (checkActionMove) {
                        // Example: with TOLERANCE at 3px (1.5dp at density 2), a 2px wobble from
                        // the down point draws nothing. At 4px the flag flips, and this move and
                        // all later ones draw.
                        float distance = BrushHelper.getDistance(firstTouchPoint.xPos, firstTouchPoint.yPos, touchX, touchY);
                        if (distance > TOLERANCE) {
                            checkActionMove = false;
                        } else {
                            break;
                        }
                    }
                    touchMove(parentView, event, touchX, touchY, availableRect);
                    result = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                touchUp(parentView, touchX, touchY, ignoredPaint);
                checkActionMove = true;
                result = true;
                //RollingStamp
                this.rollingCount = 0;
                break;
        }
        return result;
    }

    /**
     * Stroke data is cleared only when resetPath is set. prevPoint is seeded in canvas coordinates
     * for the first smoothing step.
     */
    private void touchStart(float x, float y) {
        if (resetPath) clearPath();
        prevPoint.set(buildPoint(x, y));
        oldPointX = x;
        oldPointY = y;
    }

    /**
     * Acts only while the path is empty, so it runs at most once per stroke. On the first move
     * (forceV 0) it adds a zero-length segment at the down point. On release without movement
     * (forceV 1) it adds a 1px diagonal.
     */
    private void forceTouchDown(View parentView, int forceV) {
        if (path.isEmpty()) {
            float y = firstTouchPoint.yPos + statusBarHeight;
            float newX = BrushHelper.getNewX(firstTouchPoint.xPos, matrix);
            float newY = BrushHelper.getNewY(y, matrix);
            path.moveTo(newX, newY);
            path.lineTo(newX + forceV, newY + forceV);
            pathList.add(new PointF(newX, newY));
            pathList.add(new PointF(newX + forceV, newY));

            float thickness = paint.getStrokeWidth();
            BrushEffectType type = originEffect.type; 
            // Rolling types stamp one image at the down point and use the scaled stamp size as
            // thickness. BEAM widens the invalidated area by half again, so 18px becomes 27px.
            if (type.isRollingEffectType()) {
                oldRollingPosX = firstTouchPoint.xPos;
                oldRollingPosY = firstTouchPoint.yPos;
                drawRollingStamp(parentView.getContext(), newX, newY, false);
                thickness = rollingBitmapSize * rollingBitmapRatio ;
            } else if (type == BrushEffectType.BEAM) {
                thickness = thickness * 1.5F;
            }
            
            // Only the area around the dot is invalidated.
            Rect invalidateRect = BrushHelper.getInvalidateRect(
                                parentView,
                                thickness,
                                firstTouchPoint.xPos, firstTouchPoint.yPos, 
                                firstTouchPoint.xPos + forceV, firstTouchPoint.yPos + forceV,
                                matrix); 
            parentView.invalidate(invalidateRect);
        }
    }

    /**
     * Last canvas point that became a curve control point. New segments start from it until a
     * point moves at least TOLERANCE away on one axis.
     */
    PointF prevPoint = new PointF();
    
    private void touchMove(View parentView, MotionEvent event, float touchX, float touchY, RectF availableRect) {
        if (!ignoreForceTouchDown) {
            forceTouchDown(parentView, 0);
        }
        
        // Historical samples batched into this event are replayed in order, so fast strokes keep
        // every intermediate point. Each one becomes the start of the next segment.
        if (event.getHistorySize() > 0) {
            for (int i = 0; i < event.getHistorySize(); i++) {
                float historicalX = event.getHistoricalX(i);
                float historicalY = event.getHistoricalY(i);
                
                if (availableRect != null && !availableRect.isEmpty()) {
                    PointF limitedPoint = TouchHelper.getLimitedCoord(historicalX, historicalY, availableRect);
                    historicalX = limitedPoint.xPos;
                    historicalY = limitedPoint.yPos;
                }
                
                onPaintTouchPoint(parentView, oldPointX, oldPointY, historicalX, historicalY, false);
                oldPointX = historicalX;
                oldPointY = historicalY;
            }
        }

        onPaintTouchPoint(parentView, oldPointX, oldPointY, touchX, touchY, false);
        oldPointX = touchX;
        oldPointY = touchY;
    }

    /**
     * Order matters. The dot is added first so a tap without movement still has a path. Then the
     * final point is joined with a straight line, the command is built from the finished path, and
     * only then is the path cleared.
     */
    private void touchUp(View parentView, float touchX, float touchY, boolean ignoredPaint) {

        // The dot is skipped only when both ignoredPaint and ignoreForceTouchDown are set.
        if (!(ignoredPaint && ignoreForceTouchDown)) {
            forceTouchDown(parentView, FORCE_MOVE_DISTANCE);
        }
        onPaintTouchPoint(parentView, oldPointX, oldPointY, touchX, touchY, true);

        makeAndSendCommand(parentView.getContext());
        
        if (resetPath) {
            clearPath();
        }
    }
    
    /**
     * Ends the stroke from outside the touch stream. It acts only if something was drawn and the
     * point is beyond TOLERANCE from the down point.
     */
    public void forceTouchUp(View parentView, float touchX, float touchY) {
         if (!path.isEmpty()) {
             float distance = BrushHelper.getDistance(firstTouchPoint.xPos, firstTouchPoint.yPos, touchX, touchY);
             if (distance > TOLERANCE) {  
                 touchUp(parentView, touchX, touchY, false);
             }
         }
    }
    
    private void makeAndSendCommand(Context context) {
        
        if (canvas == null) {
            CustomToastHelper.showWarn(context, R.string.exception_out_of_memory);
        } else {
            // Closes the outline back to the down point, mapped the same way as touch points.
            if (enabledFillEffect) {
                float newX = BrushHelper.getNewX(firstTouchPoint.xPos, matrix);
                float newY = BrushHelper.getNewY(firstTouchPoint.yPos + statusBarHeight, matrix);
                path.lineTo(newX, newY);
                pathList.add(new PointF(newX, newY));
            }
            
            // The path is rebuilt from the raw points, so the stored stroke uses the
            // tolerance-merged curve.
            if (resetPath) {
                path.set(applyCorrection(pathList));
            }
            
            // For rolling types, thickness is the scaled stamp size: a 100px image at ratio 0.8
            // gives 80.
            float thickness = paint.getStrokeWidth();
            BrushEffectType type = originEffect.type; 
            if (type.isRollingEffectType()) {
                thickness = rollingBitmapSize * rollingBitmapRatio;
            } 
            // Must run before this stroke is appended. A change in type, size, fill flag or effect
            // then starts a fresh overlap path instead of joining the previous one.
            clearOverlapPathForCommand(thickness);

            overlapPath.addPath(path);
            // The null separates strokes, so the rebuilt path does not join one stroke's last
            // point to the next stroke's first.
            if (!overlapPathList.isEmpty()) {
                overlapPathList.add(null);
            }
            overlapPathList.addAll(pathList);
            
            // subPaint is passed only when a mask filter is set on it.
            PaintAddCommand command = new PaintAddCommand.Builder(type, paint, overlapPath, thickness).
                            decoPaint(decoPaint).
                            subPaint(subPaint.getMaskFilter() != null ? subPaint : null).
                            setFillEffect(enabledFillEffect).
                            setRollingStampPath(rollingPathList).
                            setRestoreInfo(overlapPathList, currentEffect).
                            handyFilter(handyFilter).
                            build();
            if (commandListener != null) {
                commandListener.pushCommand(command);
            }
            
            prevCommand = command;
        }
    }
    
    /**
     * Rolling types return early and never clear here. For other types, history is kept only when
     * the previous command matches type, size, fill flag and current effect.
     */
    private void clearOverlapPathForCommand(float commandSize) {
        BrushEffectType type = originEffect.type;
        if (type.isRollingEffectType()) {
            return;
        }
        if (prevCommand == null || !prevCommand.equalsProperties(type, commandSize, enabledFillEffect, currentEffect)) {
            clearOverlapAndRollingPath();
        }
    }
    
    /**
     * Rebuilds a smoothed path from the points, skipping points closer than the tolerance.
     */
    public Path applyCorrection(ArrayList<PointF> list) {
        // The first point starts the path. Each interior point is merged with the following points
        // until one is at least TOLERANCE away, then a quadratic curve ends at their midpoint. The
        // last point is joined with a straight line, and a null entry starts a new subpath. Lists
        // with fewer than two points give an empty path.
        Path resultPath = new Path();
        
        int size = list.size();
        for (int index = 1; index < size; index++) {
            PointF startPoint = list.get(index);
            PointF beforePoint = list.get(index - 1);

            if (startPoint != null) {
                if (beforePoint == null) {
                    resultPath.moveTo(startPoint.xPos, startPoint.yPos);
                } else if (index < (size - 1)) {
                    if (index == 1) {
                        resultPath.moveTo(beforePoint.xPos, beforePoint.yPos);
                    }

                    // Example with TOLERANCE 3 and points (0,0),(1,0),(10,0),(20,0): (1,0) is too
                    // close, so index advances to (10,0) and a curve ends at (5,0). The loop then
                    // reaches (20,0) as the last point and adds lineTo(20,0).
                    while (!isOverTolerance(beforePoint, startPoint) && index + 1 < size) {
                        index++;
                        PointF nextPoint = list.get(index);
                        if(nextPoint == null) {
                            break;
                        }
                        startPoint = nextPoint;
                    } 
                    resultPath.quadTo(beforePoint.xPos, beforePoint.yPos, 
                            (startPoint.xPos + beforePoint.xPos) / 2, 
                            (startPoint.yPos + beforePoint.yPos) / 2);
                } else {
                    resultPath.lineTo(startPoint.xPos, startPoint.yPos);
                }
            }
        }
        return resultPath;
    }
    
    /**
     * Each axis is checked on its own rather than by Euclidean distance. Example: dx 2 and dy 3
     * with TOLERANCE 3 counts as over.
     */
    private boolean isOverTolerance(PointF pointA, PointF pointB) {
        float distanceX = Math.abs(pointA.xPos - pointB.xPos);
        float distanceY = Math.abs(pointA.yPos - pointB.yPos);
        return (distanceX >= TOLERANCE || distanceY >= TOLERANCE) ? true : false;
    }
    
    /**
     * Maps a view-space touch to canvas coordinates: the status bar height is added to y before
     * the matrix is applied.
     */
    private PointF buildPoint(float pointX, float pointY) {
        float newX = BrushHelper.getNewX(pointX, matrix);
        float newY = BrushHelper.getNewY(pointY + statusBarHeight, matrix);
        return new PointF(newX, newY);
    }

    /**
     * Does nothing without a canvas. Rolling types get a stamp first. An empty path starts with a
     * zero-length segment, release adds a straight line, and otherwise a curve is added only once
     * the point is far enough from prevPoint. Every point is still appended to pathList.
     */
    private void onPaintTouchPoint(View parentView, float oldX, float oldY, float curX, float curY, boolean isActionUp) {
        if (canvas != null) {
            PointF curPoint = buildPoint(curX, curY);
            
            //RollingStamp
            BrushEffectType type = originEffect.type; 
            if (type.isRollingEffectType()) {
                drawRollingStamp(parentView.getContext(), curPoint.xPos, curPoint.yPos, true);
            }
            
            if (path.isEmpty()) {
                path.moveTo(curPoint.xPos, curPoint.yPos);
                path.lineTo(curPoint.xPos, curPoint.yPos);
                prevPoint.set(curPoint);
            } else {
                if (isActionUp) {
                    path.lineTo(curPoint.xPos, curPoint.yPos);
                } else {
                    if(isOverTolerance(prevPoint, curPoint)) {
                        path.quadTo(prevPoint.xPos, prevPoint.yPos, 
                                (curPoint.xPos + prevPoint.xPos) / 2, 
                                (curPoint.yPos + prevPoint.yPos) / 2);
                        prevPoint.set(curPoint);
                    }
                }
            }
            pathList.add(curPoint);
            parentView.invalidate();
        }
    }

    /**
     * Rolling stamp state: image ids, the larger side of the first image, the scale ratio, the
     * random flags and the round-robin index rollingCount.
     */
    private Paint rollingPaint ;
    private float oldRollingPosX = 0;
    private float oldRollingPosY = 0;
    private int[] rollingBitmapId = new int[MAX_ROLLING_BITMAP_NUM];
    private int maxRollingBitmapNum = MAX_ROLLING_BITMAP_NUM;
    private float rollingBitmapRatio = 0.8F;
    private int rollingBitmapSize = 0;
    private boolean isRandomRotate = false;
    private boolean isRandomOrder = false;
    private int rollingCount = 0;
    private ArrayList<RollingBrush> rollingPathList = new ArrayList<RollingBrush>();
    
    @SuppressLint("TrulyRandom")
    private void drawRollingStamp(Context context, float curX, float curY, boolean checkDistance) {
        if (canvas != null) {
            if (rollingPaint == null) {
                rollingPaint = new Paint();
                rollingPaint.setAntiAlias(true);
                rollingPaint.setFilterBitmap(true);
            }
            
            float distance = BrushHelper.getDistance(oldRollingPosX, oldRollingPosY, curX, curY);
            if (checkDistance && distance < rollingBitmapSize * rollingBitmapRatio) {
                return;
            }
            
            Random random = new SecureRandom();
            // In order mode the index cycles from 0 to maxRollingBitmapNum-1. Random mode picks
            // any index but still advances the counter.
            int currentRollingCount = this.rollingCount;
            if (isRandomOrder) {
                currentRollingCount = random.nextInt(maxRollingBitmapNum);
            }
            Bitmap bitmap = getRollingBitmap(context, rollingBitmapId[currentRollingCount]);
            if (bitmap != null) {
                ++this.rollingCount ;
                if (this.rollingCount >= maxRollingBitmapNum) this.rollingCount = 0;
                
                // left and top are computed from the unscaled size, and scaling about (curX, curY)
                // keeps the image centred on the point.
                float left = curX - bitmap.getWidth()/2;
                float top = curY - bitmap.getHeight()/2;
                float degress = 0 ;
                canvas.save();                  
                
                if (isRandomRotate) {
                    degress = random.nextInt(360);
                    canvas.rotate(degress, curX , curY);
                }
                
                canvas.scale(rollingBitmapRatio, rollingBitmapRatio, curX, curY);
                canvas.drawBitmap(bitmap, left, top, rollingPaint);
                canvas.restore();
                
                rollingPathList.add(new RollingBrush(rollingBitmapId[currentRollingCount], left, top, degress, rollingBitmapRatio));
                oldRollingPosX = curX;
                oldRollingPosY = curY;
            }
        }
    }

    /**
     * Decodes the resource on every call. If the current effect has changed BHST properties, the
     * image is converted to 32-bit and then adjusted for brightness, hue, saturation and
     * transparency by the handy filter. Returns null if decoding or conversion fails.
     */
    private Bitmap getRollingBitmap(Context context, int bitmapId) {
        Bitmap result = null;
        Bitmap bitmap = BitmapFactoryEx.decodeResource(context.getResources(), bitmapId);
        if (bitmap != null) {
            BHSTProperties vlaue = currentEffect.bhstProperties;
            if (vlaue != null && vlaue.isPropertiesChanged()) {
                vlaue = vlaue.getEffectiveProperties();
                bitmap = BitmapEx.to32bitBitmap(bitmap, true);
                if(bitmap == null){
                    return null;
                }
                bitmap = this.handyFilter.adjustBHST(bitmap, vlaue.getBrightness(), 
                                vlaue.getHue(), vlaue.getSaturation(), vlaue.getTransparency());
                result = bitmap;
            } else {
                result = bitmap;
            }
        }
        return result;
    }
    
    /**
     * Each non-zero pattern id is copied into the slot with the same index and counted. The stamp
     * size is the larger side of the first image, or a dimension resource if that image cannot be
     * decoded.
     */
    private void setRollingInfo(Context context, BrushEffectInfo effect) {
        this.isRandomOrder = effect.isRandomOrder;
        this.isRandomRotate = effect.isRandomRotate;
        
        maxRollingBitmapNum = 0;
        for (int i = 0, size = effect.patternImgId.length; i < size; i++) {
            if (effect.patternImgId[i] != 0) {
                rollingBitmapId[i] = effect.patternImgId[i];
                ++maxRollingBitmapNum;  
            }
        }
        Bitmap bitmap = BitmapFactoryEx.decodeResource(context.getResources(), rollingBitmapId[0]);
        if (bitmap != null) {
            rollingBitmapSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
        } else {
            rollingBitmapSize = context.getResources().getDimensionPixelSize(R.dimen.brush_rolling_bitmap_size);
        }
    }
    
    private void resetRollingBitmap() {
        for (int i = 0, size = rollingBitmapId.length; i < size; i++) {
            rollingBitmapId[i] = 0;
        }
        rollingBitmapSize = 0;
    }
    
    /**
     * Draws the stroke in progress for non-rolling types: the base paint first, then the deco and
     * sub paints when the type uses them. Rolling stamps are already on the cache canvas.
     */
    public void processDraw(Canvas canvas) {
        BrushEffectType type = originEffect.type;
        if (!type.isRollingEffectType()) {
            canvas.drawPath(path, paint);
            if (type.useDecoPaint) {
                canvas.drawPath(path, decoPaint);
            }
            if (type.useSubPaint) {
                canvas.drawPath(path, subPaint);
            }
        }
    }

    public void setCanvas(Canvas cacheCanvas) {
        canvas = cacheCanvas;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setStatusBarHeight(float statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }
    
    /**
     * NEON and BEAM rebuild their whole effect with the new thickness. Other types only rescale
     * the widths of their paints.
     */
    public void setThickness(float thickness) {
        originalThickness = thickness;
        paint.setStrokeWidth(originalThickness);
        if (currentEffect != null) {
            BrushEffectType type = originEffect.type;
            if (type == BrushEffectType.NEON || type == BrushEffectType.BEAM) {
                type.applyBrushEffect(paint, decoPaint, subPaint, null, currentEffect, handyFilter, originalThickness);
            } else {
                type.applyBrushThickness(paint, decoPaint, subPaint, originalThickness);
            }
        }
    }

    public float getThickness() {
        return originalThickness;
    }

    public void setRollingBitmapRatio(float ratio) {
        rollingBitmapRatio = ratio;
    }
    
    /**
     * Switches effect while keeping paints and history as they are. originEffect is stored as
     * given, and currentEffect is a copy of it.
     */
    public void setOriginBrushEffectWithoutReset(Context context, BrushEffectInfo effect) {
        if (effect != null) {
            originEffect = effect;
            currentEffect = new BrushEffectInfo(effect);
            applyBrushEffect(context);
        }
    }
    
    /**
     * Paints and history are reset only when the new effect differs from the current one.
     */
    public void setOriginBrushEffect(Context context, BrushEffectInfo effect) {
        if (effect != null) {
            if (!effect.equals(currentEffect)) {
                resetPaint();
                clearOverlapAndRollingPath();
            } 
            originEffect = effect;
            currentEffect = new BrushEffectInfo(effect);
            applyBrushEffect(context);
        }
    }

    /**
     * Changes only the applied parameters; originEffect, and so the effect type, stays the same.
     * The given object is stored without copying.
     */
    public void setBrushEffect(Context context, BrushEffectInfo effect) {
        if (effect != null) {
            
            if (!effect.equals(currentEffect)) {
                resetPaint();
                clearOverlapAndRollingPath();
            } 
            currentEffect = effect;
            applyBrushEffect(context);
        }
    }
    
    /**
     * Clears the stamp index, then loads or clears rolling image info by type. The effect is
     * applied before the thickness, so the user width is set last.
     */
    private void applyBrushEffect(Context context) {
        rollingCount = 0;
        BrushEffectType type = originEffect.type; 
        if (type.isRollingEffectType()) {
            setRollingInfo(context, currentEffect);
        } else {
            resetRollingBitmap();
        }
        type.applyBrushEffect(paint, decoPaint, subPaint, context, currentEffect, handyFilter, originalThickness);
        type.applyBrushThickness(paint, decoPaint, subPaint, originalThickness);
    }
    
    public BrushEffectType getBrushEffectType() {
        return originEffect.type;
    }
    
    /**
     * Returns copies, so callers cannot change the brush's effect state.
     */
    public BrushEffectInfo getOriginBrushEffectInfo() {
        return new BrushEffectInfo(originEffect);
    }

    public BrushEffectInfo getBrushEffectInfo() {
        return new BrushEffectInfo(currentEffect);
    }

    public void setFillEffect(boolean set) {
        enabledFillEffect = set;
    }

    public boolean getFillEffect() {
        return enabledFillEffect;
    }

    public void setCommandListener(BrushView.BrushCommandListener commandListener) {
        this.commandListener = commandListener;
    }
    
    public void setCheckActionMove(boolean check) {
        checkActionMove = check;
    }
}

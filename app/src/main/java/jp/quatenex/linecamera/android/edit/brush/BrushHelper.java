/*
 * Stateless helpers for the brush canvas. They compute the padded, view-clamped dirty rectangle of
 * a stroke segment and map touch coordinates back through a scale-and-translate matrix. They also
 * test whether a bitmap holds any non-zero byte and adjust the alpha or RGB parts of packed ARGB
 * colours.
 */
package jp.quatenex.linecamera.android.edit.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;

import java.nio.ByteBuffer;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;

public abstract class BrushHelper {
    /**
     * Pads the segment's bounding box by the line width, scaled by the matrix's X scale when a
     * matrix is given. Example: lineWidth 10, scale 2 gives tolerance 20, and (100,50)-(40,80)
     * gives left 20, top 30, right 120, bottom 100 before clamping.
     */
    public static Rect getInvalidateRect(View view, float lineWidth, float x1, float y1, float x2, float y2, Matrix transform) {
        float tolerance;
        if (transform != null) {
            float[] m = new float[9];
            transform.getValues(m);
            float scaleRatio = m[Matrix.MSCALE_X];
            tolerance = lineWidth * scaleRatio; 
        } else {
            tolerance = lineWidth;
        }
        Rect rect = getBaseInvalidateRect(x1, y1, x2, y2, tolerance);
        
        // Edges past the view are pulled back to the view's own getLeft/getTop/getRight/getBottom
        // values, which are its position within its parent.
        if (rect.left < 0) {
            rect.left = view.getLeft();
        }
        if (rect.right > view.getRight()) {
            rect.right = view.getRight();
        }
        if (rect.top < 0) {
            rect.top = view.getTop();
        }
        if (rect.bottom > view.getBottom()) {
            rect.bottom = view.getBottom();
        }
        return rect;
    }

    /**
     * Float edges are cast to int, which truncates toward zero, so the padding can be slightly off
     * by a fraction of a pixel.
     */
    private static Rect getBaseInvalidateRect(float x1, float y1, float x2, float y2, float tolerance) {
        Rect rect = new Rect();
        // 시작지점과 끝지점이 같은 경우에는(그려졌으나 Move가 발생하지 않은 경우) 
        // 시작지점을 중심으로 영역을 잡는다.
        if (x1 == x2 && y1 == y2) {
            rect.set((int) (x1 - tolerance), (int) (y1 - tolerance), (int) (x1 + tolerance), (int) (y1 + tolerance)); 
        } else {
            // Each edge takes the smaller (or larger) of the two coordinates, so the argument
            // order of the two points does not matter.
            rect.left = (x1 < x2) ? (int)(x1 - tolerance) : (int)(x2 - tolerance);
            rect.right = (x1 < x2) ? (int)(x2 + tolerance) : (int)(x1 + tolerance);
            rect.top = (y1 < y2) ? (int)(y1 - tolerance) : (int)(y2 - tolerance);
            rect.bottom = (y1 < y2) ? (int)(y2 + tolerance) : (int)(y1 + tolerance);
        }
        return rect;
    }
    
    /**
     * null이거나 비어있으면 true를, 하나라도 투명하지 않은 픽셀이 존재하면  false를 반환한다.  
     */
    public static boolean isTransparentBitmap(Context context, SafeBitmap safeBitmap) {
        if (safeBitmap == null) {
            return true;
        }
        Bitmap bitmap = safeBitmap.getBitmap();
        if (bitmap == null) {
            return true;
        }
        
        int pixelCount = bitmap.getWidth() * bitmap.getHeight() * 4; // 한 픽셀당 4바이트(R, G, B, Alpha)
        ByteBuffer byteBuffer;
        try {
            byteBuffer = ByteBuffer.allocate(pixelCount);
        } catch (OutOfMemoryError e) {
            CustomToastHelper.showWarn(context, R.string.exception_out_of_memory);
            return true;
        }
        // The buffer is sized at 4 bytes per pixel; for configs with fewer bytes per pixel the
        // unused tail stays zero and does not affect the result.
        bitmap.copyPixelsToBuffer(byteBuffer);
        for (byte data : byteBuffer.array()) {
            if (data != 0) { // 하나라도 투명하지 않은 픽셀이 존재할 때
                byteBuffer.clear();
                return false;
            }
        }
        byteBuffer.clear();
        return true;
    }

    /**
     * Undoes translate-then-scale for X, ignoring rotation and skew. Example: transX 30, scaleX 2,
     * x 130 gives (130 - 30) / 2 = 50.
     */
    public static float getNewX(float x, Matrix ExtractTransform) {
        float newX = x;
        if (ExtractTransform != null) {
            float[] matrixValues = new float[9];
            ExtractTransform.getValues(matrixValues);
            float transX = matrixValues[Matrix.MTRANS_X];
            float scaleRatio = matrixValues[Matrix.MSCALE_X];
            newX = (x - transX) / scaleRatio;
        }
        return newX;
    }
    
    /**
     * Same inversion for Y using MTRANS_Y and MSCALE_Y, so non-uniform scales are handled per
     * axis.
     */
    public static float getNewY(float y, Matrix ExtractTransform) {
        float newY = y;
        if (ExtractTransform != null) {
            float[] matrixValues = new float[9];
            ExtractTransform.getValues(matrixValues);
            float translateY = matrixValues[Matrix.MTRANS_Y];
            float scaleRatio = matrixValues[Matrix.MSCALE_Y];
            newY = (y - translateY) / scaleRatio;
        }
        return newY;
    }

    /**
     * Straight-line distance; e.g. (0,0) to (3,4) gives 5.
     */
    public static float getDistance(float x1, float y1, float x2, float y2) {
        float distanceX = Math.abs(x1 - x2);
        float distanceY = Math.abs(y1 - y2);
        return (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
        
    }
    
    /**
     * Inverts RGB and keeps alpha; e.g. 0xFF102030 becomes 0xFFEFDFCF.
     */
    public static int getReverseColor(int originColor) {
        int red = Color.red(originColor);
        int green = Color.green(originColor);
        int blue = Color.blue(originColor);
        red = 255 - red;
        green = 255 - green;
        blue = 255 - blue;
        
        return Color.argb(Color.alpha(originColor), red, green, blue);
    }
    
    /**
     * Replaces whatever alpha the colour had with 153, about 60 percent opacity.
     */
    public static int addAlphaColor(int originColor) {
        int red = Color.red(originColor);
        int green = Color.green(originColor);
        int blue = Color.blue(originColor);
        return Color.argb(153, red, green, blue);
    }
    
    /**
     * True for every alpha below 255, including fully transparent 0.
     */
    public static boolean hasAlphaColor(int originColor) {
        int alpha = Color.alpha(originColor); 
        return alpha == 255 ? false : true; 
    }
    
    /**
     * Forces alpha to 255 and keeps RGB unchanged.
     */
    public static int removeAlphaColor(int originColor) {
        int red = Color.red(originColor);
        int green = Color.green(originColor);
        int blue = Color.blue(originColor);
        return Color.argb(255, red, green, blue);
    }
}

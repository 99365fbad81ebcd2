/*
 * Makes square thumbnails: an image file is loaded at thumbnail scale, rotated by the given
 * orientation, then its centered square is cropped out and drawn onto a thumbSize-by-thumbSize
 * bitmap. The static thumbSize is shared by every call, so setThumbSize changes all later
 * thumbnails.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.util.BitmapEx;

public class PreviewHelper {

    /**
     * Thumbnail edge length in pixels, read on each call.
     */
    public static int thumbSize = 80;

    /**
     * For example, orientation 90 and path "/a.jpg" give "90,/a.jpg".
     */
    public static String buildUri(String path, int orientation){
        final StringBuilder sb = new StringBuilder(128);
        sb.append(orientation).append(",").append(path);
        return sb.toString();
    }
    
    public static void setThumbSize(int thumbSize) {
		PreviewHelper.thumbSize = thumbSize;
	}
    
    public static Bitmap getCenteredBitmap(Bitmap source){

        Bitmap output = BitmapEx.createBitmap(thumbSize, thumbSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect dest = new Rect(0, 0, thumbSize, thumbSize);

        paint.setAntiAlias(true);

        int sourceW = source.getWidth();
        int sourceH = source.getHeight();
        int minLen = Math.min(sourceW, sourceH);

        // For a 200x120 source, minLen is 120, tx is 40 and ty is 0, so src is (40,0)-(160,120).
        int tx = ((sourceW - minLen) > 0) ? (sourceW - minLen) / 2 : 0;
        int ty = ((sourceH - minLen) > 0) ? (sourceH - minLen) / 2 : 0;

        Rect src = new Rect(tx, ty, tx + minLen, ty + minLen);

        // The square crop is scaled to fill dest, so a crop smaller than thumbSize is enlarged.
        canvas.drawBitmap(source, src, dest, paint);

        return output;
    }

    public static Bitmap makeThumbBitmap(String path, int orientation) {
    	// Returns null for a blank path, a missing file, or when scaling yields no bitmap.
    	if (!StringUtils.isBlank(path) == true) {
	    	File file = new File(path);
	    	if (file.exists() == true) {
	    		Bitmap bitmap = BitmapEx.scaleGracefully(path, thumbSize);
	    		if (bitmap != null) {
	    			bitmap = BitmapEx.rotate(bitmap, orientation, true);
	    			return getCenteredBitmap(bitmap);
	    		}
	    	}
    	}
    	return null;
    }

}

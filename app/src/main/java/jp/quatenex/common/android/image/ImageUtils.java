/*
 * Converts bitmaps to ARGB_8888, shrinks them in steps of at most one half, decodes a resource or
 * file with a coarse sample size before an exact final scale, crops fully transparent borders, and
 * rotates them. Most helpers may recycle their input, but only when they return a different
 * Bitmap, so callers must keep the returned object and drop the old reference. The resource and
 * file decoders share one flow: read bounds, decode subsampled, then finish with the stepwise
 * float scale.
 */
package jp.quatenex.common.android.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.linecorp.b612.android.filter.oasis.utils.Size;

import jp.quatenex.android.common.exception.AssertException;

public class ImageUtils {
    /**
     * Largest single reduction step; any remaining scale under 0.5 is split into halvings first.
     */
    static final float SCALE_THRESHOLD = 0.5f;
    
    /**
     * A null config counts as ARGB_8888 here, whereas get32bitBitmap converts a null-config bitmap
     * because equals(null) is false.
     */
    static boolean isARGB8888(Bitmap.Config config) {
        return (config == null || config == Bitmap.Config.ARGB_8888);
    }
    
    //
    // Get 32bit bitmap
    //
    // -> caution
    //   : 새 bitmap 을 만들면 기존 SafeBitmap 은 force release 된다
    public static SafeBitmap get32bitSafeBitmap(SafeBitmap aSafeBitmap) 
    {
        //
        // what? null?
        //
        SafeBitmap safeBitmap = null;
        // A null input or a SafeBitmap without a Bitmap yields null.
        if (aSafeBitmap == null) {
            return safeBitmap;
        }

        //
        // empty?
        //
        Bitmap oldBitmap = aSafeBitmap.getBitmap();
        if (oldBitmap == null) {
            return safeBitmap;
        }

        //
        // 32bit detect
        //
        Bitmap newBitmap = get32bitBitmap(oldBitmap);

        //
        // modify old bitmap -> new bitmap 
        //
        if (oldBitmap == newBitmap) {
            safeBitmap = aSafeBitmap;
        } else {
            // get32bitBitmap has already recycled the old Bitmap through its default recycle flag.
            // The old SafeBitmap is then force-released and replaced by a new one with the same
            // uri.
            aSafeBitmap.forceToRelease();
                
            safeBitmap = new SafeBitmap(newBitmap, aSafeBitmap.uri);
        }

        return safeBitmap;
    }
    
    public static Bitmap get32bitBitmap(Bitmap originalBitmap, boolean recycle)
    {
        AssertException.assertNotNull(originalBitmap);
        
        Bitmap newBitmap = originalBitmap;
        // Any config but ARGB_8888, including null, is redrawn at the same size onto a new
        // ARGB_8888 bitmap; an ARGB_8888 input comes back as is and is never recycled.
        if (!Bitmap.Config.ARGB_8888.equals(originalBitmap.getConfig())) {
            newBitmap = Bitmap.createBitmap(
                    originalBitmap.getWidth(),
                    originalBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(originalBitmap, 0, 0, null); // no paint
            
            if (recycle)
                originalBitmap.recycle();
        }
        
        return newBitmap;
    }
    
    public static Bitmap get32bitBitmap(Bitmap originalBitmap)
    {
        return get32bitBitmap(originalBitmap, true);
    }
    
    public static String getBitmapToString(Bitmap bitmap) {
        if (bitmap == null)
            return "null bitmap";
        
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }
    
    public static Bitmap scaleGracefully(Bitmap originalBitmap, float scale, boolean recycleInputBitmapFlag) {
        if (ImageLogger.canDebug()) {
            ImageLogger.debug(String.format("scaleGracefully (%s, %f, %s)",
                getBitmapToString(originalBitmap), scale, recycleInputBitmapFlag));
        }
        
        // No upscaling: a scale of 1 or more returns the input unchanged and ignores the recycle
        // flag.
        if (scale >= 1.0f)
            return originalBitmap;
        
        float scaleToLeft = scale;
        Bitmap bmInput = originalBitmap;
        Bitmap bmOutput = null;
        
        // Halves while the remaining factor is below 0.5, recycling each intermediate but never
        // the original. Example: scale 0.2 leaves 0.4 after one halving and 0.8 after two, so the
        // last step scales by 0.8, giving 0.5 × 0.5 × 0.8 = 0.2.
        while (scaleToLeft < SCALE_THRESHOLD) {
            bmOutput = scaleBitmap(bmInput, SCALE_THRESHOLD);
            if (bmInput != originalBitmap)
                bmInput.recycle();
            
            bmInput = bmOutput;
            scaleToLeft = scaleToLeft / SCALE_THRESHOLD;
        }
        
        bmOutput = scaleBitmap(bmInput, scaleToLeft);
        // createScaledBitmap can return its input when the size does not change, so an
        // intermediate is recycled only if a different bitmap came back.
        if (bmInput != originalBitmap && bmInput != bmOutput)
            bmInput.recycle();
        
        if (recycleInputBitmapFlag && originalBitmap != bmOutput)
            originalBitmap.recycle();
        
        return bmOutput;
    }
    
    public static Bitmap scaleGracefully(Bitmap originalBitmap, int targetLength /*long side*/, boolean recycleInputBitmapFlag) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        int originalLength = Math.max(width, height);
        
        // Example: 4000x3000 with target 1000 gives 0.25, which becomes one halving and a final
        // 0.5 step, 4000 → 2000 → 1000.
        float scale = (float)targetLength / (float)originalLength;
        return scaleGracefully(originalBitmap, scale, recycleInputBitmapFlag);
    }

    public static Bitmap scaleGracefully(
            Resources res, int resourceId, int targetLength, boolean isTargetLengthShortest)
    {
        return scaleGracefully(res, resourceId, targetLength, isTargetLengthShortest, null);
    }
    
    public static Bitmap scaleGracefully(
            Resources res, int resourceId, int targetLength, boolean isTargetLengthShortest, Size size)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        
        if (size == null)
        {
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; it is
            // skipped when the caller supplies the size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resourceId, options);

            // step 1
            size = new Size(options.outWidth, options.outHeight);
        }
        
        // step 2
        int originalLength = 0;
        // Chooses whether targetLength applies to the short side or the long side.
        if (isTargetLengthShortest)
            originalLength = Math.min(size.width, size.height);
        else
            originalLength = Math.max(size.width, size.height);
        // Integer division gives the sample size, which BitmapFactory rounds down to a power of
        // two, treating values below 1 as 1. Example: long side 3000, target 1000: 3000/1000 = 3,
        // decoded with 2, so 1500 pixels.
        int scaleFactor = originalLength / targetLength;
        
        options.inSampleSize = scaleFactor;
        // The options object is reused, so the bounds-only flag must be cleared or no pixels would
        // be decoded.
        options.inJustDecodeBounds = false;
        
        Bitmap bitmapStep1 = BitmapFactory.decodeResource(res, resourceId, options);
        if (bitmapStep1 == null)
            return null;
        
        if (ImageLogger.canDebug())
        {
            ImageLogger.debug("step2@scaleGracefully bitmap " + getBitmapToString(bitmapStep1));
        }
        
        // step 3
        if (isTargetLengthShortest)
            originalLength = Math.min(bitmapStep1.getWidth(), bitmapStep1.getHeight());
        else
            originalLength = Math.max(bitmapStep1.getWidth(), bitmapStep1.getHeight());
        // Finishes from the decoded size: 1000/1500 ≈ 0.667 in the example. The cap at 1 returns a
        // decode already at or under target as is; otherwise the intermediate is recycled.
        float scale = Math.min(1.0f, (float)targetLength / (float)originalLength);
        
        return scaleGracefully(bitmapStep1, scale, true);
    }

    public static Bitmap scaleGracefully(
            String filePath, int targetLength, boolean isTargetLengthShortest)
    {
        return scaleGracefully(filePath, targetLength, isTargetLengthShortest, null);
    }
    
    /**
     * Same flow as the resource version, reading bounds and pixels from a file path with
     * decodeFile.
     */
    public static Bitmap scaleGracefully(
            String filePath, int targetLength, boolean isTargetLengthShortest, Size size)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        
        if (size == null) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            // step 1
            size = new Size(options.outWidth, options.outHeight);
        }
        
        int originalLength = 0;
        if (isTargetLengthShortest)
            originalLength = Math.min(size.width, size.height);
        else
            originalLength = Math.max(size.width, size.height);
        int scaleFactor = originalLength / targetLength;
        
        options.inSampleSize = scaleFactor;
        options.inJustDecodeBounds = false;
        
        Bitmap bitmapStep1 = BitmapFactory.decodeFile(filePath, options);
        if (bitmapStep1 == null)
            return null;
        
        if (ImageLogger.canDebug()) {
            ImageLogger.debug("step2@scaleGracefully bitmap " + getBitmapToString(bitmapStep1));
        }
        
        // step 3
        if (isTargetLengthShortest)
            originalLength = Math.min(bitmapStep1.getWidth(), bitmapStep1.getHeight());
        else
            originalLength = Math.max(bitmapStep1.getWidth(), bitmapStep1.getHeight());
        float scale = Math.min(1.0f, (float)targetLength / (float)originalLength);
        
        return scaleGracefully(bitmapStep1, scale, true);
    }

    /**
     * Defaults to fitting the shorter side.
     */
    public static Bitmap scaleGracefully(String filePath, int targetLength)
    {
        return scaleGracefully(filePath, targetLength, true);
    }
    
    static Bitmap scaleBitmap(Bitmap originalBitmap, float scale) {
        // Rounds each side and keeps at least one pixel: 3x5 at 0.1 rounds to 0 and 1, giving 1x1.
        int newWidth = Math.max(Math.round(originalBitmap.getWidth() * scale), 1);
        int newHeight = Math.max(Math.round(originalBitmap.getHeight() * scale), 1);
        
        return Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
    }

    /**
     * Scans columns left to right over rows yBegin..yEnd inclusive, in a row-major array indexed
     * width*y + x, for any pixel with nonzero alpha. Column xEnd is not scanned but is the
     * fallback result.
     */
    static int getXBegin(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width) {
        for (int x = xBegin; x < xEnd; x++) {
            for (int y = yBegin; y <= yEnd; y++) {
                int pixel = pixels[(width * y) + x];
                if (Color.alpha(pixel) != 0)
                    return x;
            }
        }
        
        return xEnd;
    }
    
    /**
     * Mirror scan from the right, over columns xEnd down to xBegin+1, falling back to xBegin.
     */
    static int getXEnd(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width) {
        for (int x = xEnd; x > xBegin; x--) {
            for (int y = yBegin; y <= yEnd; y++) {
                int pixel = pixels[(width * y) + x];
                if (Color.alpha(pixel) != 0)
                    return x;
            }
        }
        
        return xBegin;
    }
    
    /**
     * Row scan limited to columns xBegin..xEnd inclusive; row yEnd is the fallback.
     */
    static int getYBegin(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width) {
        for (int y = yBegin; y < yEnd; y++) {
            for (int x = xBegin; x <= xEnd; x++) {
                int pixel = pixels[(width * y) + x];
                if (Color.alpha(pixel) != 0)
                    return y;
            }
        }
        
        return yEnd;
    }
    
    /**
     * Scans rows from yEnd up to yBegin+1, falling back to yBegin.
     */
    static int getYEnd(int[] pixels, int xBegin, int xEnd, int yBegin, int yEnd, int width) {
        for (int y = yEnd; y > yBegin; y--) {
            for (int x = xBegin; x <= xEnd; x++) {
                int pixel = pixels[(width * y) + x];
                if (Color.alpha(pixel) != 0)
                    return y;
            }
        }
        
        return yBegin;
    }

    public static Bitmap trimBitmap(Bitmap originalBitmap) {
        // Timing starts here and is reported only when debug logging is on.
        HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);
        
        int xBegin = 0; int xEnd = originalBitmap.getWidth() - 1;
        int yBegin = 0; int yEnd = originalBitmap.getHeight() - 1;
        
        // Holds width × height ints; the stride equals the width, so index width*y + x addresses
        // pixel (x, y).
        int[] pixels = new int[originalBitmap.getWidth() * originalBitmap.getHeight()];
        originalBitmap.getPixels(pixels,
                0, // offset
                originalBitmap.getWidth(), // stride
                0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
        
        // Order matters: each scan uses bounds narrowed by the previous ones, so the row scans
        // look only inside the found columns. A fully transparent bitmap ends with every bound at
        // the last column and row, giving a 1x1 crop of the bottom-right pixel.
        xBegin = getXBegin(pixels, xBegin, xEnd, yBegin, yEnd, originalBitmap.getWidth());
        xEnd =   getXEnd(pixels, xBegin, xEnd, yBegin, yEnd, originalBitmap.getWidth());
        yBegin = getYBegin(pixels, xBegin, xEnd, yBegin, yEnd, originalBitmap.getWidth());
        yEnd =   getYEnd(pixels, xBegin, xEnd, yBegin, yEnd, originalBitmap.getWidth());
        
        int width = xEnd - xBegin + 1;
        int height = yEnd - yBegin + 1;
        
        // createBitmap can return the source itself when the crop covers the whole bitmap.
        Bitmap trimmedBitmap = Bitmap.createBitmap(originalBitmap, xBegin, yBegin, width, height);
        
        if (ImageLogger.canDebug()) {
            ImageLogger.debug("bitmap size : " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
            ImageLogger.debug(String.format("(xBegin, yBegin), (width, height), (trimedX, trimedY) = (%d, %d), (%d, %d), (%d, %d)",
                    xBegin, yBegin, width, height, originalBitmap.getWidth() - width, originalBitmap.getHeight() - height));
            
            profiler.tockWithDebug("ImageUtils.trimBitmap " + getBitmapToString(originalBitmap));
        }
        
        // 새 bitmap 이 만들어졌으면 원본은 recycle
        if (trimmedBitmap != originalBitmap)
            originalBitmap.recycle();
        
        return trimmedBitmap;
    }
    
    public static Bitmap rotate(Bitmap bitmap, int rotation, boolean recycleInputBitmapFlag) {
        // Any multiple of 360, including 0 and -360, returns the input untouched and never
        // recycles it.
        if (rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            // Rotates about the centre. createBitmap with a matrix sizes the result to the rotated
            // bounds, so 90 degrees swaps width and height.
            matrix.setRotate(rotation, (float)bitmap.getWidth() / 2, (float)bitmap.getHeight() / 2);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            
            if (recycleInputBitmapFlag && newBitmap != bitmap)
                bitmap.recycle();
            
            return newBitmap;
        } else
            return bitmap;
    }
}

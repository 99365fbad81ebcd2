/*
 * Draws one string, centred and shrunk to fit the width, into an offscreen bitmap the size of the
 * view on the first draw, then copies that bitmap on every later draw. Because the buffer is
 * filled only once, the typeface, colour and size setters take effect only if called before the
 * view first draws.
 */
package jp.quatenex.linecamera.android.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.ImageView;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.common.util.CameraBitmapDecoder;

public class TextStampView extends ImageView {

    private Paint paint;

    private String convertStr;

    private SafeBitmap safeBitmap;
    private Canvas canvas;
    private static final int TEXT_SIZE_STEP = 3;    

    public TextStampView(Context context, String str) {
        super(context);

        AssertException.assertNotNull(str);
        
        convertStr = str;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setTextSize(60);
    }

    public void setTypeface(Typeface tf) {
        paint.setTypeface(tf);
    }
    
    public void setColor(int color) {
    	paint.setColor(color);
    }
    
    public void setTextSize(int size) {
    	paint.setTextSize(size);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Built lazily because the view size is known only after layout; the buffer is never
        // rebuilt, so it keeps the first size even if the view is resized.
        if (safeBitmap == null) {
            onBufferDraw();
        }

        canvas.drawBitmap(safeBitmap.getBitmap(), 0, 0, null);
    }

    private void onBufferDraw() {

        if (safeBitmap == null) {
            safeBitmap = CameraBitmapDecoder.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888, "ConvertImageView.bitmap", 0);
            canvas = new Canvas(safeBitmap.getBitmap());
        }
        
        Rect bounds = new Rect();

        // Starts from the paint's current size, which is 60 unless setTextSize changed it.
        int textSize = (int)paint.getTextSize();
        int textWidth;
        int textHeight;
        
        // shrink the text until it fits the view width
        do {

            paint.setTextSize(textSize);
            paint.getTextBounds(convertStr, 0, convertStr.length(), bounds);
            textWidth = bounds.width();
            textHeight = bounds.height();
            
            // With a view 200 wide and text 260 wide at size 60, the loop tries 57, 54 and so on
            // until a measured width fits or the size reaches zero; the paint keeps the last size
            // measured, which is the one drawn.
            textSize -= TEXT_SIZE_STEP;
            
        } while ((textSize > 0) && (textWidth > getWidth()));
        
        // Integer centring: width 300 and text width 200 give x 50; height 100 and text height 40
        // give a baseline y of 50 + 40 - 20 = 70.
        float x = getWidth() / 2 - textWidth / 2;
        float y = getHeight() / 2 + textHeight - textHeight / 2;

        // Clamps so text wider than the view starts at the left edge and the baseline sits at
        // least one text height down.
        if (x < 0) x = 0;
        if (y < textHeight) y = textHeight;
        

        canvas.drawText(convertStr,x , y, paint);
    }
}

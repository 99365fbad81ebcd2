/*
 * Draws a colored overlay across the whole view with a rectangular hole over another view's
 * bounds. setFocusView records where the target view sits in the window. onDraw fills an offscreen
 * layer with the stored color, erases the focus rectangle with a DST_OUT paint, and then
 * composites the layer. Subclasses reach the paint, color and target view through protected
 * members.
 */
package jp.quatenex.linecamera.android.activity.etc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class RectFocusView extends View {
    private Paint clearPaint = new Paint();
    private Rect focusRect;
    protected View focusView;
    private int backgroundColor;

    protected Paint getClearPaint() {
        return clearPaint;
    }

    public Rect getFocusRect() {
        return focusRect;
    }

    protected int getBackgroundColor() {
        return backgroundColor;
    }

    public RectFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // DST_OUT keeps the destination only where the source is transparent, so drawing an opaque
        // shape with this paint erases layer pixels instead of painting them.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        clearPaint.setAntiAlias(true);
    }

    public void setFocusView(View aView) {
        int[] loc = new int[2];
        // The rectangle uses window coordinates but is drawn in this view's own coordinates, so
        // the hole lines up when this view starts at the window origin.
        aView.getLocationInWindow(loc);
        Rect focus = new Rect(loc[0], loc[1], loc[0] + aView.getWidth(), loc[1] + aView.getHeight());
        // Shifts the hole sideways by half the padding difference and keeps its width. For
        // example, paddingLeft 10 and paddingRight 30 give pads = 10, so the rect moves 10 px
        // left. Integer division truncates odd differences.
        int pads = (aView.getPaddingRight() - aView.getPaddingLeft()) / 2;
        focus.set(focus.left - pads, focus.top, focus.right - pads, focus.bottom);

        focusRect = focus;
        focusView = aView;
    }

    /**
     * Overrides View's setter, so the color only feeds the overlay in onDraw and is not applied as
     * the view background.
     */
    public void setBackgroundColor(int aColor) {
        backgroundColor = aColor;
    }

    protected void onDraw(Canvas canvas) {
        // Drawing into a separate layer means DST_OUT clears only the overlay color and not what
        // lies beneath this view. restoreToCount then composites the result.
        int sc = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(backgroundColor);
        if(focusRect != null) {
            canvas.drawRect(focusRect, getClearPaint());
        }
        canvas.restoreToCount(sc);
    }
}

// Stands in for the QuickScroll library's com.andraskindler.quickscroll.QuickScroll (not served here).
// The app binds it with a one-argument init(list), unlike the published library.
package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;

/**
 * A scroll indicator bound to a scrolling list: a thumb whose place along this view's height shows
 * how far the list is scrolled. It is hidden while the whole list fits on screen.
 */
public class QuickScroll extends View {
    private static final int THUMB_COLOR = Color.argb(0x99, 0x80, 0x80, 0x80);
    private static final float THUMB_HEIGHT_DP = 48;

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View list;

    public QuickScroll(Context context) {
        super(context);
    }

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Binds the indicator to the list; it redraws whenever the list scrolls. */
    public void init(View list) {
        this.list = list;
        thumbPaint.setColor(THUMB_COLOR);
        list.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (list == null) {
            return;
        }
        int range = scrollValue("computeVerticalScrollRange");
        int extent = scrollValue("computeVerticalScrollExtent");
        int offset = scrollValue("computeVerticalScrollOffset");
        if (range <= extent) {
            return;
        }
        float thumbHeight = Math.min(getHeight(), THUMB_HEIGHT_DP * getResources().getDisplayMetrics().density);
        float fraction = Math.max(0f, Math.min(1f, offset / (float) (range - extent)));
        float top = fraction * (getHeight() - thumbHeight);
        canvas.drawRect(0, top, getWidth(), top + thumbHeight, thumbPaint);
    }

    /** View's scroll metrics are protected; lists report theirs through these overrides. */
    private int scrollValue(String name) {
        try {
            Method method = View.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return (Integer) method.invoke(list);
        } catch (Exception e) {
            return 0;
        }
    }
}

package android.support.v4.view;

import android.content.Context;
import android.support.v4.interfaces.IFragmentSwipableContainer;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging stops while more than one finger is down, so that a page can be
 * pinched without the pager turning it.
 */
public class StoppableViewPager extends ViewPager {

    private IFragmentSwipableContainer container;

    public StoppableViewPager(Context context) {
        super(context);
    }

    public StoppableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContainer(IFragmentSwipableContainer container) {
        this.container = container;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}

/*
 * Declares the operations an edit screen drives for filtering: queuing filter tasks, adjustBCS,
 * opacity and Fx2Model changes, swapping the source bitmap, cleanup, and saving or restoring state
 * in a Bundle. In FilterHandlerImpl, each reserving call queues a task for one background worker,
 * and a handler delivers the result to the view later.
 */
package jp.quatenex.linecamera.android.edit.filter;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.nhn.android.common.image.filter.FilterOasisRenderer;

import jp.quatenex.linecamera.android.edit.filter.FilterHandlerImpl.FilterCallback;
import jp.quatenex.linecamera.android.edit.filter.FilterHandlerImpl.FilterRunnable;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;

public interface FilterHandler extends FilterParamAware {

    void reserveFilter(FilterRunnable task);

    void reserveFilter(FilterModel type, boolean applyNewRandomFlag, FilterCallback callback);

    void adjustBCS(FilterModel type, int b, int c, int s, FilterCallback callback);

    void adjustBCS(FilterModel type, Fx2Model fx2Model);
    
    void adjustBCS(FilterModel type, Fx2Model fx2Model, FilterCallback callback);

    void setOpacity(FilterModel type, int opacity, FilterCallback callback);

    Bitmap getOrigBitmap();
    
    /**
     * Must come before any reserving call, because FilterHandlerImpl drops reserving calls with a
     * warning while it is not inited.
     */
    void init(Bitmap safeBitmap);

    void cleanUp(boolean forceToRelease);

    void changeBitmap(Bitmap safeBitmap, FilterModel type);

    void reset(FilterModel type, FilterCallback callback);

    /**
     * Unlike changeBitmap, this runs the filter on the calling thread instead of queuing it.
     */
    void changeBitmapSync(Bitmap safeBitmap, FilterTypeHolder holder);
    
    int getQueueSize();

    void setExitListener(Runnable exitListener);

    void setStopReserveFlag(boolean b);

    /**
     * Returns once the task already running has finished, so nothing queued earlier is still
     * running.
     */
    void clearQueueAndWaitUntilIdle();

    void onRestoreState(Bundle savedInstanceState);

    void onSaveState(Bundle outState);

    HandyFilter getHandyFilter();

    FilterHandler setUpdateUICallback(Runnable runnable);

    Fx2Model getFx2Model();

    void setFx2Model(Fx2Model fx2Model);

    FilterOasisRenderer getFilterOasisRenderer();

}

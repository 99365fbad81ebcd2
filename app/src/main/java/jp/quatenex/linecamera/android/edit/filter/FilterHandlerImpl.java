/*
 * Runs image filters on one background thread, started in the constructor, which takes tasks from
 * a queue one at a time. Public calls first update the shared per-model FilterTypeHolder or the
 * shared Fx2Model. They then queue a NormalFilterRunnable that carries newly built holder and
 * Fx2Model objects, so later edits don't change it, and a newly queued clearable task drops the
 * tasks still waiting. The worker filters origBitmap, and updateUI posts the result to the
 * Handler's thread before notifying the callback and the state listener. init must come before any
 * reserving call, and cleanUp clears inited and sets cancelled until the next init.
 */
package jp.quatenex.linecamera.android.edit.filter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

import com.nhn.android.common.image.filter.FilterOasisRenderer;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.exception.CancelledException;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.preference.FilterPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;
import jp.quatenex.linecamera.android.edit.listener.OnStateChangedListener;

public class FilterHandlerImpl implements CancelledAware, FilterHandler {

    /**
     * Run once by the worker thread after its loop ends, then cleared.
     */
    private Runnable exitListener;

    /**
     * Pause in milliseconds the worker takes after every task, whether the task succeeded, failed
     * or was interrupted.
     */
    static final int THREADING_DELAY_BETWEEN_TASK = 100;
    
    /**
     * Called from updateUI on the thread that ran the task, after the result has been posted but
     * before the view shows it.
     */
    public interface FilterCallback {
        void filterDone(FilterModel type);
    }
    
    /**
     * Unit of work for the queue; run receives the origBitmap current when the worker picks the
     * task, which is null after cleanUp.
     */
    public static abstract class FilterRunnable {
        public abstract void run(Bitmap bitmap);

        /**
         * Returning false protects the tasks already queued: reserveFilter then stops clearing the
         * queue until the worker takes its next task.
         */
        public boolean ableToClear() {
            return true;
        }
    }

    private final ImageView iv;

    private final FilterOasisRenderer filterRenderer;

    private OnStateChangedListener onStateChangedListener;
    
    private Activity owner;

    /**
     * One holder per FilterModel, indexed by ordinal; the array stays null in BEAUTY mode.
     */
    FilterTypeHolder[] filterTypeHolders;

    HandyFilter handyFilter;

    private Runnable updateUICallback;

    /**
     * Source bitmap for every task; null after cleanUp until init or changeBitmapSync sets it
     * again.
     */
    private Bitmap origBitmap;
    /**
     * Built on the constructing thread, so the progress dialog and FilterResultUpdater run on that
     * thread's Looper.
     */
    Handler handler = new Handler();

    /**
     * Replaced with a count-1 latch as each task starts and counted down when it ends; the
     * starting count of 0 makes clearQueueAndWaitUntilIdle return at once before any task has run.
     */
    volatile CountDownLatch filterRunning = new CountDownLatch(0);
    LinkedBlockingQueue<FilterRunnable> queue = new LinkedBlockingQueue<FilterRunnable>();

    /**
     * Set by cleanUp, cleared by init, and read through cancelled().
     */
    volatile boolean cancelled = false;
    /**
     * True while a new clearable task may discard the queued ones; the worker resets it to true
     * each time it takes a task.
     */
    AtomicBoolean ableToClear = new AtomicBoolean(true);

    /**
     * Set by init and cleared by cleanUp; reserving calls and updateUI do nothing while it is
     * false.
     */
    private volatile boolean inited = false;

    /**
     * Source of the random link ids used by changeBitmap and changeBitmapSync.
     */
    private Random r = new Random();
    
    /**
     * When true, reserveFilter still clears the queue for a clearable task but queues nothing.
     */
    private boolean stopReserveFlag = false;
    /**
     * Shared settings; setFx2Model and adjustBCS copy values into it with set, and each task
     * builds its own Fx2Model from it.
     */
    private Fx2Model fx2Model = new Fx2Model();

    Thread filterThreadWithQueue;

    public FilterHandlerImpl(ImageView iv, FilterOasisRenderer filterRenderer, OnStateChangedListener onStateChangedListener, Activity owner, EditMode editMode) {
        this.iv = iv;
        this.onStateChangedListener = onStateChangedListener;
        this.owner = owner;
        this.handyFilter = new HandyFilterImpl(filterRenderer);
        this.filterRenderer = filterRenderer;
        
        // Holders and their stored opacities are built only outside BEAUTY mode.
        if (editMode != EditMode.BEAUTY) {
            filterTypeHolders = new FilterTypeHolder[FilterModel.values().length];
            int i = 0;
            for (FilterModel type : FilterModel.values()) {
                filterTypeHolders[i] = new FilterTypeHolder(type);
                filterTypeHolders[i].opacity = FilterPreferenceAsyncImpl.instance().getFilterOpacity(type);
                i++;
            }
        }
        
        // The worker starts at once and blocks on the empty queue until a task is reserved.
        filterThreadWithQueue = new FilterThreadWithQueue();
        filterThreadWithQueue.start();
    }

    @Override
    public synchronized FilterTypeHolder getFilterTypeHolder(FilterModel type) {
        // Lookup by ordinal depends on the array having been filled in FilterModel.values() order.
        return filterTypeHolders[type.ordinal()];
    }

    @Override
    public HandyFilter getHandyFilter() {
        return handyFilter;
    }
    
    @Override
    public FilterHandler setUpdateUICallback(Runnable runnable) {
        this.updateUICallback = runnable;
        return this;
    }
    
    @Override
    public Fx2Model getFx2Model() {
        return fx2Model;
    }

    @Override
    public void setFx2Model(Fx2Model fx2Model) {
        // Copies into the existing object instead of replacing it, so a reference returned by
        // getFx2Model sees the change.
        this.fx2Model.set(fx2Model);
    }

    @Override
    public void reserveFilter(FilterModel type, boolean applyNewRandomFlag, FilterCallback callback) {
        // The model's ordinal serves as the link id (ordinal 3 gives link id 3), unlike the random
        // ids used when the bitmap changes.
        reserveFilter(type, applyNewRandomFlag, callback, type.ordinal());
    }

    private void reserveFilter(FilterModel type, boolean applyNewRandomFlag, FilterCallback callback, int linkId) {
        if (!checkInited()) {
            return;
        }

        FilterTypeHolder holder = getFilterTypeHolder(type);
        ImageLogger.info("=== reserveFilter " + holder.toString());
        // Tags the view with this request's link id before queuing, so the view always carries the
        // id of the newest request.
        FilterHelper.linkImageViewAndLinkId(iv, linkId);

        // The param builds a new FilterTypeHolder from the shared one, so edits made after this
        // point reach only later tasks.
        FilterTaskParam param = new FilterTaskParam(holder, holder.filterModel, iv, applyNewRandomFlag, linkId);
        FilterRunnable task = new NormalFilterRunnable(param, true, fx2Model, callback);
        
        reserveFilter(task);
    }

    @Override
    public void reserveFilter(FilterRunnable task) {
        // A non-clearable task protects everything already queued; otherwise a clearable task
        // clears pending work so only the latest request waits. Example: with [A] queued,
        // non-clearable B gives [A, B]. Clearable C arriving before the worker's next take gives
        // [A, B, C]. After a take resets the flag, clearable D empties the queue and waits alone.
        if (!task.ableToClear()) {
            ableToClear.set(false);
        } else {
            if (ableToClear.get()) {
                queue.clear();
            }
        }

        // Checked after the clearing, so a stopped handler still discards pending work.
        if (stopReserveFlag) {
            return;
        }

        try {
            // The queue is unbounded, so put never waits for space; only an interrupt of the
            // calling thread lands in the catch.
            queue.put(task);
        } catch (InterruptedException e) {
            ImageLogger.warn(e);
        }
    }

    
    @Override
    public void adjustBCS(FilterModel type, int b, int c, int s, FilterCallback callback) {
        FilterTypeHolder holder = getFilterTypeHolder(type);
        // Stores the values in the shared holder first, so the queued task picks them up.
        holder.setBCS(b, c, s);
        reserveFilter(type, false, callback);
    }

    @Override
    public void adjustBCS(FilterModel type, Fx2Model fx2Model) {
        adjustBCS(type, fx2Model, null);
    }
    
    @Override
    public void adjustBCS(FilterModel type, Fx2Model fx2Model, FilterCallback callback) {
        // Copied into the shared model before queuing, so the task's own Fx2Model includes it.
        this.fx2Model.set(fx2Model);
        reserveFilter(type, false, callback);
    }

    @Override
    public void setOpacity(FilterModel type, int opacity, FilterCallback callback) {
        FilterTypeHolder holder = getFilterTypeHolder(type);
        holder.setOpacity(opacity);
        reserveFilter(type, false, callback);
    }

    @Override
    public void init(Bitmap safeBitmap) {
        // A second init without cleanUp keeps the current bitmap and ignores the argument.
        if (inited) {
            return;
        }
        // Clears the cancel flag left by an earlier cleanUp before filtering resumes.
        cancelled = false;
        setSafeBitmap(safeBitmap);
        inited = true;
    }

    @Override
    public Bitmap getOrigBitmap() {
        return origBitmap;
    }
    
    @Override
    public void changeBitmap(Bitmap safeBitmap, FilterModel type) {
        if (ImageLogger.canInfo()) {
            ImageLogger.info(String.format("changeBitmap (%s) BEGIN", safeBitmap));
        }
        // Clears origBitmap, releases the view's image, marks cancelled and drops inited, so the
        // init below accepts the new bitmap.
        cleanUp(false);
        // Mutable copy with the same config; origBitmap becomes this copy, not the caller's
        // bitmap.
        Bitmap newSafeBitmap = safeBitmap.copy(safeBitmap.getConfig(), true);
        init(newSafeBitmap);

        // A fresh random id, linked to the view inside reserveFilter, tells this bitmap's results
        // apart from earlier requests.
        int linkId = generateLinkId();
        if (ImageLogger.canInfo()) {
            ImageLogger.info(String.format("changeBitmap (%s, %s, %d) END", newSafeBitmap, type, linkId));
        }
        reserveFilter(type, false, null, linkId);
    }

    private int generateLinkId() {
        return r.nextInt();
    }

    private void cancel() {
        cancelled = true;
    }

    @Override
    public void cleanUp(boolean forceToRelease) {
        // Only a forced release drops the UI callback, listener and owner and stops the worker; a
        // plain cleanUp keeps the thread for the next init.
        if (forceToRelease) {
            setUpdateUICallback(null);
            onStateChangedListener = null;
            owner = null;
        }
        origBitmap = null;
        ImageCacheHelper.releaseImageView(iv);

        // When the handler was never inited or is already cleaned, cancelled is left as it was.
        if (!inited) {
            releaseIfForceToRelease(forceToRelease);
            return;
        }

        cancel();
        releaseIfForceToRelease(forceToRelease);
        inited = false;
    }
    
    private void releaseIfForceToRelease(boolean forceToRelease) {
        if (forceToRelease) {
            if (filterThreadWithQueue != null) {
                // Ends the worker loop; if the worker is blocked in take, the InterruptedException
                // path breaks out, and exitListener then runs.
                filterThreadWithQueue.interrupt();
            }
        }
    }

    private void setSafeBitmap(Bitmap safeBitmap) {
        if (inited) {
            ImageLogger.warn("can not set safeBitmap");
            return;
        }
        AssertException.assertNotNull(safeBitmap);
        this.origBitmap = safeBitmap;
    }

    @Override
    public boolean cancelled() {
        return cancelled;
    }

    /**
     * The only consumer of the queue, so tasks run strictly one after another on this thread.
     */
    class FilterThreadWithQueue extends Thread {

        @Override
        public void run() {
            ImageLogger.info("===== FilterThreadWithQueue BEGIN =====");
            // SystemClock.sleep in finally keeps a pending interrupt instead of throwing, so this
            // check or the next take still sees it.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    FilterRunnable task = queue.take();
                    // The taken task has left the queue, so a later clearable task may clear
                    // again.
                    ableToClear.set(true);
                    filterRunning = new CountDownLatch(1);
                    // Read at run time, so a task reserved before changeBitmap filters the new
                    // bitmap.
                    Bitmap orig = getOrigBitmap();
                    ImageLogger.info(String.format("========== run filter (%s, %s) from queue ", orig, task));
                    // Any exception other than an interrupt is logged, and the loop moves on to
                    // the next task.
                    task.run(orig);
                } catch (InterruptedException e) {
                    ImageLogger.debug("FilterThreadWithQueue is interrupted ");
                    break;
                } catch (Exception e) {
                    ImageLogger.warn(e);
                } finally {
                    // Counts down even after a failure, so clearQueueAndWaitUntilIdle is not left
                    // waiting.
                    filterRunning.countDown();
                    SystemClock.sleep(THREADING_DELAY_BETWEEN_TASK);
                }
            }
            if (exitListener != null) {
                ImageLogger.info("===== FilterThreadWithQueue exitListener =====");
                exitListener.run();
                exitListener = null;
            }
            ImageLogger.info("===== FilterThreadWithQueue END =====");
        }
    }

    /**
     * Bundles one request's inputs; holder is a new FilterTypeHolder built from the one passed in.
     */
    static class FilterTaskParam {
        public final FilterTypeHolder holder;
        public final FilterModel type;
        public final ImageView iv;
        public final boolean applyNewRandomFlag;
        public final int linkId;

        public boolean isOriginal() {
            return holder.isOriginal();
        }

        public FilterTaskParam(FilterTypeHolder holder, FilterModel type, ImageView iv, boolean applyNewRandomFlag, int linkId) {
            this.holder = new FilterTypeHolder(holder);
            this.type = type;
            this.iv = iv;
            this.applyNewRandomFlag = applyNewRandomFlag;
            this.linkId = linkId;
        }
    }

    /**
     * Keeps the default ableToClear, so a newer clearable request discards it while it is still
     * queued.
     */
    class NormalFilterRunnable extends FilterRunnable {

        String uri;
        FilterTypeHolder holder;
        ImageView iv;
        boolean newRandomFlag;
        int linkId;

        private final boolean showProgressIfNeeded;
        
        private final FilterCallback callback;
        
        /**
         * Milliseconds of filtering before a progress dialog is shown.
         */
        static final int TIME_TO_SHOW_PROGRESS = 500;
        SimpleProgressDialog progressDialog;
        Runnable showProgressRunnable = new Runnable() {

            @Override
            public void run() {
                // No dialog is shown while other tasks are waiting.
                if (queue.size() > 0) {
                    ImageLogger.warn("skip show progress");
                    return;
                }
                progressDialog = new SimpleProgressDialog(owner);
                // Only an EditActivity owner receives the dialog through update.
                if(owner instanceof EditActivity) {
                    ((EditActivity)owner).update(progressDialog);
                }
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
        };

        private Fx2Model fx2Model;
        
        public NormalFilterRunnable(FilterTaskParam param, boolean showProgressIfNeeded, Fx2Model fx2Model, FilterCallback callback) {
            this.holder = param.holder;
            // Key base taken from origBitmap at reserve time, not at run time.
            this.uri = FilterHelper.getURIFromResource(getOrigBitmap(), holder.filterModel);
            this.iv = param.iv;
            this.newRandomFlag = param.applyNewRandomFlag;
            this.linkId = param.linkId;
            this.showProgressIfNeeded = showProgressIfNeeded;
            this.callback = callback;
            // Built from the shared model, so later adjustBCS calls don't alter this task.
            this.fx2Model = new Fx2Model(fx2Model);
        }

        @Override
        public void run(Bitmap origBitmap) {

            try {
                // Must come before doFilter so this run already uses the new random parameter.
                changeRandomIfNewRandom();
                if (showProgressIfNeeded) {
                    // Posted with a delay, so a filter that finishes within 500 ms never shows the
                    // dialog; the finally block cancels the pending post.
                    showProgressIfNeeded();
                }

                Bitmap bitmap = doFilter(origBitmap, holder);
                if (bitmap != null) {
                    // The cache key joins uri and link id; with link id 3 it ends in "_3".
                    SafeBitmap safeBM = new SafeBitmap(bitmap, uri + "_" + linkId);
                    updateUI(safeBM, holder, iv, linkId, callback);
                }
                else {
                    // A null result, caused by a missing source bitmap, still runs the UI
                    // callback, although no image is posted.
                    updateUICallback.run();
                } 
                MemoryProfileHelper.infoHeapMemoryInfo(uri);
            } catch (CancelledException e) {
                ImageLogger.warn("== FilterThread is cancelled ==", e);
                return;
            } catch (Exception e) {
                ImageLogger.warn("FilterThread", e);
                return;
            } finally {
                hideProgressIfNeeded();
            }
        }

        private void showProgressIfNeeded() {
            handler.postDelayed(showProgressRunnable, TIME_TO_SHOW_PROGRESS);
        }

        private void hideProgressIfNeeded() {
            // Posted to the handler thread, so removing the pending show and hiding the dialog
            // happen on the thread that shows it.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    handler.removeCallbacks(showProgressRunnable);
                    if (progressDialog != null) {
                        progressDialog.hide();
                        progressDialog = null;
                    }
                }
            });
        }

        private void changeRandomIfNewRandom() {
            // Only for a random holder with a new-random request: the task's holder gets a fresh
            // parameter, which is written back to the shared holder so later tasks reuse it.
            if (holder.isRandom() && newRandomFlag) {
                holder.updateRandomParam();
                getFilterTypeHolder(holder.filterModel).setCurRandomParam(holder.getCurRandomParam());
            }
        }

        private Bitmap doFilter(Bitmap bitmap, FilterTypeHolder holder) {
            // The source is null after cleanUp, which gives a null result.
            if (bitmap == null) {
                ImageLogger.warn("null bitmap");
                return null;
            }

            bitmap = handyFilter.doFilterWithHolder(bitmap, holder, fx2Model);
            return bitmap;
        }

    }
    
    /**
     * Runs on the task's thread; if cleanUp happened during filtering, the result is released and
     * nothing is notified.
     */
    void updateUI(SafeBitmap result, FilterTypeHolder holder, ImageView iv, int linkId, FilterCallback callback) {        
        if (!checkInited()) {
            result.release();
            return;
        }
        // The updater runs later on the handler thread; a failed post releases the result here
        // instead.
        boolean ok = handler.post(new FilterResultUpdater(this, result, iv, linkId, updateUICallback));
        if (!ok) {
            ImageLogger.error("==== message post error ===");
            result.release();
        }
        // The callback and listener run right after posting, on this thread, before the view has
        // shown the result.
        if(callback != null) {
            callback.filterDone(holder.filterModel);
        }
        onStateChangedListener.onStateChanged();
    }

    @Override
    public void reset(FilterModel type, FilterCallback callback) {
        FilterTypeHolder holder = getFilterTypeHolder(type);
        // Resets the shared holder, so the queued task picks up the reset values.
        holder.reset();
        reserveFilter(type, false, callback);
    }

    @Override
    public void changeBitmapSync(Bitmap safeBitmap, FilterTypeHolder holder) {
        // Sets origBitmap directly without cleanUp or an inited check, then filters on the calling
        // thread with no progress dialog and no callback.
        setSafeBitmapWithCleanup(safeBitmap);
        int linkId = generateLinkId();

        ImageLogger.info("=== changeBitmapSync " + holder.toString());

        FilterHelper.linkImageViewAndLinkId(iv, linkId);

        FilterTaskParam param = new FilterTaskParam(holder, holder.filterModel, iv, false, linkId);
        FilterRunnable task = new NormalFilterRunnable(param, false, fx2Model, null);

        // The task still ends in updateUI, which posts the result only while inited is true.
        task.run(safeBitmap);
    }

    private boolean checkInited() {
        if (!inited) {
            ImageLogger.warn("not inited");
        }
        return inited;
    }

    @Override
    public int getQueueSize() {
        // Counts waiting tasks only; the running task has already been taken.
        return queue.size();
    }

    private void setSafeBitmapWithCleanup(Bitmap safeBitmap) {
        AssertException.assertNotNull(safeBitmap);
        origBitmap = safeBitmap;
    }

    @Override
    public void setExitListener(Runnable listener) {
        exitListener = listener;
    }

    @Override
    public void setStopReserveFlag(boolean stopReserveFlag) {
        this.stopReserveFlag = stopReserveFlag;
    }

    @Override
    public void clearQueueAndWaitUntilIdle() {
        // Drops pending tasks, then waits on the latch of the task started last; returns at once
        // when that task has finished.
        queue.clear();
        try {
            filterRunning.await();
        } catch (InterruptedException e) {
            ImageLogger.warn(e);
        }
    }
    
    private static final String KEY_FX2_MODEL = "FilterHandlerImpl.KEY_FX2_MODEL";
    /**
     * Each holder is stored under this key plus its index, e.g.
     * "FilterHandlerImpl.KEY_FILTER_HOLDERS0".
     */
    private static final String KEY_FILTER_HOLDERS = "FilterHandlerImpl.KEY_FILTER_HOLDERS";

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // Replaces fx2Model with the restored instance instead of copying into it.
        fx2Model = savedInstanceState.getParcelable(KEY_FX2_MODEL);
        if (filterTypeHolders != null) {
            for(int i=0; i<filterTypeHolders.length; i++) {
                FilterTypeHolder holder = (FilterTypeHolder) savedInstanceState.getSerializable(KEY_FILTER_HOLDERS + i);
                // An index missing from the bundle keeps its current holder.
                if(holder != null) {
                    filterTypeHolders[i] = holder;
                }
            }
        }
    }

    @Override
    public FilterOasisRenderer getFilterOasisRenderer() {
        return filterRenderer;
    }

    @Override
    public void onSaveState(Bundle outState) {
        outState.putParcelable(KEY_FX2_MODEL, fx2Model);
        if (filterTypeHolders != null) {
            for(int i=0; i<filterTypeHolders.length; i++) {
                // One entry per holder in ordinal order, matching the keys onRestoreState reads.
                outState.putSerializable(KEY_FILTER_HOLDERS + i, filterTypeHolders[i]);
            }
        }
    }
}

/*
 * Base ExtAsyncCommand whose work reports success at once and whose three outcome callbacks all
 * end in onFinally, so subclasses can override executeExceptionSafely and put cleanup common to
 * every outcome in onFinally.
 */
package jp.quatenex.linecamera.android.gallery.helper;

import android.util.Log;

import jp.quatenex.common.android.utils.helper.CustomAsyncTask;

public class DefaultExtAsyncCommand implements ExtAsyncCommand {
    
    private static final String TAG = DefaultExtAsyncCommand.class.getName();
    protected CustomAsyncTask<?, ?, ?> task;

    @Override
    public boolean executeExceptionSafely() {
        return true;
    }

    @Override
    public void onSucceeded() {
        onFinally();
    }

    @Override
    public void onFailed() {
        onFinally();
    }

    @Override
    public void onException(Exception e, String errorMessage) {
        Log.d(TAG, e.toString() + ", errorMessage: " + errorMessage);
        onFinally();
    }

    @Override
    public void onFinally() {
    }
    
    @Override
    public void setTask(CustomAsyncTask<?, ?, ?> task) {
        this.task = task;
    }
    
    /**
     * Relies on setTask having run, as the CancellableSafeAsyncTask constructor does; otherwise
     * task is null and this throws NullPointerException.
     */
    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }
}

package jp.quatenex.linecamera.android.gallery.helper;

import jp.quatenex.common.android.utils.helper.CustomAsyncTask;

/**
 * The work a CancellableSafeAsyncTask runs: executeExceptionSafely off the main thread, then
 * exactly one of onSucceeded, onFailed or onException.
 */
public interface ExtAsyncCommand {

    boolean executeExceptionSafely() throws Exception;

    void onSucceeded();

    void onFailed();

    void onException(Exception e, String errorMessage);

    void onFinally();

    void setTask(CustomAsyncTask<?, ?, ?> task);

    boolean isCancelled();
}

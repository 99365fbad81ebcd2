package jp.quatenex.common.android.utils.helper;

import android.os.AsyncTask;

import jp.quatenex.common.android.utils.attribute.ExceptionAware;

/**
 * Runs a {@link HandyAsyncCommandEx} in the background and hands its result, or the exception it
 * raised, to onResult on the main thread.
 */
public class HandyAsyncTaskEx<Params> extends CustomAsyncTask<Params, Void, Boolean> implements ExceptionAware {

    private final HandyAsyncCommandEx command;
    private Exception exception;

    public HandyAsyncTaskEx(HandyAsyncCommandEx command) {
        this.command = command;
    }

    @Override
    protected Boolean doInBackground(Params... params) {
        return HandyAsyncTaskHelper.runCommand(command, this);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        command.onResult(result != null && result, exception);
    }

    @Override
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Stops the task, interrupting its work; onResult is then not called.
     */
    public boolean cancel() {
        return cancel(true);
    }

    public AsyncTask<Params, Void, Boolean> executeOnMultiThreaded(Params... params) {
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}

package jp.quatenex.common.android.utils.helper;

/**
 * A unit of background work run by {@link HandyAsyncTaskEx}: executeExceptionSafely runs on a
 * worker thread, onResult on the main thread with its result or the exception it raised.
 */
public interface HandyAsyncCommandEx<Result, Progress> {

    boolean executeExceptionSafely() throws Exception;

    void onResult(boolean result, Exception exception);
}

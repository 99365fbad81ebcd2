package jp.quatenex.android.common.helper;

/**
 * A command whose outcome comes back on the main thread as one call with the result and the
 * exception it raised, if any.
 */
public interface HandyAsyncCommand extends SimpleCommand {
    void onResult(boolean result, Exception exception);
}

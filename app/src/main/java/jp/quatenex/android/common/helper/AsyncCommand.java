package jp.quatenex.android.common.helper;

/**
 * A command whose outcome comes back on the main thread as exactly one of onSucceeded,
 * onFailed (false without an exception) or onException.
 */
public interface AsyncCommand extends SimpleCommand {
    void onSucceeded();

    void onFailed();

    void onException(Exception e, String errorMessage);
}

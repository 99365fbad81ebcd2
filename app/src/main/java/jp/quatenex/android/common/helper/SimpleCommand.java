package jp.quatenex.android.common.helper;

/**
 * Work run off the main thread; true when it succeeded.
 */
public interface SimpleCommand {
    boolean executeExceptionSafely() throws Exception;
}

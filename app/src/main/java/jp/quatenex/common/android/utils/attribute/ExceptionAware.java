package jp.quatenex.common.android.utils.attribute;

/**
 * Holds the exception that a piece of work raised.
 */
public interface ExceptionAware {

    void setException(Exception exception);
}

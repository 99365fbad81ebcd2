package jp.quatenex.common.android.utils.exception;

/**
 * A Throwable that is neither an Exception nor an OutOfMemoryError, carried as an Exception.
 */
public class ThrowableException extends Exception {

    private static final long serialVersionUID = 1L;

    public ThrowableException(Throwable throwable) {
        super(throwable);
    }
}

package jp.quatenex.common.android.utils.exception;

/**
 * An OutOfMemoryError carried as an Exception, so it can be handed to a result listener.
 */
public class OutOfMemoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public OutOfMemoryException(OutOfMemoryError error) {
        super(error);
    }
}

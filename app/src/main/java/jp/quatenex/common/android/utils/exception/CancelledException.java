package jp.quatenex.common.android.utils.exception;

/**
 * Work was stopped before it finished (its thread was interrupted or its task cancelled).
 */
public class CancelledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CancelledException() {
        super();
    }

    public CancelledException(String message) {
        super(message);
    }
}

package jp.quatenex.linecamera.android.shooting.exception;

/**
 * Unchecked, so the cached-parameter getters can pass it on without declaring it.
 */
public class CameraException extends RuntimeException {

    public CameraException() {
        super();
    }

    public CameraException(String message) {
        super(message);
    }
}

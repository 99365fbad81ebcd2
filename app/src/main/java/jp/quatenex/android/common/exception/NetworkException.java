package jp.quatenex.android.common.exception;

/**
 * The network could not be reached.
 */
public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }
}

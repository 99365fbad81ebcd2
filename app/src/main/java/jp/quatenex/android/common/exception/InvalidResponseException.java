package jp.quatenex.android.common.exception;

/**
 * The server answered, but not with what was asked for.
 */
public class InvalidResponseException extends Exception {
    public InvalidResponseException(String message) {
        super(message);
    }
}

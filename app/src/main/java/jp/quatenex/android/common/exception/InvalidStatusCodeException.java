package jp.quatenex.android.common.exception;

/**
 * The server answered with an HTTP status that the request can't use.
 */
public class InvalidStatusCodeException extends InvalidResponseException {
    public InvalidStatusCodeException(String message, int statusCode) {
        super(message + " (status " + statusCode + ")");
    }
}

package jp.quatenex.android.common.exception;

import java.io.IOException;

/**
 * The server answered, but not with what was asked for (an I/O failure of the exchange).
 */
public class InvalidResponseException extends IOException {
    public InvalidResponseException(String message) {
        super(message);
    }
}

/*
 * Checked exception that the tape raises. The two-string form joins title and message with no
 * separator, so ("Full", ": 5") gives "Full: 5", and the cause form wraps I/O failures.
 */
package com.nhncorp.nelo2.android.exception;

public class Nelo2Exception extends Exception {
    public Nelo2Exception(String message) {
        super(message);
    }

    public Nelo2Exception(String title, String message) {
        super(title + message);
    }

    public Nelo2Exception(Throwable cause) {
        super(cause);
    }
}

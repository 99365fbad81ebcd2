/*
 * Unchecked exception, so callers need not declare it. Each static check throws it with a fixed
 * message when the value is null or the condition is false.
 */
package jp.quatenex.android.common.exception;

/**
 * Thrown when a condition the code relies on does not hold.
 */
public class AssertException extends RuntimeException {
    public AssertException(String message) {
        super(message);
    }

    public AssertException(Throwable cause) {
        super(cause);
    }

    public static void assertNotNull(Object value) {
        if (value == null) {
            throw new AssertException("value is null");
        }
    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertException("condition is false");
        }
    }
}

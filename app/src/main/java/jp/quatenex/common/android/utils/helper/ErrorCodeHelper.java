/*
 * Turns a throwable into a short bracketed suffix for error codes: the hash of the simple class
 * name of its cause, or of the throwable itself when it has no cause, shifted right by two.
 */
package jp.quatenex.common.android.utils.helper;

public class ErrorCodeHelper {

    private static final String FORMAT_ERROR_CODE_SUFFIX = "[%d]";

    private static final String NULL_EXCEPTION_SUFFIX = "[e]";
    
    private static final String NULL_THROWABLE_SUFFIX = "[t]";

    public static String getErrorCodeSuffix(Throwable throwable) {
        if (throwable == null) {
            return NULL_THROWABLE_SUFFIX;
        }
        try {
            Throwable cause = throwable.getCause();
            Class<?> throwableClass;
            if (cause == null) {
                throwableClass = throwable.getClass();
            } else {
                throwableClass = cause.getClass();
            }
            // A hash of 100 gives "[25]", and negative hashes stay negative. A null throwable
            // gives "[t]" and any failure here gives "[e]".
            return String.format(FORMAT_ERROR_CODE_SUFFIX, throwableClass.getSimpleName().hashCode() >> 2);
        } catch (Exception ignored) {
        }

        return NULL_EXCEPTION_SUFFIX;
    }
}

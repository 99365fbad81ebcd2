/*
 * Runs a command and turns every failure into a false result, passing the error to the
 * ExceptionAware and logging it as a warning.
 */
package jp.quatenex.common.android.utils.helper;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.attribute.ExceptionAware;
import jp.quatenex.common.android.utils.exception.CancelledException;
import jp.quatenex.common.android.utils.exception.OutOfMemoryException;
import jp.quatenex.common.android.utils.exception.ThrowableException;

public class HandyAsyncTaskHelper {

    static final LogObject LOG = new LogObject("njapp");

    public static boolean runCommand(HandyAsyncCommandEx asyncCmd, ExceptionAware exceptionAware) {
        boolean result = false;
        try {
            // Errors that are not Exceptions are wrapped in OutOfMemoryException or
            // ThrowableException before being passed on; exceptionAware must be non-null whenever
            // something is thrown.
            result = asyncCmd.executeExceptionSafely();
        } catch (CancelledException e) {
            exceptionAware.setException(e);
            LOG.warn("task is cancelled", e);
        } catch (OutOfMemoryError e) {
            exceptionAware.setException(new OutOfMemoryException(e));
            LOG.warn("OutOfMemoryError", e);
        } catch (Exception e) {
            exceptionAware.setException(e);
            LOG.warn("exception", e);
        } catch (Throwable e) {
            exceptionAware.setException(new ThrowableException(e));
            LOG.warn("throwable", e);
        }
        return result;
    }
}

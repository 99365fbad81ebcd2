/*
 * Runs an ExtAsyncCommand's work in the background and reports the outcome back through the
 * command's callbacks. The constructor binds the command to the task so the command can poll
 * cancellation. doInBackground runs executeExceptionSafely and records any thrown exception in the
 * exception and errorMessage fields. onPostExecute or onCancelled then reads those fields to pick
 * one of onSucceeded, onException or onFailed.
 */
package jp.quatenex.linecamera.android.gallery.helper;

import android.content.Context;
import android.os.SystemClock;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.CustomAsyncTask;

public class CancellableSafeAsyncTask extends CustomAsyncTask<Void, Void, Boolean> {

    private static final LogObject LOG = new LogObject("common");
    String errorMessage = "";
    Exception exception = null;
    Context context;
    ExtAsyncCommand asyncCommand;
    
    public CancellableSafeAsyncTask(Context context, ExtAsyncCommand asyncCmd) {
        AssertException.assertNotNull(context);
        AssertException.assertNotNull(asyncCmd);
        this.context = context;
        this.asyncCommand = asyncCmd;
        // Gives the command a back-reference so its isCancelled can ask this task; both arguments
        // are asserted non-null first.
        this.asyncCommand.setTask(this);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onCancelled() {
        if (asyncCommand != null) {
            // No result is available here, so a recorded exception decides between onException and
            // onFailed; onSucceeded is never called from this path.
            if (exception != null) {
                asyncCommand.onException(exception, errorMessage);
            } else {
                asyncCommand.onFailed();
            }
        }
        super.onCancelled();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;
        try {
            // currentThreadTimeMillis counts this thread's CPU time, so the logged figure leaves
            // out time spent blocked on I/O or sleeping.
            long cur = SystemClock.currentThreadTimeMillis();
            result = asyncCommand.executeExceptionSafely();
            LOG.debug(String.format("elapsed time in : %d", SystemClock.currentThreadTimeMillis()-cur));
        } catch (InvalidResponseException e) {
            setError(e, "");
        } catch (NetworkException e) {
            setError(e, "");
        } catch (IllegalArgumentException e) {
            setError(e, "");
        } catch (Exception e) {
            setError(e, "");
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result counts as failure. Example: true gives onSucceeded; false with a stored
        // exception gives onException(exception, ""); false without one gives onFailed.
        if (result == null) result = false;
        if (asyncCommand != null) {
            if (result) {
                asyncCommand.onSucceeded();
                LOG.debug("asyncJob succeeded");
            } else {
                if (exception != null) {
                    asyncCommand.onException(exception, errorMessage);
                } else {
                    asyncCommand.onFailed();
                }
                LOG.debug("asyncJob failed : " + errorMessage);
            }
            
        }
        super.onPostExecute(result);
    }

    private void setError(Exception e, String errorMessage) {
        this.exception = e;
        this.errorMessage = errorMessage;
        LOG.error("errorMeesage : " + errorMessage, e);
    }

    protected boolean cancelled() {
        return isCancelled();
    }
    
}

/*
 * Runs an AsyncCommand in the background while an optional cancellable progress dialog is shown,
 * then dismisses the dialog and reports the outcome through the command's callbacks. onPreExecute
 * creates and shows the dialog unless isHideProgressBar is set, and cancelling the dialog cancels
 * the task. doInBackground records a thrown exception and errorMessage. onPostExecute or
 * onCancelled then reads them to choose among onSucceeded, onException and onFailed.
 */
package jp.quatenex.linecamera.android.gallery.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.WindowManager;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.android.common.helper.AsyncCommand;
import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.common.helper.SimpleCommand;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.CustomAsyncTask;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;

@Deprecated
public class ProgressAsyncTask extends CustomAsyncTask<Void, Void, Boolean> {

	private static final LogObject LOG = new LogObject("common");
	protected SimpleProgressDialog pd;
	String errorMessage = "";
	Exception exception = null;
	private AsyncCommand asyncCommand = null;
	private HandyAsyncCommand handyAsyncCommand = null;
	Context context;
    SimpleCommand simpleCommand;
	protected boolean isHideProgressBar;
	
    public ProgressAsyncTask(Context context, AsyncCommand asyncCmd) {
    	AssertException.assertNotNull(context);
    	AssertException.assertNotNull(asyncCmd);
    	this.context = context;
        // The same object serves as both references: simpleCommand runs the work and asyncCommand
        // receives the callbacks.
        this.simpleCommand = asyncCmd;
        this.asyncCommand = asyncCmd;
    }
	
	public ProgressAsyncTask(Context context, AsyncCommand ayncJob, boolean isHideProgressBar) {
		this(context, ayncJob);
		// Set after the delegated constructor and before onPreExecute reads it to decide whether
		// pd is created.
		this.isHideProgressBar = isHideProgressBar;
	}

	@Override
	protected void onPreExecute() {
		if (!isHideProgressBar) {
			pd = new SimpleProgressDialog(context);
			// A cancelable dialog can be dismissed with the back key, which fires the listener
			// below and cancels the task with interruption allowed.
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LOG.debug("execution cancelled");
					ProgressAsyncTask.this.cancel(true);
				}
			});
			try {
				pd.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
				this.cancel(true);
			}
		}
	}

	@Override
	protected void onCancelled() {
		// pd is null when the progress bar is hidden, so this check also covers that case.
		if (pd != null && pd.isShowing()) {
			try {
				pd.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

        if (asyncCommand != null) {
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
			long cur = SystemClock.currentThreadTimeMillis();
			// A thrown exception is handled the same way in every branch: result stays false and
			// errorMessage stays empty.
			result = simpleCommand.executeExceptionSafely();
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
		if(!isHideProgressBar && pd != null && pd.isShowing()) {
			try {
				pd.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		// A null result counts as failure. The dialog is dismissed before this point, so the
		// callbacks run with it closed.
		if (result == null) result = false;
		if(asyncCommand != null) {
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
		} else if(handyAsyncCommand != null) {
			handyAsyncCommand.onResult(result, exception);
		}
		super.onPostExecute(result);
	}

	private void setError(Exception e, String errorMessage) {
		this.exception = e;
		this.errorMessage = errorMessage;
		LOG.error("errorMeesage : " + errorMessage, e);
	}
	
}

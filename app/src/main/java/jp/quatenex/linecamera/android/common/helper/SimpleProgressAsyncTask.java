/*
 * Wraps HandyAsyncTaskEx so a SimpleProgressDialog is shown in onPreExecute and removed again in
 * onPostExecute or onCancelled, the dialog field being the state these callbacks share.
 * setCancelable must be called before execute, since onPreExecute reads it when building the
 * dialog.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;

/**
 * Runs a command in the background while a progress dialog covers the screen; the command's
 * onResult runs after the dialog is gone. A cancelable dialog cancels the task when backed out
 * of.
 */
public class SimpleProgressAsyncTask extends HandyAsyncTaskEx<Void> {

	private final Context context;
	private final SimpleProgressDialog.DialogPositionUpdatable positionUpdatable;
	private boolean cancelable = false;
	private SimpleProgressDialog dialog;

	public SimpleProgressAsyncTask(Context context, HandyAsyncCommandEx command) {
		this(context, command, null);
	}

	public SimpleProgressAsyncTask(Context context, HandyAsyncCommandEx command,
			SimpleProgressDialog.DialogPositionUpdatable positionUpdatable) {
		super(command);
		this.context = context;
		this.positionUpdatable = positionUpdatable;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	@Override
	protected void onPreExecute() {
		// A finishing activity cannot show a dialog, so none is made and dialog stays null, which
		// dismissDialog tolerates.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		dialog = positionUpdatable != null ? new SimpleProgressDialog(context, positionUpdatable)
				: new SimpleProgressDialog(context);
		dialog.setCancelable(cancelable);
		if (cancelable) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					// Backing out of the dialog cancels the task with interruption, which then
					// leads to onCancelled.
					SimpleProgressAsyncTask.this.cancel(true);
				}
			});
		}
		dialog.show();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		dismissDialog();
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		dismissDialog();
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Clearing the field makes a second dismissal a no-op.
		dialog = null;
	}
}

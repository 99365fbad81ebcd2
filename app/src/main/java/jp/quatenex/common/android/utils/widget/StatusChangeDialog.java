/*
 * Status popup showing an icon, a message and an optional progress bar, whose closing can be held
 * back by a delay. The Builder inflates the layout, hands the views to the dialog and copies the
 * delay. A successful show() marks the dialog as waiting, so the first dismiss() only queues a
 * delayed MSG_DISMISS. When that runs it clears the flags and calls dismiss() again, which closes
 * the window and queues the listener notice. cancel() and release() end the wait early; listener
 * callbacks arrive through the handler, after the current call.
 */
package jp.quatenex.common.android.utils.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.widget.AlphaAnimatableImageView;

public class StatusChangeDialog extends Dialog {

	private static final LogObject LOG = new LogObject("Status");

	private AlphaAnimatableImageView iconView;
	private TextView messageView;
	private View progressBar;

	private static final String MSG_DISMISS_REQUEST_CODE = "dismissRequestCode";
	private static final int MSG_DISMISS_NOTIFY = 1;
	private static final int MSG_CANCEL_NOTIFY = 2;
	private static final int MSG_DISMISS = 3;

	/**
	 * -1 means no pending request; codes above 0 are reported once, then reset.
	 */
	private int dismissRequestCode = -1;
	private OnDialogDismissListener dismissListener;
	private OnDialogCancelListener cancelListener;

	/**
	 * True from a successful show() until the delayed close, cancel or release; while set,
	 * dismiss() defers.
	 */
	private boolean isWaitingForDismiss;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISMISS_NOTIFY:
				// Posted only by notifyDialogDismissListener, which sends it only when a listener
				// is set.
				dismissListener.onDialogDimissed(msg.getData().getInt(MSG_DISMISS_REQUEST_CODE));
				break;

			case MSG_CANCEL_NOTIFY:
				if (cancelListener != null)
					cancelListener.onDialogCanceled();
				break;

			case MSG_DISMISS:
				// Clearing both flags first sends the next dismiss() down the real closing branch.
				isWaitingForDismiss = false;
				isWaitingForTimerEnd = false;
				StatusChangeDialog.this.dismiss();
				break;
			}
		}
	};

	public interface OnDialogDismissListener {
		void onDialogDimissed(int requestCode);
	}

	public interface OnDialogCancelListener {
		void onDialogCanceled();
	}

	private long delayMillisBeforeDismiss;

	private StatusChangeDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void show() {
		try {
			super.show();
			// If super.show() throws, the flag stays false and the exception is only logged.
			isWaitingForDismiss = true;
		} catch (Exception e) {
			LOG.warn(e);
		}
	}

	@Override
	public void cancel() {
		// super.cancel() ends in dismiss(), which closes at once because these are cleared.
		delayMillisBeforeDismiss = 0;
		isWaitingForDismiss = false;
		isWaitingForTimerEnd = false;

		try {
			handler.sendEmptyMessage(MSG_CANCEL_NOTIFY);
			super.cancel();
		} catch (Exception e) {
			LOG.warn(e);
		}
	}

	/**
	 * The code must be above 0 for the dismiss listener to hear it.
	 */
	public void dismiss(int requestCode) {
		dismissRequestCode = requestCode;
		dismiss();
	}

	@Override
	public void dismiss() {
		try {
			// When already waiting with a timer queued, the call does nothing, so repeat calls do
			// not restart the delay. Example: delay 1500 and dismiss(5) at 0 queues a close; at
			// 1500 the dialog closes and the listener gets 5.
			if (!isWaitingForDismiss) {

				notifyDialogDismissListener();

				LOG.debug("dialog dismissed");
				super.dismiss();
			} else if (!isWaitingForTimerEnd) {
				isWaitingForTimerEnd = true;
				startDismissTimer();
			}
		} catch (Exception e) {
			LOG.warn(e);
		}

	}

	public void release() {
		if (AppConfig.isDebug()) {
			LOG.info("release dialog safely");
		}
		try {
			this.isWaitingForDismiss = false;
			// Dropping queued messages stops any listener callback or delayed close after release.
			handler.removeMessages(MSG_CANCEL_NOTIFY);
			handler.removeMessages(MSG_DISMISS_NOTIFY);
			handler.removeMessages(MSG_DISMISS);
			if (super.isShowing()) {
				super.dismiss();
			}
		} catch (Exception e) {
			LOG.warn(e);
		}
	}

	private void startDismissTimer() {
		// Removing first leaves at most one close queued.
		handler.removeMessages(MSG_DISMISS);
		handler.sendEmptyMessageDelayed(MSG_DISMISS, delayMillisBeforeDismiss);
	}

	/**
	 * True while a delayed close is queued.
	 */
	private boolean isWaitingForTimerEnd = false;

	private void notifyDialogDismissListener() {
		if (dismissListener != null && dismissRequestCode > 0) {
			Bundle bundle = new Bundle();
			// The code travels in the message because the field is reset to -1 right after
			// posting.
			bundle.putInt(MSG_DISMISS_REQUEST_CODE, dismissRequestCode);

			Message msg = Message.obtain();
			msg.what = MSG_DISMISS_NOTIFY;
			msg.setData(bundle);
			handler.sendMessage(msg);

			dismissRequestCode = -1;
		}
	}

	public void setDelayMillsBeforeDismiss(final long delayMillisBeforeDismiss) {
		this.delayMillisBeforeDismiss = delayMillisBeforeDismiss;
	}

	public void setMessage(String msg) {
		if (StringUtils.isNotBlank(msg)) {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(msg);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	public void setMessage(int msgResId) {
		// Ids of 0 or less count as no message.
		if (msgResId > 0) {
			setMessage(getContext().getString(msgResId));
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	public void setIcon(int iconResId) {
		if (iconResId > 0) {
			updateIconView(iconView, iconResId);
		} else {
			iconView.setVisibility(View.GONE);
		}
	}

	private static void updateIconView(AlphaAnimatableImageView iconView, int iconResId) {
		iconView.setImageResource(iconResId);
		// Only the check icon is made animatable.
		iconView.setAnimatable(iconResId == R.drawable.alert_icon_check);
		iconView.setVisibility(View.VISIBLE);
	}

	public void setProgress(boolean isNeed) {
		progressBar.setVisibility(isNeed ? View.VISIBLE : View.GONE);
	}

	public void setOnDismissListener(OnDialogDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public void setOnCancelListener(OnDialogCancelListener onCancelListener) {
		this.cancelListener = onCancelListener;
	}

	/**
	 * Defaults: no delay, empty message (hidden), icon -1 (hidden), no progress bar.
	 */
	public static class Builder {
		private int iconResId;
		private boolean isNeedProgressBar;
		private long delayMillisBeforeDismiss;
		private String message;

		private Context context;

		public Builder(Context context) {
			this.context = context;

			delayMillisBeforeDismiss = 0;
			message = "";
			iconResId = -1;
			isNeedProgressBar = false;
		}

		public Builder setMessage(int msgResourceId) {
			message = context.getString(msgResourceId);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setDelayMillsBeforeDismiss(long delayMillisBeforeDismiss) {
			this.delayMillisBeforeDismiss = delayMillisBeforeDismiss;
			return this;
		}

		public Builder setProgressBar(boolean isNeed) {
			isNeedProgressBar = isNeed;
			return this;
		}

		public Builder setIcon(int iconResId) {
			this.iconResId = iconResId;
			return this;
		}

		/**
		 * The dialog is returned even if showing it failed.
		 */
		public StatusChangeDialog show() {
			StatusChangeDialog dialog = create();
			try {
				dialog.show();
			} catch (Exception e) {
				LOG.warn(e);
			}
			return dialog;
		}

		public StatusChangeDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The constructor is private, so every dialog comes from here and has its view fields
			// filled by setContents before its setters can run.
			StatusChangeDialog dialog = new StatusChangeDialog(context, R.style.changeableMessageDialog);
			View layout = inflater.inflate(R.layout.status_change_dialog, null);

			setContents(dialog, layout);

			dialog.setContentView(layout);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			return dialog;
		}

		private void setContents(StatusChangeDialog dialog, View layout) {
			dialog.delayMillisBeforeDismiss = this.delayMillisBeforeDismiss;
			setMessage(dialog, layout);
			setIcon(dialog, layout);
			setProgrssBar(dialog, layout);
		}

		private void setProgrssBar(StatusChangeDialog dialog, View layout) {
			View progressBar = layout.findViewById(R.id.linecam_status_change_dialog_progress);
			progressBar.setVisibility(isNeedProgressBar ? View.VISIBLE : View.GONE);
			dialog.progressBar = progressBar;
		}

		private ImageView setIcon(StatusChangeDialog dialog, View layout) {
			AlphaAnimatableImageView iconView = (AlphaAnimatableImageView) layout.findViewById(R.id.linecam_status_change_dialog_icon);
			if (iconResId > 0) {
				updateIconView(iconView, iconResId);
			} else {
				iconView.setVisibility(View.GONE);
			}
			dialog.iconView = iconView;
			return iconView;
		}

		private void setMessage(StatusChangeDialog dialog, View layout) {
			TextView msgView = (TextView) layout.findViewById(R.id.linecam_status_change_dialog_message);
			if (StringUtils.isNotBlank(this.message)) {
				msgView.setVisibility(View.VISIBLE);
				msgView.setText(message);
			} else {
				msgView.setVisibility(View.GONE);
			}
			dialog.messageView = msgView;
		}
	}
}

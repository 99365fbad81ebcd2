/*
 * Activity that CrashHandler.notifyDialog starts after a crash in DIALOG mode. onCreate reads
 * "SessionID" and the "BROKEN_INFO" parcel from the intent and reapplies the NeloLog settings
 * carried in the parcel. It then builds and shows an AlertDialog, using resource icon, title and
 * text when they are set and the built-in strings otherwise. OK sends the crash through
 * NeloLog.crash and then finishes; Cancel or the back key only finishes.
 */
package com.nhncorp.nelo2.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nhncorp.nelo2.android.errorreport.BrokenInfo;
import com.nhncorp.nelo2.android.util.StringUtils;

/**
 * crash report dialog
 */
public class CrashReportDialog extends Activity implements DialogInterface.OnClickListener {
	AlertDialog mDialog;
	private String reportTitle = "App has crashed.";
	private String reportDesc = "An unexpected error occurred forcing the application to stop. Please"
			+ " help us fix this by sending us error data, all you have to do is click OK.";
	/**
	 * The session ID used when the intent has no "SessionID" extra.
	 */
	private String sessionID = "-";
	private BrokenInfo brokenInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		sessionID = StringUtils.defaultIsNull(getIntent().getStringExtra("SessionID"), "-");

		// Null when the extra is missing. Then the default title and text are shown, and OK sends
		// a generic crash log.
		brokenInfo = getIntent().getParcelableExtra("BROKEN_INFO");
		if (brokenInfo != null) {
			// Resource IDs are used only when greater than zero; zero means none was set, so the
			// default strings apply.
			if(brokenInfo.getResDialogIcon() > 0) builder.setIcon(brokenInfo.getResDialogIcon());

			if(brokenInfo.getResDialogTitle() > 0) {
				builder.setTitle(brokenInfo.getResDialogTitle());
			} else {
				builder.setTitle(this.reportTitle);
			}

			// Each setting is reapplied only if it was carried in the parcel: a non-null value, or
			// a positive size for maxFileSize. Otherwise the current NeloLog value stays.
			if (brokenInfo.getCrashReportMode() != null) {
				NeloLog.setCrashMode(brokenInfo.getCrashReportMode());
			}
			if (brokenInfo.getNeloSendMode() != null) {
				NeloLog.setNeloSendMode(brokenInfo.getNeloSendMode());
			}
			if (brokenInfo.getNeloEnable() != null) {
				NeloLog.setNeloEnable(brokenInfo.getNeloEnable());
			}
			if (brokenInfo.getNeloDebug() != null) {
				NeloLog.setDebug(brokenInfo.getNeloDebug());
			}
			if (brokenInfo.getMaxFileSize() > 0) {
				NeloLog.setMaxFileSize(brokenInfo.getMaxFileSize());
			}
			if (brokenInfo.getSendInitLog() != null) {
				NeloLog.setSendInitLog(brokenInfo.getSendInitLog());
			}
		}

		builder.setView(buildCustomView(savedInstanceState));

		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, this);
		cancelNotification();

		mDialog = builder.create();
		// Touching outside cannot dismiss the dialog. Back cancels it, and the cancel listener
		// finishes the activity without sending.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		mDialog.show();

	}

	private View buildCustomView(Bundle savedInstanceState) {

		// main
		LinearLayout base = new LinearLayout(this);
		base.setOrientation(LinearLayout.VERTICAL);
		base.setPadding(10, 10, 10, 10);
		base.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		base.setFocusable(true);
		base.setFocusableInTouchMode(true);

		ScrollView scroll = new ScrollView(this);
		// A weight of 1 lets the scroll view take the remaining height, so long text scrolls
		// instead of pushing the buttons away.
		base.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1));
		LinearLayout baseMessage = new LinearLayout(this);
		baseMessage.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(baseMessage);

		// BASE
		TextView tV = new TextView(this);
		// Uses the text resource only when its ID is positive; otherwise it uses reportDesc.
		if(brokenInfo != null && brokenInfo.getResDialogText() > 0) {
			tV.setText(brokenInfo.getResDialogText());
		} else {
			tV.setText(this.reportDesc);
		}
		baseMessage.addView(tV);

		return base;
	}

	protected void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(666);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only OK sends the crash. Both buttons close the activity.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			sendCrash();
		}
		finish();
	}

	private void sendCrash() {
		if (brokenInfo != null) {
			Throwable brokenThrowable = brokenInfo.getThrowable();
			// Sends with the session ID taken from the intent, together with the whole BrokenInfo,
			// rather than only the throwable.
			NeloLog.crash(this.brokenInfo,
					StringUtils.defaultIsNull(brokenThrowable.getCause(),brokenThrowable.getMessage()),
					brokenThrowable.toString(), null, sessionID);
		} else {
			NeloLog.crash(null, "Nelo2 Crash Log", "Nelo2 Crash Log");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}

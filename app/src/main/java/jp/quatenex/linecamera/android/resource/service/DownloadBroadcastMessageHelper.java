/*
 * Registers a receiver for ACTION_DOWNLOAD_RESULT on the owner activity and shows a short
 * network-error toast for FAILED results only. The registered flag makes repeated register or
 * unregister calls do nothing.
 */
package jp.quatenex.linecamera.android.resource.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;

import jp.quatenex.linecamera.android.R;

/**
 * While its activity is in front, tells the user of a download that failed.
 */
public class DownloadBroadcastMessageHelper {

	private final Activity owner;
	private boolean registered;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String resultType = intent.getStringExtra(AbstractDownloadService.EXTRA_RESULT_TYPE);
			// This compares against name() because the sender puts the enum's name; a missing
			// extra never matches, and SUCCESS and CANCELLED stay silent.
			if (ResultType.FAILED.name().equals(resultType) && !owner.isFinishing()) {
				Toast.makeText(owner, R.string.exception_network, Toast.LENGTH_SHORT).show();
			}
		}
	};

	public DownloadBroadcastMessageHelper(Activity owner) {
		this.owner = owner;
	}

	public void register() {
		if (!registered) {
			IntentFilter filter = new IntentFilter(AbstractDownloadService.ACTION_DOWNLOAD_RESULT);
			// The broadcast comes from this app only.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				owner.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				owner.registerReceiver(receiver, filter);
			}
			registered = true;
		}
	}

	public void unregister() {
		// The flag guards this call, since unregisterReceiver throws for a receiver that is not
		// registered.
		if (registered) {
			owner.unregisterReceiver(receiver);
			registered = false;
		}
	}
}

/*
 * Lets an external shutter device trigger a shot through system broadcasts. When the receiver gets
 * the shutter-press action, it takes a picture if the camera is ready and replies with an
 * acknowledge broadcast; otherwise it replies with a not-ready broadcast. register and unregister
 * attach and detach the receiver on the context given at construction.
 */
package jp.quatenex.linecamera.android.shooting.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.BroadcastReceiverHelper;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;

public class CliqBroadcastMessageHelper {

	public static final LogObject LOG = new LogObject("njapp");
	
	static final String CLIQ_BROADCAST_MSG = "org.smardi.cliqr.shutter_press";
	static final String CLIQ_BROADCAST_ACK_MSG = "org.smardi.cliqr.shtter_ok";
	static final String CLIQ_BROADCAST_NOT_READY_MSG = "org.smardi.cliqr.shutter_not_ready";
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.info("onReceive intent " + intent);

			// The readiness check picks the reply, so each press received produces exactly one
			// answer broadcast.
			if(tc.cm.isReadyToShot()) {
				tc.cameraCtrl.runShot();
				context.sendBroadcast(new Intent(CLIQ_BROADCAST_ACK_MSG));
			}
			else {
				context.sendBroadcast(new Intent(CLIQ_BROADCAST_NOT_READY_MSG));
			}
		}
	};
	
	private final TakeCtrl tc;
	
	private IntentFilter intentFilter;
	private Context context;

	public CliqBroadcastMessageHelper(Context context, TakeCtrl tc) {
		this.context = context;
		this.tc = tc;
	    // Only the press action is filtered; the two reply actions are sent from here but never
	    // received.
	    this.intentFilter = new IntentFilter();
	    intentFilter.addAction(CLIQ_BROADCAST_MSG);
	}
	
	public void unregister() {
		BroadcastReceiverHelper.unregisterReceiverSafely(context, broadcastReceiver);
	}
	
	public void register() {
		context.registerReceiver(broadcastReceiver, intentFilter);
	}
}

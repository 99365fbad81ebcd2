package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.os.Bundle;

import jp.quatenex.common.android.utils.nstat.NStatHelper;

/**
 * Counts a screen started afresh (not restored) as an execution, with the intent action that
 * started it.
 */
public class NStatExecHelper {

	public enum ExecType {
		CAMERA("cmr_exe"),
		CROP("crp_exe");

		final String areaCode;

		ExecType(String areaCode) {
			this.areaCode = areaCode;
		}
	}

	public static void sendEvent(Activity activity, Bundle savedInstanceState, ExecType type) {
		if (savedInstanceState != null) {
			return;
		}
		String action = activity.getIntent() != null ? activity.getIntent().getAction() : null;
		NStatHelper.sendEvent(type.areaCode, "exec", action == null ? "none" : action);
	}
}

/*
 * Launch entry point that opens HomeActivity or CameraActivity according to the use-home
 * preference and then finishes itself, both on creation and on each new intent. When the
 * application context is missing, it first builds and starts a CameraApplication by hand. Camera
 * state, except camera ids, is reset only on a fresh launch that is not a return from sharing.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.tune.TuneLogger;
import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.CommonEventDispatcher;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.util.ELog;

public class ProxyActivity extends Activity {

	public static final String PARAM_BACK_FROM_SHARE = "backFromShare";

	public static final LogObject LOG = new LogObject("njapp");

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The manual setup runs before super.onCreate and before the dispatcher call below.
		if (CameraApplication.getContext() == null) {
			ELog.e("CameraApplication.getContext() == null");
			CameraApplication myApp = new CameraApplication();
			myApp.attachBaseContext(this.getApplicationContext());
			myApp.onCreate();
		}

		super.onCreate(savedInstanceState);

		// Routing happens only when the dispatcher returns true.
		if (CommonEventDispatcher.instance().onProxyActivityCreated(this)) {
			TuneLogger.INSTACE.init(this);
			if(savedInstanceState == null && !getIntent().getBooleanExtra(PARAM_BACK_FROM_SHARE, false)) {
				CameraStatePreferenceAsyncImpl.instance().resetExceptCameraIds();
			}
			runHome();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		if (AppConfig.isDebug()) {
			LOG.info("ProxyActivity.onNewIntent: " + intent);
		}

		runHome();
	}

	private void runHome() {

		Intent intent ;
		if (BasicPreferenceAsyncImpl.instance().getUseHomeFlag()) {
			intent = new Intent(this, HomeActivity.class);
		} else {
			intent = new Intent(this, CameraActivity.class);
			// With home disabled, the camera opens with the ROOT launch type.
			CameraParam param = new CameraParam.Builder().cameraLaunchType(CameraLaunchType.ROOT).build();
			intent.putExtra("camera", param);
		}

		startActivity(intent);
		finish();
	}
}

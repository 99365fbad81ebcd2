/*
 * Opens the special-thanks page in a web view through WebviewHelper, with the activity title
 * string and a URL built from the current server type. Key presses go to the helper first.
 */
package jp.quatenex.linecamera.android.settings.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.share.helper.WebviewHelper;

/**
 * 감사합니다
 */
public class SettingsSpecialThanksActivity extends BaseActivity {

	/**
	 * Created in onCreate; onKeyDown uses it without a null check.
	 */
	WebviewHelper helper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new WebviewHelper(this, R.string.setting_special_thanks, 
			buildUrl(), 
				false);
	}

	private String buildUrl() {
		// The host comes from the current server type's webServer base, so the page follows the
		// selected server environment, and only the path is fixed.
		return ServerTypeHelper.getServerType().webServer + "/font/specialthanks";
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the helper reports the key as handled, true stops default handling; otherwise the
		// normal activity key handling runs.
		return helper.onKeyDown(keyCode) ? true : super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows the device serial number, loaded in the background, and lets the user copy it.
 * getSerialNumber runs SNOHelper.getSNO off the UI thread and puts the result into textView unless
 * the activity is finishing. The copy button reads back from that same TextView, so it copies
 * nothing until the load has filled it.
 */
package jp.quatenex.linecamera.android.settings.activity;

import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.push.SNOHelper;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.share.helper.TitleHelper;

public class SettingsSerialNumberActivity extends BaseActivity {

	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_serial_number);

		TitleHelper.setTitleBar(this, R.string.serial_number, -1, -1);
		View v = findViewById(R.id.copy_btn);
		ResType.BG.apply(v, Option.RIPPLE_DEEPCOPY, StyleGuide.FG05_01);
		textView = (TextView) findViewById(R.id.serial_number_text);
		ResType.TEXT.apply(StyleGuide.SETTING_LABEL, textView);
		getSerialNumber();
	}

	private void getSerialNumber() {
		new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			// Carries the value from the background step to onResult, which shows it.
			String sno;
			@Override
			public void onResult(boolean result, Exception e) {
				// Skips the UI update when the activity is already closing by the time the
				// background work ends.
				if (!isFinishing()) {
					textView.setText(sno);
				}
			}

			@Override
			public boolean executeExceptionSafely() throws Exception {
				sno = SNOHelper.getSNO();
				return true;
			}
		}).executeOnMultiThreaded();
	}

	public void onClickSerialNumberCopy(View view) {
		// The copy source is the displayed text, not a fresh fetch, so while it is still empty the
		// tap does nothing and shows no toast.
		String serialNumber = textView.getText().toString();
		if(!TextUtils.isEmpty(serialNumber)) {
			try {
				// Uses the android.text ClipboardManager; any exception while copying shows a
				// warning toast and is not rethrown.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(serialNumber);
				CustomToastHelper.showInfo(this, R.string.copied);
			} catch(Exception e) {
				CustomToastHelper.showWarn(this, R.string.exception_temporal_toast);
			}
		}
	}

}

/*
 * Receives a URL intent, passes its data string with this activity to the SchemeDispatcher
 * singleton, and finishes at once. onCreate and onNewIntent both route through processScheme, so a
 * reused instance handles later URLs too.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.common.controller.SchemeDispatcher;

public class SchemeActivity extends Activity {

	static final LogObject LOG = new LogObject("njapp");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		processScheme(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		processScheme(intent);
	}

	private void processScheme(Intent intent) {

		String url = intent.getDataString();
		// The incoming URL is logged only in debug builds.
		if (AppConfig.isDebug()) {
			LOG.info("=== SchemeActivity.processScheme " + url);
		}
		
		SchemeDispatcher.getInstance().process(this, url);
		
		finish();
	}
}

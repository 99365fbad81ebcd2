/*
 * Shows a bundled open source license text. initView sets the title and styles the text view, then
 * starts a background task with a progress indicator that reads a text asset into licenseText. The
 * task's onResult puts that text into the view only when the read succeeded. licenseText is
 * written inside executeExceptionSafely and read in onResult.
 */
package jp.quatenex.linecamera.android.settings.activity;

import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.gallery.widget.AutoFitTextView;

public class SettingsOpenSourceLicenseActivity extends BaseActivity {
	public static final LogObject LOG = new LogObject("njapp-setting");

	private SimpleProgressAsyncTask readLicenseTextFileTask;
	private String licenseText;

	private AutoFitTextView titleTextView;
	private TextView licenseTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_open_source_license);
		initView();
	}

	private void initView() {
		titleTextView = (AutoFitTextView) findViewById(R.id.linecam_title_text);
		titleTextView.setText(R.string.setting_open_source_license);

		licenseTextView = (TextView) findViewById(R.id.open_source_license_text);
		// Applies the settings label text style to the license view before any text arrives.
		ResType.TEXT.apply(StyleGuide.SETTING_LABEL, licenseTextView);

		readLicenseFile();
	}

	private void readLicenseFile() {
		readLicenseTextFileTask = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() throws Exception {
				boolean result = false;
				InputStream in = null;
				try {
					in = getAssets().open("License_LINE_Aillis_Android.txt");
					// The buffer is sized from available() and filled by a single read call. The
					// bytes are decoded with the platform default charset.
					int size = in.available();
					byte[] buffer = new byte[size];
					in.read(buffer);
					in.close();

					licenseText = new String(buffer);
				} catch (IOException e) {
					SettingsOpenSourceLicenseActivity.LOG.warn(e);
					return result;
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
						// a failed close counts as a failed read
						return result;
					}
				}

				// Success requires non-blank text, so an empty or whitespace-only asset leaves the
				// view unchanged.
				result = StringUtils.isNotBlank(licenseText);
				return result;
			}

			@Override
			public void onResult(boolean success, Exception e) {
				if (success) {
					licenseTextView.setText(licenseText);
				}
			}
		});

		// The task is kept in a field and runs on the multi-threaded executor.
		readLicenseTextFileTask.executeOnMultiThreaded();
	}
}

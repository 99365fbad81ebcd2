package jp.quatenex.linecamera.android.share;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Test helpers: other apps installed on the phone, the phone's country, waiting for background
 * work, and finding a button by its text.
 */
final class ShareTestSupport {

	private ShareTestSupport() {
	}

	/** Installs an app with a share activity that takes photos and videos (ACTION_SEND). */
	static void installShareApp(Application app, String packageName, String label) throws Exception {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = packageName;
		ai.nonLocalizedLabel = label;
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.versionName = "1.0";
		pi.applicationInfo = ai;
		pm.installPackage(pi);
		ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
		pm.addActivityIfNotPresent(share);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		filter.addDataType("video/*");
		pm.addIntentFilterForActivity(share, filter);
	}

	/** The country the phone reports (SIM and locale). */
	static void setCountry(Application app, Locale locale) {
		Locale.setDefault(locale);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso(locale.getCountry().toLowerCase(Locale.US));
	}

	interface Condition {
		boolean done() throws Exception;
	}

	/** Runs the main looper until the condition holds (background work gets up to 30 s). */
	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.done() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); // the looper's clock runs with the wait
		}
		assertTrue("timed out", condition.done());
	}

	/**
	 * Lets the share-app load that the app starts in the background (on its first screen's resume,
	 * or when a share screen registers with ShareAppLoader) finish and report to its observers,
	 * so that it cannot rebuild a list in the middle of a test.
	 */
	static void settleShareAppLoader() throws Exception {
		ShadowLooper.idleMainLooper();
		ThreadingPolicy.DB_IO_EXECUTOR.submit(new Runnable() {
			public void run() {
			}
		}).get(30, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	/** The shown view whose text is text, or null. */
	static TextView findText(View root, CharSequence text) {
		if (root instanceof TextView && text.toString().equals(String.valueOf(((TextView) root).getText()))
				&& root.getVisibility() == View.VISIBLE) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

/*
 * Static helpers that open the app's settings screens, the store page for a package, or a URL in a
 * browser. The settings helpers start an explicit activity without adding flags. The store helper
 * falls back to the browser helper when no app handles the store scheme, and the browser helper
 * shows a warning toast on any failure.
 */
package jp.quatenex.linecamera.android.share.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.settings.activity.SettingsBasicActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsCameraActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsEditingActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsOpenSourceLicenseActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsSavingActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsSerialNumberActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsSkinAndHomeActivity;
import jp.quatenex.linecamera.android.settings.activity.SettingsSpecialThanksActivity;

public class IntentStarter {
	protected static final LogObject LOG = new LogObject("njapp");
	private IntentStarter(){}
	
	/**
	 * No FLAG_ACTIVITY_NEW_TASK is set, so the context should be an Activity, because Android can
	 * throw when such a start comes from another kind of context; the other settings helpers share
	 * this rule.
	 */
	public static void startBasicSettingsActivity(final Context context) {
		final Intent intent = new Intent(context, SettingsBasicActivity.class);
		context.startActivity(intent);
	}
	
	public static void startCameraSettingsActivity(final Context context) {
		final Intent intent = new Intent(context, SettingsCameraActivity.class);
		context.startActivity(intent);
	}

	public static void startDecoSettingsActivity(final Context context) {
		final Intent intent = new Intent(context, SettingsEditingActivity.class);
		context.startActivity(intent);
	}
	public static void startSaveSettingsActivity(final Context context) {
		final Intent intent = new Intent(context, SettingsSavingActivity.class);
		context.startActivity(intent);
	}
	
	public static void startSpeicalThanksActivity(final Context context) {
		final Intent intent = new Intent(context, SettingsSpecialThanksActivity.class);
		context.startActivity(intent);
	}

	public static void startOpenSourceLicenseActivity(final Context context) {
		final Intent intent = new Intent(context, SettingsOpenSourceLicenseActivity.class);
		context.startActivity(intent);
	}

	public static void startSerialNumberActivity(final Context context) {
		final Intent intent = new Intent(context, SettingsSerialNumberActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * The new-task flag lets a non-Activity context start the store app.
	 * ActivityNotFoundException, raised when no app handles the store scheme, reroutes to the same
	 * package's web page through startBorwserWithUrl; other exceptions propagate.
	 */
	public static void startMarketDetailActivity(final Context context, String marketId) {
		Uri uri = Uri.parse("market://details?id=" + marketId);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
        	context.startActivity(it);
        } catch (ActivityNotFoundException ae) {
        	IntentStarter.startBorwserWithUrl(context, "https://play.google.com/store/apps/details?id=" + marketId);
        }
	}
	
	/**
	 * Unlike the store helper, this catches every exception, including a missing handler, and
	 * reports it only as a toast; it also sets no new-task flag.
	 */
	public static void startBorwserWithUrl(final Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			context.startActivity(intent);			
		} catch (Exception e) {
			CustomToastHelper.showWarn(context, R.string.failed_to_open_browser);
		}
	}
	public static void startSkinThemeSettingsActivity(final Context context) {
		final Intent intent = new Intent(context, SettingsSkinAndHomeActivity.class);
		context.startActivity(intent);
	}
}

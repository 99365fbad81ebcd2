/*
 * Builds share intents for images and videos and sends them to the chosen app, with special routes
 * for the LINE package, the INSTAGRAM entry and the LINEPLAY entry. makeShareIntent sets the MIME
 * type, action, stream and package. startShareIntent and startVideoShareActivity then pick a
 * route, sending LINE shares through startLineShareActivity, which records events, checks
 * installation, and either opens a fixed activity or offers a store link. Temp-folder, file-name
 * and FileProvider helpers prepare files for sharing, and getAreaCodePrefix gives the statistics
 * prefix for each share type.
 */
package jp.quatenex.linecamera.android.share.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.tune.TuneLogger;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.share.activity.InstagramCropActivity;
import jp.quatenex.linecamera.android.share.consts.ShareConstFields;
import jp.quatenex.linecamera.android.share.crop.ShareCropImageHelper;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;
import jp.quatenex.linecamera.android.share.model.FixedShareableSNS;
import jp.quatenex.linecamera.android.share.model.IgnoredPackageTable;
import jp.quatenex.linecamera.android.share.model.ShareType;
import jp.quatenex.linecamera.android.share.model.UriHolder;

public class ShareUtils {

	private static final LogObject LOG = new LogObject(ShareUtils.class.getSimpleName());
	public static final String HASH_TAG = "#linecamera";
	/**
	 * Used with String.matches, which needs the whole package name to fit one alternative; the
	 * unescaped dots also match any character.
	 */
	private static final String HASH_TAG_REG_EXP = "(com.instagram.android)|(com.twitter.android)";
	
	private static final String AILLIS_FILE_PROVIDER = "jp.quatenex.linecamera.android.fileprovider";

	public static final String CROP_CACHE_FOLDER_NAME = "/sharecrop/";
	private static final String CROP_CACHE_FILE_NAME_PREFIX = "lcsc_temp_";
	private static final String CROP_CACHE_FILE_NAME_EXT = ".jpg";
	private static final String LINE_CLASS = "jp.quatenex.line.android.activity.selectchat.SelectChatActivity";
	private static final String CONTENT_URI_REG_EXP = "(com.qzone)";

	/**
	 * Returns true whenever the LINE package is missing, even if starting the store fails and only
	 * a warning is logged. Returns false, starting nothing, when the package is installed. The
	 * referrer value is percent-encoded so that its inner = and & stay inside one parameter.
	 */
	public static boolean moveMarketIfNotInstalled(Activity activity) {
		if (DeviceUtils.isAppInstalled(IgnoredPackageTable.LINE.packageName) == false) {
			try {
				final StringBuilder uri = new StringBuilder();
				uri.append("market://details?id=")
						.append(IgnoredPackageTable.LINE.packageName)
						.append("&referrer=")
						.append("utm_source%3Daillis%26")
						.append("utm_medium")
						.append("%3D")
						.append("share_screen")
						.append("%26utm_campaign%3D").append("openin");
				LOG.info("moveMarketIfNotInstalled " + uri.toString());
				Uri lineUri = Uri.parse(uri.toString());
				Intent it = new Intent(Intent.ACTION_VIEW, lineUri);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(it);
			} catch (Exception e) {
				LOG.warn(e);
			}
			return true;
		}
		return false;
	}

	/**
	 * The positive button calls moveMarketIfNotInstalled, which checks installation again before
	 * opening the store.
	 */
	private static void showLineShareUnavaliableAlert(final Activity activity) {
		new CustomAlertDialog.Builder(activity)
				.contentText(R.string.linecam_share_line_is_not_installed_message)
				.positiveText(R.string.alert_linecam_share_line_is_not_installed_message_positive)
				.positiveListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							moveMarketIfNotInstalled(activity);
						}
					}
				}).negativeText(R.string.alert_common_cancel).show();
	}

	public static enum ShareAvaliableStatus {
		SHAREABLE, APP_NOT_INSTALLED
	}
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
	 * the only case reported as APP_NOT_INSTALLED; any other exception propagates.
	 */
	public static ShareAvaliableStatus isShareAvaliable(final Context context, final String appPackage) {
		ShareAvaliableStatus result = ShareAvaliableStatus.SHAREABLE;

		try {
			PackageManager packageManager = context.getApplicationContext().getPackageManager();
			packageManager.getPackageInfo(appPackage, 0);
		} catch (PackageManager.NameNotFoundException e) {
			result = ShareAvaliableStatus.APP_NOT_INSTALLED;
		}

		return result;
	}

	/**
	 * Uniqueness rests on the millisecond clock, so two calls within one millisecond give the same
	 * name; getTempFolder uses the prefix to clear old files.
	 */
	public static String makeTempFileName() {
		return CROP_CACHE_FILE_NAME_PREFIX + System.currentTimeMillis()
				+ CROP_CACHE_FILE_NAME_EXT;
	}
	
	/**
	 * There are three routes. The LINE package goes to startLineShareActivity, an INSTAGRAM image
	 * share asks whether to crop first, and everything else is sent for a result after optional
	 * rewriting. The last route calls getPackage().matches, so the intent must have a package set.
	 */
	public static void startShareIntent(final Activity activity,
			final ShareType shareType, final Intent intent) {

		if (IgnoredPackageTable.LINE.packageName.equals(intent.getPackage())) {
			ShareUtils.startLineShareActivity(activity, shareType, intent);
		} else if (FixedShareableSNS.INSTAGRAM.packageName.equals(intent.getPackage())
				&& shareType == ShareType.IMAGE) {
			
			final Activity owner = activity;
			final Intent finalShareIntent = intent;
			
			new CustomAlertDialog.Builder(activity)
			.contentText(R.string.instagram_message)
			.positiveText(R.string.instagram_edit)
			.positiveStyle(StyleGuide.FG02_02)
			.positiveListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(owner, InstagramCropActivity.class);
					// The crop screen receives the stream Uri as its data, so EXTRA_STREAM must
					// hold a single Uri, as the one-item makeShareIntent sets it.
					intent.setData((Uri) finalShareIntent.getParcelableExtra(Intent.EXTRA_STREAM));
					owner.startActivity(intent);
					NStatHelper.sendEvent("shr_sti", "gotocrop");
				}
			})
			.negativeText(R.string.instagram_direct)
			.negativeListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					owner.startActivity(finalShareIntent);
					NStatHelper.sendEvent("shr_sti", "gotodirectshare");
				}
			})
			.onDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			})
			.cancelable(true)
			.show();
		} else {
			Intent shareIntent = intent;
			// updateLinePlayIntent changes the same intent object, so the caller's intent is
			// rewritten as well.
			if (FixedShareableSNS.LINEPLAY.packageName.equals(shareIntent.getPackage())){
				shareIntent = updateLinePlayIntent(intent);
			}
			
			// Replaces any existing EXTRA_TEXT with the hashtag.
			if (shareIntent.getPackage().matches(HASH_TAG_REG_EXP)) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, HASH_TAG);
			}
			
			final String title = activity.getString(R.string.linecam_share_text);
			final Intent intent2Start = shareIntent.getClass() == null
					? Intent.createChooser(shareIntent, title)
					: shareIntent;
			try {
				// A missing handler is only printed, and the user is not told.
				activity.startActivityForResult(intent2Start, ShareConstFields.SHARING_OTHER_REQUEST_CODE);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With a null appPackage only the type and action are set, giving an intent with no stream and
	 * no package. Packages matching CONTENT_URI_REG_EXP receive uri.uri, and all others receive
	 * uri.pathUri.
	 */
	public static Intent makeShareIntent(final ShareType type, final UriHolder uri, final String appPackage) {
		final Intent intent = new Intent();

		final String mimeType = (type == ShareType.IMAGE) ? "image/*" : "video/*";
		intent.setType(mimeType);
		intent.setAction(Intent.ACTION_SEND);
		
		if (appPackage != null) {
			intent.putExtra(Intent.EXTRA_STREAM, (appPackage.matches(CONTENT_URI_REG_EXP)) ? uri.uri : uri.pathUri);
			intent.setPackage(appPackage);
		}

		return intent;
	}
	
	public static Intent makeShareIntent(final ShareType type, final ArrayList<UriHolder> uri, String appPackage) {
        Intent it;

        // A single holder reuses the one-item builder and its package rule. Any other size,
        // including zero, sends each holder's uri field as a list and never uses pathUri.
        if (uri.size() == 1) {
            it = makeShareIntent(type, uri.get(0), appPackage);
        } else {
            it = new Intent();
            String mineType = (type == ShareType.IMAGE) ? "image/*" : "video/*";
            it.setType(mineType);
            it.setAction(Intent.ACTION_SEND_MULTIPLE);
            it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ShareUtils.uriHolderToUri(uri));
            it.setPackage(appPackage);
        }
        return it;
    }
	
	public static ArrayList<Uri> uriHolderToUri (ArrayList<UriHolder> uri) {
        ArrayList<Uri> newUri = new ArrayList<Uri>();
        for (UriHolder u : uri) {
            newUri.add(u.uri);
        }
        return newUri;
    }
	
    /**
     * Overwrites the type, the action and all flags of the given intent and returns that same
     * object; the action comes from the LINEPLAY entry.
     */
    public static Intent updateLinePlayIntent(Intent intent) {
    	String mineType = "image/jpeg";
        intent.setType(mineType);
        intent.setAction(FixedShareableSNS.LINEPLAY.intentActionName);
        intent.putExtra("entrymode", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

	/**
	 * Events are sent before the installation result is acted on, and the statistics call records
	 * installed or noinstall. A launch failure after a passed check is handled like a missing app
	 * and shows the same alert.
	 */
	public static void startLineShareActivity(final Activity activity,
			final ShareType shareType, final Intent intent) {
		final ShareAvaliableStatus lineShareAvaliable = isShareAvaliable(
				activity, IgnoredPackageTable.LINE.packageName);

		if (shareType == ShareType.IMAGE) {
			TuneLogger.INSTACE.measureEvent(1844212765);
		} else {
			TuneLogger.INSTACE.measureEvent(1844212771);
		}
		NStatHelper.sendEvent(getAreaCodePrefix(shareType) + "stl", "linebutton",
				ShareAvaliableStatus.APP_NOT_INSTALLED.equals(lineShareAvaliable)
						? "noinstall" : "installed");
		if (lineShareAvaliable == ShareAvaliableStatus.SHAREABLE) {
			try {
				// Pins the intent to one activity class inside the LINE package, so no chooser
				// appears; the caller's intent object is changed.
				intent.setComponent(new ComponentName(IgnoredPackageTable.LINE.packageName, LINE_CLASS));
				activity.startActivityForResult(intent, ShareConstFields.SHARING_LINE_REQUEST_CODE);
			} catch (Exception e) {
				LOG.warn(e);
				showLineShareUnavaliableAlert(activity);
			}
		} else {
			showLineShareUnavaliableAlert(activity);
		}
	}
	
	/**
	 * The event is sent before the intent is built. Unlike startShareIntent, this uses no chooser,
	 * hashtag or request code, and a missing handler is only printed.
	 */
	public static void startVideoShareActivity(Activity activity, final UriHolder uri, final String appPackage) {
		ShareAppLoader.instance().sendEventIfNessary(ShareType.VIDEO, appPackage);
		
		final Intent intent = makeShareIntent(ShareType.VIDEO, uri, appPackage);
		if (IgnoredPackageTable.LINE.packageName.equals(appPackage)) {
			ShareUtils.startLineShareActivity(activity, ShareType.VIDEO, intent);
		} else {
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Platforms up to API 15 use a subfolder of the external temp path, and newer ones use a
	 * subfolder of the app cache. The result of mkdirs is ignored, so an existing folder is
	 * returned as is and a failed creation goes unreported.
	 */
	public static File getTempFolder(final Context context, final boolean removePrevTemp) {
		File file;

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			file = new File(PlatformUtils.getExternalTempPath(), "tmp_combined_photo");
		} else {
			file = new File(context.getCacheDir(), CROP_CACHE_FOLDER_NAME);
		}
		file.mkdirs();
		if (removePrevTemp) {
			// Clears earlier files named with the prefix from makeTempFileName, so pass true only
			// when those files are no longer needed.
			ShareCropImageHelper.removePreTempFiles(file, CROP_CACHE_FILE_NAME_PREFIX);
		}
		return file;
	}
	
	/**
	 * FileProvider throws IllegalArgumentException when the file lies outside the paths configured
	 * for this authority.
	 */
	public static Uri getFileProvierContentUri(final Context context, File file) {
		return FileProvider.getUriForFile(context, ShareUtils.AILLIS_FILE_PROVIDER, file);
	}

	/**
	 * Any type other than IMAGE gets the video prefix; for example, a VIDEO share to the LINE
	 * package sends its event to area vsh_stl.
	 */
	public static String getAreaCodePrefix(ShareType type) {
		return type == ShareType.IMAGE ? "shr_" : "vsh_";
	}
}

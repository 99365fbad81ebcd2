/*
 * Reads the image another app shares, saves it through MyStampHelper as a photo stamp tagged with
 * the sender's package, and lets the stamp shop refresh its tabs once the save completes. The
 * constructor captures the uri and caller from the starting intent; execute then decodes, saves
 * with a progress indicator, and reports either failure with a warning toast.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.ShopTabParam;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.ShopTabGroupStrategy;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.edit.shop.StampShopTabStrategy;

/**
 * Registers an image another app sends (ACTION_SEND with EXTRA_STREAM) as a photo stamp of the
 * user's own, then shows the stamp shop at the stamp history. Stamps registered this way remember
 * the sending app, which their paste events report.
 */
public class PhotoStampRegister {

	private final Activity owner;
	private final Uri imageUri;
	private final String packageName;

	public PhotoStampRegister(Activity owner, Intent intent) {
		this.owner = owner;
		this.imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		String caller = owner.getCallingPackage();
		// getCallingPackage is null when the activity was not started for a result, so the sender
		// is then stored as an empty string.
		this.packageName = caller == null ? "" : caller;
	}

	public static boolean isActionInterested(String action) {
		return Intent.ACTION_SEND.equals(action);
	}

	/**
	 * The gdid sent when a stamp is pasted: the sending app for stamps registered from another
	 * app, none for others.
	 */
	public static String getNstatGdidOnPaste(HistoryType historyType, String packageName) {
		// Both photo-stamp history types report the package, so a stamp registered here, always
		// MYSTAMP_PHOTO_AUTH_OFF, is reported the same way as the AUTH_ON kind.
		if (historyType == HistoryType.MYSTAMP_PHOTO_AUTH_ON || historyType == HistoryType.MYSTAMP_PHOTO_AUTH_OFF) {
			return packageName;
		}
		return null;
	}

	public ShopTabParam getShopTabParam() {
		return new ShopTabParam(ShopType.STAMP, new TabScrollPosition(StampTabType.HISTORY, null),
				ShopTabGroupStrategy.HOME, EditMode.EDIT);
	}

	public void execute(final Activity activity, final StampShopTabStrategy strategy) {
		Bitmap bitmap = decode();
		// A missing uri, an unreadable stream or a decode that runs out of memory all arrive here
		// as null.
		if (bitmap == null) {
			CustomToastHelper.showWarn(activity, R.string.photo_load_error);
			return;
		}
		MyStampHelper.MyStampParam param = new MyStampHelper.MyStampParam.Builder(HistoryType.MYSTAMP_PHOTO_AUTH_OFF)
				.setSafeBitmap(new SafeBitmap(bitmap, imageUri.toString()))
				.setMakeThumb(true)
				.setPackageName(packageName)
				.build();
		// The result comes back through the listener: success refreshes the shop tabs, failure
		// shows the temporary-error toast.
		MyStampHelper.saveWithProgress(activity, param, new MyStampHelper.OnMyStampSaveCompletedListener() {
			@Override
			public void onSaveCompleted(boolean success) {
				if (success) {
					strategy.refreshTabs(false);
				} else {
					CustomToastHelper.showExceptionTemporalError(activity);
				}
			}
		});
	}

	private Bitmap decode() {
		if (imageUri == null) {
			return null;
		}
		InputStream in = null;
		try {
			in = owner.getContentResolver().openInputStream(imageUri);
			// BitmapFactory returns null for data it cannot decode, which execute treats like a
			// read failure.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			// The stream is closed on every path, including a failed decode; close errors are
			// ignored since the result is already decided.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}

package jp.quatenex.linecamera.android.common.helper;

import android.content.Context;

import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.R;

/**
 * Shows the app's toasts (an icon and a message) through one CustomToast per context. Calls
 * without a context use the application context given to setContext.
 */
public class CustomToastHelper {

	protected static final LogObject LOG = new LogObject("njapp");

	private static Context appContext;
	private static CustomToast lastToast;
	private static Context lastContext;

	public static void setContext(Context context) {
		appContext = context;
	}

	private static CustomToast getToast(Context context) {
		if (lastToast == null || lastContext != context) {
			lastToast = new CustomToast(context);
			lastContext = context;
		}
		return lastToast;
	}

	public static void showInfo(Context context, String message) {
		getToast(context).show(message, R.drawable.toast_icon_info);
	}

	public static void showInfo(Context context, int resId) {
		getToast(context).show(resId, R.drawable.toast_icon_info);
	}

	public static void showWarn(int resId) {
		showWarn(appContext, resId);
	}

	public static void showWarn(Context context, int resId) {
		getToast(context).show(resId, R.drawable.toast_icon_warn);
	}

	public static void showWarn(Context context, int resId, String suffix) {
		getToast(context).show(resId, R.drawable.toast_icon_warn, suffix);
	}

	public static void showWarn(Context context, String message) {
		getToast(context).show(message, R.drawable.toast_icon_warn);
	}

	/**
	 * Logs the cause and shows the given message.
	 */
	public static void showErrorMessage(Context context, int resId, Exception e) {
		LOG.warn(e);
		showWarn(context, resId);
	}

	/**
	 * Picks the message from the kind of failure: network, memory, or a temporary error.
	 */
	public static void showExceptionError(Context context, Exception e) {
		LOG.warn(e);
		if (e instanceof NetworkException) {
			showWarn(context, R.string.exception_network);
		} else if (e != null && e.getCause() instanceof OutOfMemoryError) {
			showWarn(context, R.string.exception_out_of_memory);
		} else {
			showExceptionTemporalError(context);
		}
	}

	public static void showExceptionTemporalError(Context context) {
		showWarn(context, R.string.exception_temporal_toast);
	}

	public static void hide(Context context) {
		if (lastToast != null && lastContext == context) {
			lastToast.hide();
		}
	}
}

package jp.quatenex.linecamera.android.edit.model;

import android.content.res.Resources;

import java.io.IOException;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.resource.exception.ServerErrorException;

/**
 * Why a shop list could not be loaded, with the picture, message and retry button text its error
 * row shows. DEFAULT means no error.
 */
public enum ErrorType {
	DEFAULT(0, 0, 0),
	NETWORK(R.drawable.shop_error_network, R.string.exception_network, R.string.shop_error_retry),
	SERVER(R.drawable.shop_error_server, R.string.alert_error_server_default, R.string.shop_error_retry);

	/** No error was reserved. */
	public static final ErrorTypeWithException NO_ERROR = new ErrorTypeWithException(DEFAULT, null);

	public final int imageResId;
	public final int messageResId;
	public final int btnTextResId;

	private ErrorType(int imageResId, int messageResId, int btnTextResId) {
		this.imageResId = imageResId;
		this.messageResId = messageResId;
		this.btnTextResId = btnTextResId;
	}

	/** Network trouble (no connection, timeouts) gives NETWORK, any other failure SERVER. */
	public static ErrorType getErrorType(Exception e) {
		if (e instanceof NetworkException || e instanceof IOException) {
			return NETWORK;
		}
		if (e instanceof ServerErrorException || e instanceof InvalidResponseException) {
			return SERVER;
		}
		return SERVER;
	}

	public static ErrorTypeWithException getErrorTypeWithException(Exception e) {
		return new ErrorTypeWithException(getErrorType(e), e);
	}

	/**
	 * An error type together with the exception that caused it.
	 */
	public static class ErrorTypeWithException {
		public final ErrorType errorType;
		public final Exception exception;

		public ErrorTypeWithException(ErrorType errorType, Exception exception) {
			this.errorType = errorType;
			this.exception = exception;
		}

		public String buildMessage(Resources resources) {
			return errorType.messageResId == 0 ? "" : resources.getString(errorType.messageResId);
		}
	}
}

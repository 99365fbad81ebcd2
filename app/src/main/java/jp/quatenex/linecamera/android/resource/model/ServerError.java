package jp.quatenex.linecamera.android.resource.model;

import jp.quatenex.linecamera.android.resource.exception.ServerErrorException;

/**
 * The error part of a server answer.
 */
public class ServerError {
	public String errorCode;
	public String errorMessage;

	/**
	 * An exception that carries this error and its message.
	 */
	public ServerErrorException buildException() {
		ServerErrorException e = new ServerErrorException(errorMessage);
		e.setServerError(this);
		return e;
	}

	@Override
	public String toString() {
		return "ServerError " + errorCode + ", " + errorMessage;
	}
}

package jp.quatenex.linecamera.android.resource.model;

/**
 * The envelope of every JSON answer of the app server: the result, or an error.
 */
public class ResultContainer<T> {
	public T result;
	public ServerError error;

	/**
	 * True when the answer carries no result.
	 */
	public boolean isEmpty() {
		return result == null;
	}
}

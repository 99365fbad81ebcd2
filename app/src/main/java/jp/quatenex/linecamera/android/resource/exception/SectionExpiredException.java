package jp.quatenex.linecamera.android.resource.exception;

/**
 * The section can no longer be downloaded.
 */
public class SectionExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public SectionExpiredException(String message) {
		super(message);
	}
}

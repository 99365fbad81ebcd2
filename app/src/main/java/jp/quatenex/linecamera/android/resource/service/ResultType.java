package jp.quatenex.linecamera.android.resource.service;

/**
 * How a download ended.
 */
public enum ResultType {
	SUCCESS, FAILED, CANCELLED;

	public boolean isSuccess() {
		return this == SUCCESS;
	}
}

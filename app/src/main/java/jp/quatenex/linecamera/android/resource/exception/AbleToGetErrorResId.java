package jp.quatenex.linecamera.android.resource.exception;

/**
 * An exception that names the string resource to show for it.
 */
public interface AbleToGetErrorResId {
	int getErrorResId();
}

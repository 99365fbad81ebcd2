package jp.quatenex.linecamera.android.resource.model.attribute;

/**
 * An item whose images can be downloaded in the background.
 */
public interface DownloadableItem {
	String getImageUrl();
}

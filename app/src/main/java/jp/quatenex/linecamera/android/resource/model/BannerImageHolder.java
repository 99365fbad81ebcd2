package jp.quatenex.linecamera.android.resource.model;

/**
 * Something shown as a banner row in the shop list.
 */
public interface BannerImageHolder {
}

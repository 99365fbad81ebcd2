package jp.quatenex.linecamera.android.common.controller;

import jp.quatenex.linecamera.android.common.model.DownloadButtonType;
import jp.quatenex.linecamera.android.common.model.ResourceType;

/**
 * What a shop item's detail controller asks of the page that shows it.
 */
public interface ShopDetailControllable {
    ResourceType getResourceType();

    void updateDownloadButton(DownloadButtonType buttonType);
}

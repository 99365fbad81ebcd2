/*
 * Types the download service for stamp sections, whose items are StampSectionDetail.
 */
package jp.quatenex.linecamera.android.resource.service;

import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionDetail;

public interface StampSectionDownloadService extends DownloadService<StampSectionDetail> {
}

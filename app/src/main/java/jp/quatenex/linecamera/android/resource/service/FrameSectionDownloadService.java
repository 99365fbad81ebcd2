/*
 * Types the download service for frame sections, whose items are FrameSectionDetail.
 */
package jp.quatenex.linecamera.android.resource.service;

import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionDetail;

public interface FrameSectionDownloadService extends DownloadService<FrameSectionDetail> {
}

/*
 * The overview contract fixed to the frame overview container.
 */
package jp.quatenex.linecamera.android.resource.bo;

import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;

public interface FrameOverviewBo extends OverviewBo<FrameOverviewContainer> {
}

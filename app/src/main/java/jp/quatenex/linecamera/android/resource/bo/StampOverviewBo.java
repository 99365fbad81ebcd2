/*
 * Stamp catalogue overview, whose loaded container is a StampOverviewContainer.
 */
package jp.quatenex.linecamera.android.resource.bo;

import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;

public interface StampOverviewBo extends OverviewBo<StampOverviewContainer> {
}

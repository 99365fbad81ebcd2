/*
 * The overview contract fixed to the font overview container.
 */
package jp.quatenex.linecamera.android.resource.bo;

import jp.quatenex.linecamera.android.resource.model.font.FontOverviewContainer;

public interface FontOverviewBo extends OverviewBo<FontOverviewContainer> {
}

/*
 * Something that reports the kind of resource it deals with.
 */
package jp.quatenex.linecamera.android.common.attribute;

import jp.quatenex.linecamera.android.common.model.ResourceType;

public interface ResourceTypeAware {
    ResourceType getResourceType();
}

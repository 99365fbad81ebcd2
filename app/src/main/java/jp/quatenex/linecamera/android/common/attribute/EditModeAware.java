/*
 * Something that reports which edit mode it is working in.
 */
package jp.quatenex.linecamera.android.common.attribute;

import jp.quatenex.linecamera.android.common.model.EditMode;

public interface EditModeAware {
    EditMode getEditMode();
}

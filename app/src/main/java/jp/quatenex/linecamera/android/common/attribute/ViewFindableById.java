package jp.quatenex.linecamera.android.common.attribute;

import android.view.View;

/**
 * Something that finds its views by id, like an Activity.
 */
public interface ViewFindableById {
    /** Generic like Activity.findViewById, so an Activity implements it as it is. */
    <T extends View> T findViewById(int id);
}

package jp.quatenex.common.android.utils.attribute;

import android.os.Bundle;

/**
 * Keeps its state in the screen's saved-instance Bundle.
 */
public interface StateRestorable {

    void onSaveState(Bundle outState);

    void onRestoreState(Bundle savedState);
}

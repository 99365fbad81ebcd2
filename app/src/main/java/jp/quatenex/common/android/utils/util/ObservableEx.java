package jp.quatenex.common.android.utils.util;

import java.util.Observable;

/**
 * An Observable that marks itself changed and tells its observers in one call.
 */
public class ObservableEx extends Observable {

    /**
     * Marks the object changed and tells every observer.
     */
    public void notifyObserversWithChanged() {
        setChanged();
        notifyObservers();
    }
}

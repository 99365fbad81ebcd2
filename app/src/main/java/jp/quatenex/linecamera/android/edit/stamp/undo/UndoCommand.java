package jp.quatenex.linecamera.android.edit.stamp.undo;

import jp.quatenex.linecamera.android.edit.stamp.StampObject;
import jp.quatenex.linecamera.android.edit.stamp.StampSaveInstance;

/**
 * One step on the stamp undo stack. undo() puts the stamp back as it was before the step.
 */
public abstract class UndoCommand {

    protected final StampObject stampObject;

    protected UndoCommand(StampObject stampObject) {
        this.stampObject = stampObject;
    }

    public abstract void undo();

    /** The stamp the step changed, focused after undo; null when it was not one stamp. */
    public StampObject getStampObject() {
        return stampObject;
    }

    /** When true, the latest earlier step on the same stamp is undone together with this one. */
    public boolean isUndoContinue() {
        return false;
    }

    /** The selected stamp state after undo; by default the current one stays. */
    public StampSaveInstance getSelectedStamp(StampSaveInstance selectedStamp) {
        return selectedStamp;
    }
}

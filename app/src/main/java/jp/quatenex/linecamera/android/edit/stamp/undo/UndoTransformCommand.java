package jp.quatenex.linecamera.android.edit.stamp.undo;

import jp.quatenex.linecamera.android.edit.stamp.StampSaveInstance;

/**
 * Undoes one move, scale or rotate gesture by going back to the snapshot taken before it.
 */
public class UndoTransformCommand extends UndoCommand {

    private final StampSaveInstance prevStampInfo;

    public UndoTransformCommand(StampSaveInstance prevStampInfo) {
        super(prevStampInfo.stampObj);
        this.prevStampInfo = prevStampInfo;
    }

    @Override
    public void undo() {
        if (stampObject != null) {
            stampObject.translate(prevStampInfo);
        }
    }
}

package jp.quatenex.linecamera.android.edit.stamp.undo;

import jp.quatenex.linecamera.android.edit.stamp.StampObject;

/**
 * Undoes a delete: the hidden stamp is shown again. A drag to the trash also moved the stamp,
 * so that move is undone with it.
 */
public class UndoDeleteCommand extends UndoCommand {

    public interface OnUndoDeleteListener {
        void onUndoDelete();
    }

    private final boolean isDragDelete;
    private final OnUndoDeleteListener listener;

    public UndoDeleteCommand(StampObject stampObject, boolean isDragDelete, OnUndoDeleteListener listener) {
        super(stampObject);
        this.isDragDelete = isDragDelete;
        this.listener = listener;
    }

    @Override
    public void undo() {
        stampObject.show();
        stampObject.setStampImageViewVisibility(true);
        if (listener != null) {
            listener.onUndoDelete();
        }
    }

    @Override
    public boolean isUndoContinue() {
        return isDragDelete;
    }
}

/*
 * Puts a text stamp back to its earlier text. undo sets the snapshot's TextInfo on the stamp and,
 * when the snapshot recorded an image, swaps in that image with its recorded width, height and
 * scale, then redraws. getSelectedStamp copies the same text into the selected-stamp state.
 */
package jp.quatenex.linecamera.android.edit.stamp.undo;

import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.stamp.StampSaveInstance;

/**
 * Undoes a text, font or colour change of a text stamp: the earlier text and its image come back.
 */
public class UndoTextCommand extends UndoCommand {

    private final StampSaveInstance prevStampInfo;

    public UndoTextCommand(StampSaveInstance prevStampInfo) {
        super(prevStampInfo.stampObj);
        this.prevStampInfo = prevStampInfo;
    }

    @Override
    public void undo() {
        if (stampObject == null) {
            return;
        }
        stampObject.setTextInfo(new TextInfo(prevStampInfo.textInfo));
        // With no recorded image only the text info changes; the image the stamp shows stays as it
        // is.
        if (prevStampInfo.imageUri != null) {
            stampObject.updateStampFormForUndo(prevStampInfo.imageUri, prevStampInfo.itemWidth,
                    prevStampInfo.itemHeight, prevStampInfo.itemScale);
            stampObject.updateDrawing();
            stampObject.show();
        }
    }

    @Override
    public StampSaveInstance getSelectedStamp(StampSaveInstance selectedStamp) {
        if (selectedStamp != null) {
            // Taken from the snapshot, not the stamp, so the selected state is updated even when
            // stampObject is null.
            selectedStamp.textInfo = new TextInfo(prevStampInfo.textInfo);
        }
        return selectedStamp;
    }
}

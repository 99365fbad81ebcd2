/*
 * Restores a stamp's detail adjustment from the snapshot taken before it. undo writes the
 * snapshot's properties, manual-edit flag and image choice back onto the stamp the snapshot came
 * from, shows it again and updates the detail button highlight. getSelectedStamp then copies the
 * restored values into the selected-stamp state, so it should run after undo.
 */
package jp.quatenex.linecamera.android.edit.stamp.undo;

import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.stamp.StampSaveInstance;

/**
 * Undoes a brightness/hue/saturation/transparency (detail) edit: the stamp gets back its
 * earlier properties and image.
 */
public class UndoBHSTCommand extends UndoCommand {

    private final StampSaveInstance prevStampInfo;
    private final EditLayoutHolder layoutHolder;

    public UndoBHSTCommand(StampSaveInstance prevStampInfo, EditLayoutHolder layoutHolder) {
        // The stamp to restore is the snapshot's transient stampObj; a snapshot read back by Java
        // deserialization has it null, and then undo and getSelectedStamp change nothing.
        super(prevStampInfo.stampObj);
        this.prevStampInfo = prevStampInfo;
        this.layoutHolder = layoutHolder;
    }

    @Override
    public void undo() {
        if (stampObject == null) {
            return;
        }
        stampObject.decoImageProperties = new DetailProperties(prevStampInfo.detailProperties);
        stampObject.isManualEditStamp = prevStampInfo.isManualEditStamp;
        // A manually edited stamp gets back the image recorded in the snapshot; otherwise it
        // returns to its original image, which drops any edited image the step made.
        stampObject.imgUrl = prevStampInfo.isManualEditStamp ? prevStampInfo.imageUri : stampObject.originalImgUrl;
        stampObject.show();
        // The button is lit only while the restored properties report a change.
        layoutHolder.setDetailBtnHighlight(stampObject.decoImageProperties.isPropertiesChanged());
    }

    @Override
    public StampSaveInstance getSelectedStamp(StampSaveInstance selectedStamp) {
        if (selectedStamp == null || stampObject == null) {
            return selectedStamp;
        }
        // Reads the stamp rather than the snapshot, so the selected state matches whatever undo
        // just put on the stamp.
        selectedStamp.detailProperties = new DetailProperties(stampObject.decoImageProperties);
        selectedStamp.isManualEditStamp = stampObject.isManualEditStamp;
        return selectedStamp;
    }
}

package jp.quatenex.linecamera.android.edit.stamp.undo;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.edit.stamp.StampObject;

/**
 * Undoes "clear all": every stamp the clear hid is shown again, if it is still in the list.
 */
public class UndoClearAllCommand extends UndoCommand {

    private final List<StampObject> stampList;
    private final List<StampObject> clearedStampList;

    public UndoClearAllCommand(List<StampObject> stampList, List<StampObject> clearedStampList) {
        super(null);
        this.stampList = stampList;
        this.clearedStampList = new ArrayList<StampObject>(clearedStampList);
    }

    @Override
    public void undo() {
        for (StampObject stamp : clearedStampList) {
            if (stampList.contains(stamp)) {
                stamp.show();
                stamp.setStampImageViewVisibility(true);
            }
        }
    }
}

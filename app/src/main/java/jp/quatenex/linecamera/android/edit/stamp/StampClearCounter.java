package jp.quatenex.linecamera.android.edit.stamp;

import java.util.List;

/**
 * Counts presses of the delete button in a row. After CLEAR_ALL_COUNT presses in a row, while
 * more than one stamp is still shown, the next press offers to clear all.
 */
public class StampClearCounter {

    static final int CLEAR_ALL_COUNT = 3;

    private int deleteCount = 0;

    public boolean incrementAndGetClearAllState(List<StampObject> stampList, List<StampObject> deleteReservedList) {
        deleteCount++;
        int remaining = 0;
        for (StampObject stamp : stampList) {
            if (stamp.isVisible && !stamp.type.isCollageType() && !deleteReservedList.contains(stamp)) {
                remaining++;
            }
        }
        if (deleteCount >= CLEAR_ALL_COUNT && remaining > 1) {
            deleteCount = 0;
            return true;
        }
        return false;
    }

    public void resetDeleteCount() {
        deleteCount = 0;
    }
}

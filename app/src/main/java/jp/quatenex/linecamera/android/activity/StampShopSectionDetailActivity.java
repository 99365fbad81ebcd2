/*
 * Stamp shop section detail screen that caps its live instances at two. A static list, shared by
 * all instances, tracks them in creation order, and instances leave the list when destroyed.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.LinkedList;

import jp.quatenex.linecamera.android.common.model.ResourceType;

public class StampShopSectionDetailActivity extends AbstractShopSectionDetailActivity {
    private static final int DEPTH_THE_ACTIVITY = 2;
    private static LinkedList<Activity> activityHistoryList = new LinkedList<Activity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleActivityOnDepthLimit();
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.STAMP;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearDeadActivityOnDepthLimit();
    }

    private void handleActivityOnDepthLimit() {
        // Creating a third finishes the newest: with A and B open, opening C finishes B, leaving
        // A, C.
        if(activityHistoryList.size() >= DEPTH_THE_ACTIVITY) {
            activityHistoryList.removeLast().finish();
        }

        activityHistoryList.addLast(this);
    }

    private void clearDeadActivityOnDepthLimit() {
        if(activityHistoryList != null && activityHistoryList.remove(this)) {
            //do nothing.
        }
    }
}

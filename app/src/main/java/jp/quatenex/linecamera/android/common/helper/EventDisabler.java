/*
 * Blocks touch input to an activity's window by toggling FLAG_NOT_TOUCHABLE. The activated field
 * tracks the state, so a repeated activate or deactivate changes nothing.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.view.WindowManager;

import jp.quatenex.android.commons.lang.LogObject;

public class EventDisabler {
    private static final LogObject LOG = new LogObject("EventDisabler");

    private final Activity owner;

    /**
     * True only between an activate and the following deactivate; each method checks it before
     * touching the window flag.
     */
    public boolean activated = false;

    public EventDisabler(Activity target) {
        owner = target;
    }

    public void activate() {
        if (!activated) {
            owner.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            activated = true;
            LOG.debug("EventDisabler.activate " + owner);
        }
    }

    public void deactivate() {
        if (activated) {
            owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            activated = false;
            LOG.debug("EventDisabler.deactivate " + owner);
        }
    }
}

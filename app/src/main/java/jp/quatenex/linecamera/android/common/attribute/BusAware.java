package jp.quatenex.linecamera.android.common.attribute;

import com.squareup.otto.Bus;

/**
 * A screen that owns the event bus its helpers post to.
 */
public interface BusAware {
    Bus getBus();
}

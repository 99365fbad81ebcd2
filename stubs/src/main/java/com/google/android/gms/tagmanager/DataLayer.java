// Stands in for Google Tag Manager's com.google.android.gms.tagmanager.DataLayer (not served here).
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/** Keeps what is pushed: each push merges its keys into the data layer's model. */
public class DataLayer {
    public static final String EVENT_KEY = "event";

    private final Map<String, Object> model = new HashMap<String, Object>();

    DataLayer() {
    }

    /** Builds a map from alternating String keys and values. */
    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("expected an even number of arguments: key, value, ...");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < objects.length; i += 2) {
            if (!(objects[i] instanceof String)) {
                throw new IllegalArgumentException("key is not a string: " + objects[i]);
            }
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }

    public synchronized void push(Map<String, ?> update) {
        model.putAll(update);
    }

    public void pushEvent(String eventName, Map<String, ?> update) {
        Map<String, Object> map = new HashMap<String, Object>(update);
        map.put(EVENT_KEY, eventName);
        push(map);
    }

    /** The value last pushed under the key, or null. */
    public synchronized Object get(String key) {
        return model.get(key);
    }
}

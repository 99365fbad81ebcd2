// Stands in for Google Tag Manager's com.google.android.gms.tagmanager.Container (not served here).
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * A loaded container: its id, the text of the default container it was read from, and the
 * function-call tag callbacks registered on it. Tag rules are not evaluated here.
 */
public class Container {
    private final String containerId;
    private final String content;
    private final Map<String, FunctionCallTagCallback> callbacks = new HashMap<String, FunctionCallTagCallback>();

    Container(String containerId, String content) {
        this.containerId = containerId;
        this.content = content;
    }

    public synchronized void registerFunctionCallTagCallback(String tagName, FunctionCallTagCallback callback) {
        callbacks.put(tagName, callback);
    }

    @Override
    public String toString() {
        return "Container{id=" + containerId + ", " + (content == null ? "not loaded" : content.length() + " chars") + "}";
    }

    public interface FunctionCallTagCallback {
        void execute(String tagName, Map<String, Object> parameters);
    }
}

package jp.quatenex.linecamera.android.common.preference;

/**
 * A cached preference shared across processes: refresh() reloads the cache after another process
 * changed the file, sendBroadcast() tells the other processes that this one changed it.
 */
public interface Refreshable {
    void refresh();

    void sendBroadcast();
}

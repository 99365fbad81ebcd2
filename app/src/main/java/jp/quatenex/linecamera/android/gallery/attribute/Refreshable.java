package jp.quatenex.linecamera.android.gallery.attribute;

/**
 * A gallery screen that reloads its items when the gallery model changes.
 */
public interface Refreshable {
    void refresh();
}

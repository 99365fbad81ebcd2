package jp.quatenex.linecamera.android.common.attribute;

/**
 * Marks the main controller of a screen (camera take, edit, beauty) that the shared
 * controllers are handed.
 */
public interface MainCtrl {
}

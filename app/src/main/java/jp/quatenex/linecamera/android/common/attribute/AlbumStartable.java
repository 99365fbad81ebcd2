/*
 * A screen that can open the album screen when a gesture asks.
 */
package jp.quatenex.linecamera.android.common.attribute;

public interface AlbumStartable {
    void startAlbumActivityFromGesture();
}

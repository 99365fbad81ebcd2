/*
 * Something that can report whether it has already been destroyed.
 */
package jp.quatenex.linecamera.android.common.attribute;

public interface DestroyedAware {
    boolean isDestroyed();
}

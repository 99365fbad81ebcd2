package jp.quatenex.linecamera.android.common.helper.newmark;

/**
 * A tab host that refreshes the new mark of one of its tabs.
 */
public interface NewMarkUpdatable<T> {
    void updateNewMark(T type);
}

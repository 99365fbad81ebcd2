package jp.quatenex.linecamera.android.activity;

/**
 * Lifecycle steps of a fragment, posted on the screen's bus. visible is true while the fragment
 * is between start and stop.
 */
public enum FragmentStatus {
    CREATE(false),
    START(true),
    RESUME(true),
    PAUSE(true),
    STOP(false),
    DESTROY(false);

    public final boolean visible;

    private FragmentStatus(boolean visible) {
        this.visible = visible;
    }

    public boolean isResume() {
        return this == RESUME;
    }

    public boolean isDestroyed() {
        return this == DESTROY;
    }
}

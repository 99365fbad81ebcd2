package jp.quatenex.common.android.image;

/** Work that can tell whether it has been cancelled. */
public interface CancelledAware {
    boolean cancelled();
}

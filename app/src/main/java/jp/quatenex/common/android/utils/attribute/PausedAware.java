package jp.quatenex.common.android.utils.attribute;

/**
 * Tells whether its screen is paused.
 */
public interface PausedAware {

    boolean getPaused();
}

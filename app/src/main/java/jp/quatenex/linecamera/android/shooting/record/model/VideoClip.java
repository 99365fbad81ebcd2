package jp.quatenex.linecamera.android.shooting.record.model;

/**
 * Posted on the bus when the back step selects the last clip, and when a second step removes it.
 */
public enum VideoClip {
    SELECTED,
    REMOVED
}

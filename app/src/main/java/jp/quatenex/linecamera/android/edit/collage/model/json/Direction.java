package jp.quatenex.linecamera.android.edit.collage.model.json;

/**
 * The way a point of a collage layout may move when a frame edge is dragged in custom mode.
 */
public enum Direction {
	NONE, VERTICAL, HORIZONTAL, UP_DOWN, TO_LEFT, TO_RIGHT;
}

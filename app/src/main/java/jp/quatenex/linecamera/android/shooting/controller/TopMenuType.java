package jp.quatenex.linecamera.android.shooting.controller;

/**
 * Posted on the bus when a top menu setting changes.
 */
public enum TopMenuType {
	RATIO
}

package jp.quatenex.linecamera.android.shooting.controller;

/**
 * The camera controller as the touch layer sees it.
 */
public interface CameraCtrlIntf extends FocusControllable {
}

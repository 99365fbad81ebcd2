package jp.quatenex.linecamera.android.test;

/**
 * The camera test screen run in the deco sub-process (the manifest gives it that process), to try
 * the camera and editor flows from there.
 */
public class CameraTestInDecoSubProcessActivity extends CameraMainTestActivity {
}

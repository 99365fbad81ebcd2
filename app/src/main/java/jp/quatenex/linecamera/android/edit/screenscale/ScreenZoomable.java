package jp.quatenex.linecamera.android.edit.screenscale;

/**
 * Something the edit screen's zoom buttons can zoom.
 */
public interface ScreenZoomable {
	void zoomImmediately(float targetScale);

	float getScale();

	float getPreservedMinScale();

	boolean getPreservedMinScaleAppliedFlag();
}

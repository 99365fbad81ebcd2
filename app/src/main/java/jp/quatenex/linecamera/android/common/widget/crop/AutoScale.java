package jp.quatenex.linecamera.android.common.widget.crop;

/**
 * How the photo sits in the crop rect: all of it inside (FIT) or covering the rect (FILL).
 */
public enum AutoScale {
	FIT, FILL
}

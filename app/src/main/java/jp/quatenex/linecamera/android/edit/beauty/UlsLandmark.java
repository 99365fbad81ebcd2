package jp.quatenex.linecamera.android.edit.beauty;

import android.graphics.Rect;

/**
 * Face part boxes from the face tracker's 66 landmark points (x, y pairs): jaw 0-16, brows 17-26,
 * nose 27-35, the subject's right eye 36-41 and left eye 42-47, mouth 48-65. Eye and mouth boxes
 * are grown around the contour as the detector path does (eyes by half their width and their
 * height, the mouth by half its height).
 */
public class UlsLandmark {
	private static final int JAW = 0, NOSE = 27, RIGHT_EYE = 36, LEFT_EYE = 42, MOUTH = 48, END = 66;
	private static final int CHIN_FROM = 6, CHIN_TO = 11, MOUTH_BOTTOM = 57;

	public static Rect buildRightEyeRect(float[] points) {
		Rect r = bounds(points, RIGHT_EYE, LEFT_EYE);
		r.inset(-r.width() / 2, -r.height());
		return r;
	}

	public static Rect buildLeftEyeRect(float[] points) {
		Rect r = bounds(points, LEFT_EYE, MOUTH);
		r.inset(-r.width() / 2, -r.height());
		return r;
	}

	public static Rect buildNoseRect(float[] points) {
		return bounds(points, NOSE, RIGHT_EYE);
	}

	public static Rect buildMouthRect(float[] points) {
		Rect r = bounds(points, MOUTH, END);
		r.inset(-r.height() / 2, -r.height() / 2);
		return r;
	}

	/** From the lower lip down to the chin, across the chin's jaw points. */
	public static Rect buildChinRect(float[] points) {
		Rect r = bounds(points, CHIN_FROM, CHIN_TO);
		r.top = (int) points[MOUTH_BOTTOM * 2 + 1];
		return r;
	}

	/** Jaw and brows. */
	public static Rect buildFaceRect(float[] points) {
		return bounds(points, JAW, NOSE);
	}

	private static Rect bounds(float[] points, int from, int to) {
		float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
		for (int i = from; i < to; i++) {
			float x = points[i * 2];
			float y = points[i * 2 + 1];
			left = Math.min(left, x);
			right = Math.max(right, x);
			top = Math.min(top, y);
			bottom = Math.max(bottom, y);
		}
		return new Rect((int) left, (int) top, (int) right, (int) bottom);
	}
}

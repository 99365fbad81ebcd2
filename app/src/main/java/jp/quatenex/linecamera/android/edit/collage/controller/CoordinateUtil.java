/*
 * Clamps a value into the range min to max; for example, adjustRange(5, 0, 3) gives 3.
 */
package jp.quatenex.linecamera.android.edit.collage.controller;

/**
 * Coordinate helpers for collage layouts.
 */
public class CoordinateUtil {

	public static float adjustRange(float value, float min, float max) {
		if (value < min) {
			return min;
		} else if (value > max) {
			return max;
		}
		return value;
	}
}

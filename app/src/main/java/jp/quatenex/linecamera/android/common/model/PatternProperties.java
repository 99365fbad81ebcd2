/*
 * Each call builds a new list of new PatternStyle objects, so callers may keep or change it
 * without touching another caller's list. One list serves drawn backgrounds and the other photo
 * stamp borders.
 */
package jp.quatenex.linecamera.android.common.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.R;

/**
 * The fills offered for drawing backgrounds and for photo stamp borders, in display order.
 */
public class PatternProperties {

	public static List<PatternStyle> getStyle() {
		List<PatternStyle> list = new ArrayList<PatternStyle>();
		list.add(new PatternStyle.ColorStyle(Color.WHITE, R.drawable.camera_home_pattern01, "white"));
		list.add(new PatternStyle.ColorStyle(Color.BLACK, R.drawable.camera_home_pattern02, "black"));
		list.add(new PatternStyle.PatternImageStyle(R.drawable.camera_draw_pattern22, R.drawable.camera_draw_thumb36, "pattern22"));
		list.add(new PatternStyle.PatternImageStyle(R.drawable.camera_draw_pattern23, R.drawable.camera_draw_thumb37, "pattern23"));
		// A centre ratio of 0.5 crops around the middle of the image width; as a CropImageStyle it
		// is drawn with a clamped shader rather than repeated.
		list.add(new PatternStyle.CropImageStyle(R.drawable.camera_home_bg_simple, R.drawable.camera_draw_thumb38, 0.5f, "crop01"));
		return list;
	}

	/**
	 * The first border is none.
	 */
	public static List<PatternStyle> getBorderStyle() {
		List<PatternStyle> list = new ArrayList<PatternStyle>();
		// Transparent makes ColorStyle.getPaint return null, so this entry draws no border.
		list.add(new PatternStyle.ColorStyle(Color.TRANSPARENT, R.drawable.camera_home_pattern_simple, "none"));
		list.add(new PatternStyle.ColorStyle(Color.WHITE, R.drawable.camera_home_pattern01, "white"));
		list.add(new PatternStyle.ColorStyle(Color.BLACK, R.drawable.camera_home_pattern02, "black"));
		// Uses the same pattern drawables as the background list, but with border thumbnails.
		list.add(new PatternStyle.PatternImageStyle(R.drawable.camera_draw_pattern22, R.drawable.camera_draw_thumb39, "pattern22"));
		list.add(new PatternStyle.PatternImageStyle(R.drawable.camera_draw_pattern23, R.drawable.camera_draw_thumb40, "pattern23"));
		return list;
	}
}

package jp.quatenex.linecamera.android.crop.model;

/**
 * One entry of the shape list: the shape's name in the shapes resource and its thumbnail.
 */
public class ShapeCropThumbItem {

	public final String name;
	public final int resId;

	public ShapeCropThumbItem(String name, int resId) {
		this.name = name;
		this.resId = resId;
	}
}

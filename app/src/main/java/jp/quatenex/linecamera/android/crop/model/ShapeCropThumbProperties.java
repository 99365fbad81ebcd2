/*
 * Lists the shapes shown in the photo-stamp crop's shape list, pairing each shape's name in the
 * shapes resource with its thumbnail drawable.
 */
package jp.quatenex.linecamera.android.crop.model;

import jp.quatenex.linecamera.android.R;

/**
 * The shapes offered by the photo-stamp crop, in list order. The first one is the plain
 * rectangle.
 */
public class ShapeCropThumbProperties {

	/**
	 * The array index is the list position, so inserting or reordering entries changes which shape
	 * each position selects. Each name is looked up in the shapes resource, and its thumbnail
	 * carries the same two-digit number; there are sixteen entries.
	 */
	public static final ShapeCropThumbItem[] THUMB_ITEMS = {
		new ShapeCropThumbItem("camera_crop_shape01_01", R.drawable.camera_crop_shape_thumb01),
		new ShapeCropThumbItem("camera_crop_shape02_01", R.drawable.camera_crop_shape_thumb02),
		new ShapeCropThumbItem("camera_crop_shape03_01", R.drawable.camera_crop_shape_thumb03),
		new ShapeCropThumbItem("camera_crop_shape04_01", R.drawable.camera_crop_shape_thumb04),
		new ShapeCropThumbItem("camera_crop_shape05_01", R.drawable.camera_crop_shape_thumb05),
		new ShapeCropThumbItem("camera_crop_shape06_01", R.drawable.camera_crop_shape_thumb06),
		new ShapeCropThumbItem("camera_crop_shape07_01", R.drawable.camera_crop_shape_thumb07),
		new ShapeCropThumbItem("camera_crop_shape08_01", R.drawable.camera_crop_shape_thumb08),
		new ShapeCropThumbItem("camera_crop_shape09_01", R.drawable.camera_crop_shape_thumb09),
		new ShapeCropThumbItem("camera_crop_shape10_01", R.drawable.camera_crop_shape_thumb10),
		new ShapeCropThumbItem("camera_crop_shape11_01", R.drawable.camera_crop_shape_thumb11),
		new ShapeCropThumbItem("camera_crop_shape12_01", R.drawable.camera_crop_shape_thumb12),
		new ShapeCropThumbItem("camera_crop_shape13_01", R.drawable.camera_crop_shape_thumb13),
		new ShapeCropThumbItem("camera_crop_shape14_01", R.drawable.camera_crop_shape_thumb14),
		new ShapeCropThumbItem("camera_crop_shape15_01", R.drawable.camera_crop_shape_thumb15),
		new ShapeCropThumbItem("camera_crop_shape16_01", R.drawable.camera_crop_shape_thumb16),
	};
}

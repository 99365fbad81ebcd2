package jp.quatenex.linecamera.android.crop.resource;

/**
 * Reads the crop shapes from a raw JSON resource and finds them by name.
 */
public interface ShapeResourceParser {

	void run();

	ShapeItem getShapeItemByName(String name);

	ShapeItemContainer getShapeItemContainer();
}

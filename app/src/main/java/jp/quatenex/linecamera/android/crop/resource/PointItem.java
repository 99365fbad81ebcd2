package jp.quatenex.linecamera.android.crop.resource;

import java.io.Serializable;

import jp.quatenex.common.android.utils.model.BaseModel;

/**
 * One point of a shape's path, in the shape's own coordinates.
 */
public class PointItem extends BaseModel implements Serializable {

	private static final long serialVersionUID = -3412256019834470528L;

	public float xPos;

	public float yPos;

	public PointItem() {
	}

	public PointItem(float xPos, float yPos) {
		this.xPos = xPos;
		this.yPos = yPos;
	}
}

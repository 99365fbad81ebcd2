/*
 * Root object of the parsed shapes resource; shapeList starts as an empty list rather than null.
 */
package jp.quatenex.linecamera.android.crop.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.utils.model.BaseModel;

/**
 * The whole shapes resource: {"shapeList":[...]}.
 */
public class ShapeItemContainer extends BaseModel implements Serializable {

	private static final long serialVersionUID = 2047135937254618237L;

	public List<ShapeItem> shapeList = new ArrayList<ShapeItem>();
}

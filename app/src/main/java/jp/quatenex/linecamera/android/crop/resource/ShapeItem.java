/*
 * Holds one named crop shape: its width and height, the ordered PathItem segments that outline it,
 * and a flip flag, filled either by the constructor or by JSON parsing.
 */
package jp.quatenex.linecamera.android.crop.resource;

import java.io.Serializable;
import java.util.List;

import jp.quatenex.common.android.utils.model.BaseModel;

public class ShapeItem extends BaseModel implements Serializable {

	private static final long serialVersionUID = 5189334304324451261L;

	/** 型名 */
	public String name;

	/** 横幅 */
	public int width;

	/** 縦幅 */
	public int height;

	/** パスリスト */
	public List<PathItem> pathList;

	public ShapeItem(String name, int width, int height,
			List<PathItem> pathItemList, boolean flipFlag) {
		this.name = name;
		this.width = width;
		this.height = height;
		// Stores the caller's list as given, unlike PathItem, which copies its list.
		this.pathList = pathItemList;
		this.flipFlag = flipFlag;
	}

	public ShapeItem() {
	}

	public boolean flipFlag;
}

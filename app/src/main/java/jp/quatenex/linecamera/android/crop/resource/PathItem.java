/*
 * Describes one segment of a crop shape outline as a PathType command plus the points it needs.
 * Each enum constant appends its own command to an android Path, so replaying a list of PathItems
 * in order builds the whole outline. For curves, element 0 of the point list is the end point and
 * any control points follow it.
 */
package jp.quatenex.linecamera.android.crop.resource;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.utils.model.BaseModel;

public class PathItem extends BaseModel implements Serializable {

	private static final long serialVersionUID = 8598026740610707689L;

	/**
	 * Each constant reads points by fixed index, so the list needs at least one point for M and L,
	 * two for QC and three for CC, or get throws IndexOutOfBoundsException; Z reads none.
	 */
	public static enum PathType {

		M {
			@Override
			public void buildPath(Path path, List<PointItem> pointItemList) {
				final PointItem item0 = pointItemList.get(0);
				path.moveTo(item0.xPos, item0.yPos);
			}
		},// 移動点

		L {
			@Override
			public void buildPath(Path path, List<PointItem> pointItemList) {
				final PointItem item0 = pointItemList.get(0);
				path.lineTo(item0.xPos, item0.yPos);
			}
		},// 線

		QC {
			@Override
			public void buildPath(Path path, List<PointItem> pointList) {
				final PointItem item0 = pointList.get(0);
				final PointItem item1 = pointList.get(1);
				// Element 1 is the control point and element 0 the end point, so [(10,0),(5,5)]
				// draws a curve to (10,0) bending toward (5,5).
				path.quadTo(item1.xPos, item1.yPos, item0.xPos, item0.yPos);
			}
		}, //２次ベジェ

		CC{
			@Override
			public void buildPath(Path path, List<PointItem> pointItemList) {
				final PointItem item0 = pointItemList.get(0);
				final PointItem item1 = pointItemList.get(1);
				final PointItem item2 = pointItemList.get(2);
				// Elements 1 and 2 are the first and second control points; element 0 is still the
				// end point.
				path.cubicTo(item1.xPos, item1.yPos, item2.xPos, item2.yPos,
						item0.xPos, item0.yPos);
			}
		},// ３次ベジェ

		Z {
			@Override
			public void buildPath(Path path, List<PointItem> pointItemList) {
				path.close();
			}
		}; // 閉じる

		public abstract void buildPath(Path path, List<PointItem> pointList);
	};

	/**
	 * パス種別
	 * 
	 * M:移動(始点)、L:線、QC:クワドラティックカーブ、CC:キュービックカーブ、Z:閉じる
	 */
	public PathType pathType;

	public List<PointItem> pointList;

	public PathItem() {

	}

	public PathItem(PathType pathType, List<PointItem> pointItemList) {
		this.pathType = pathType;
		// Copies the list, so later changes to the caller's list do not alter this item, though
		// the PointItem objects themselves are shared.
		this.pointList = new ArrayList<PointItem>(pointItemList);
	}
}

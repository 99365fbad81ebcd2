/*
 * Describes one list under the frame shop tabs. Nearly all of its state comes from ShopListParam.
 * It marks its items as frame resources, keeps its scroll position on the FrameTabType, and
 * decides when a section shows its new mark.
 */
package jp.quatenex.linecamera.android.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.edit.adapter.FrameShopListAdapter;
import jp.quatenex.linecamera.android.edit.helper.SectionDateHelper;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;

/**
 * A child list of the frame shop tabs.
 */
public class FrameShopListParam extends ShopListParam {

	/**
	 * Rebuilds a param that was sent in a Parcel, through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<FrameShopListParam> CREATOR = new Parcelable.Creator<FrameShopListParam>() {
		public FrameShopListParam createFromParcel(Parcel source) {
			return new FrameShopListParam(source);
		}

		public FrameShopListParam[] newArray(int size) {
			return new FrameShopListParam[size];
		}
	};

	public FrameShopListParam(FrameTabType tabType, int gridHeight, ShopTabParam shopTabParam) {
		super(tabType, gridHeight, shopTabParam);
	}

	private FrameShopListParam(Parcel source) {
		super(source);
	}

	/**
	 * Section detail params made by makeParam take this type.
	 */
	@Override
	protected ResourceType getResourceType() {
		return ResourceType.FRAME;
	}

	/**
	 * The scroll position is read from the tab type object, not from this param, so every list
	 * that shares that tab type shares one position.
	 */
	@Override
	public int[] getSelectionFromTop() {
		FrameTabType type = (FrameTabType) tabType;
		return new int[] { type.gridIndex, type.gridYPosition };
	}

	@Override
	public void setSelectionFromTop(int gridIndex, int gridYPosition) {
		FrameTabType type = (FrameTabType) tabType;
		type.gridIndex = gridIndex;
		type.gridYPosition = gridYPosition;
	}

	/** A section's separator shows the new mark while its new-mark period runs; history rows never do. */
	public boolean isNewmarkVisible(FrameShopListAdapter.GridRowItem gridRowItem) {
		// A row with no section gets no mark.
		if (isHistoryCategory() || gridRowItem.section == null) {
			return false;
		}
		return SectionDateHelper.isNewMarkVisible(gridRowItem.section, new Date(System.currentTimeMillis()));
	}
}

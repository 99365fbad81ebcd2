package jp.quatenex.linecamera.android.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.edit.model.ErrorType;
import jp.quatenex.linecamera.android.edit.model.ShopTabType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;

/**
 * One child list of the shop tabs: the tab (category) it lists, the list height, and the shop tab
 * parameter it was opened with. The list's scroll position is kept on the tab type.
 */
public abstract class ShopListParam implements Parcelable {

	protected ShopTabType tabType;
	protected int gridHeight;
	protected ShopTabParam shopTabParam;
	/** The section chosen last in this list; the detail screen opens on it. */
	protected long selectedSectionId = TabScrollPosition.NULL_SECTION_ID;

	protected ShopListParam(ShopTabType tabType, int gridHeight, ShopTabParam shopTabParam) {
		this.tabType = tabType;
		this.gridHeight = gridHeight;
		this.shopTabParam = shopTabParam;
	}

	protected ShopListParam(Parcel source) {
		tabType = (ShopTabType) source.readSerializable();
		gridHeight = source.readInt();
		shopTabParam = source.readParcelable(ShopTabParam.class.getClassLoader());
		selectedSectionId = source.readLong();
	}

	protected abstract ResourceType getResourceType();

	public ShopTabType getTabType() {
		return tabType;
	}

	public String getCategoryId() {
		return tabType.getCategoryId();
	}

	public boolean isHistoryCategory() {
		return "history".equals(tabType.getCategoryId());
	}

	public boolean isPurchasedCategory() {
		return "purchased".equals(tabType.getCategoryId());
	}

	/** The PAID tab, where sections are bought. */
	public boolean isShopCategory() {
		return "paid".equals(tabType.getCategoryId());
	}

	public int getGridHeight() {
		return gridHeight;
	}

	public ShopTabParam getShopTabParam() {
		return shopTabParam;
	}

	public TabScrollPosition getTabScrollPosition() {
		return shopTabParam.position;
	}

	public EditMode getDecoEditType() {
		return shopTabParam.editMode;
	}

	public ErrorType.ErrorTypeWithException getReservedErrorType() {
		return tabType.getReservedErrorType();
	}

	/** [first visible row, its top offset] saved for this tab. */
	public abstract int[] getSelectionFromTop();

	public abstract void setSelectionFromTop(int gridIndex, int gridYPosition);

	public long getSelectedSectionId() {
		return selectedSectionId;
	}

	/** The detail pages of the given sections, opening on the selected one. */
	public SectionDetailParam makeParam(long[] sectionIdList, long selectedSectionId) {
		this.selectedSectionId = selectedSectionId;
		SectionDetailParam param = new SectionDetailParam(getResourceType(), sectionIdList, this);
		param.editMode = getDecoEditType();
		return param;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable((java.io.Serializable) tabType);
		dest.writeInt(gridHeight);
		dest.writeParcelable(shopTabParam, flags);
		dest.writeLong(selectedSectionId);
	}
}

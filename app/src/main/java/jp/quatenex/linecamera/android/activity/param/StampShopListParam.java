package jp.quatenex.linecamera.android.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.model.Store;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;

/**
 * A child list of the stamp shop tabs, or (store mode, opened by a store link) the sections of one
 * paid store with the store's header. A store's sections are the overview category
 * STORE_CATEGORY_PREFIX + store id.
 */
public class StampShopListParam extends ShopListParam {

	public static final String STORE_CATEGORY_PREFIX = "store";

	public static final Parcelable.Creator<StampShopListParam> CREATOR = new Parcelable.Creator<StampShopListParam>() {
		public StampShopListParam createFromParcel(Parcel source) {
			return new StampShopListParam(source);
		}

		public StampShopListParam[] newArray(int size) {
			return new StampShopListParam[size];
		}
	};

	private long storeId = -1;
	private String storeLogoUrl;
	private int[] headerGradientColor;
	private boolean updatePromotionInfo;
	private boolean ableToForwardResultToShop = true;

	public StampShopListParam(StampTabType tabType, int gridHeight, ShopTabParam shopTabParam) {
		super(tabType, gridHeight, shopTabParam);
	}

	private StampShopListParam(Parcel source) {
		super(source);
		storeId = source.readLong();
		storeLogoUrl = source.readString();
		headerGradientColor = source.createIntArray();
		updatePromotionInfo = source.readInt() != 0;
		ableToForwardResultToShop = source.readInt() != 0;
	}

	/** The list of one store, as the PAID tab lists it, filling the screen. */
	public static StampShopListParam buildStoreParam(long storeId, ShopTabParam shopTabParam) {
		StampShopListParam param = new StampShopListParam(StampTabType.PAID, -1, shopTabParam);
		param.storeId = storeId;
		return param;
	}

	@Override
	protected ResourceType getResourceType() {
		return ResourceType.STAMP;
	}

	public boolean isStore() {
		return storeId >= 0;
	}

	@Override
	public String getCategoryId() {
		return isStore() ? STORE_CATEGORY_PREFIX + storeId : super.getCategoryId();
	}

	@Override
	public boolean isShopCategory() {
		return !isStore() && super.isShopCategory();
	}

	public String getStoreLogoUrl() {
		return storeLogoUrl;
	}

	/** Colours of the header's top-to-bottom gradient, or null to keep the loading title. */
	public int[] getHeaderGradientColor() {
		return headerGradientColor;
	}

	public boolean isUpdatePromotionInfo() {
		return updatePromotionInfo;
	}

	public void setUpdatePromotionInfo(boolean updatePromotionInfo) {
		this.updatePromotionInfo = updatePromotionInfo;
	}

	public void setAbleToForwardResultToShop(boolean ableToForwardResultToShop) {
		this.ableToForwardResultToShop = ableToForwardResultToShop;
	}

	/**
	 * In store mode, loads the stamp overview off the UI thread, takes the store's logo from it and
	 * reports to the listener; other lists have nothing to load.
	 */
	public void loadStoreInfo(final OnLoadListener listener) {
		if (!isStore()) {
			return;
		}
		final StampOverviewBo bo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() {
				bo.refresh(new OnLoadListener() {
					@Override
					public void onException(Exception e) {
						listener.onException(e);
					}

					@Override
					public void onDataLoaded() {
						setStoreInfo(bo.getContainer());
						listener.onDataLoaded();
					}
				});
				return true;
			}

			@Override
			public void onResult(boolean success, Exception exception) {
			}
		});
		task.executeOnExecutor(ThreadingPolicy.SHOP_MAIN_EXECUTOR);
	}

	/** Takes the store's logo and header colours from a loaded overview (nothing when null or the store is not in it). */
	public void setStoreInfo(StampOverviewContainer container) {
		if (container == null) {
			return;
		}
		for (Store store : container.getStores()) {
			if (store.id == storeId) {
				storeLogoUrl = store.getNewMarkThumbnailImageUrl();
				headerGradientColor = store.getHeaderGradientColor();
			}
		}
	}

	@Override
	public int[] getSelectionFromTop() {
		StampTabType type = (StampTabType) tabType;
		return new int[] { type.gridIndex, type.gridYPosition };
	}

	@Override
	public void setSelectionFromTop(int gridIndex, int gridYPosition) {
		StampTabType type = (StampTabType) tabType;
		type.gridIndex = gridIndex;
		type.gridYPosition = gridYPosition;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(storeId);
		dest.writeString(storeLogoUrl);
		dest.writeIntArray(headerGradientColor);
		dest.writeInt(updatePromotionInfo ? 1 : 0);
		dest.writeInt(ableToForwardResultToShop ? 1 : 0);
	}
}

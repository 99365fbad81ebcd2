package jp.quatenex.linecamera.android.resource.bo;

public interface MarketInfoLoadedAware {
	/** True once the overview and the store's prices of its paid items are loaded. */
	boolean isMarketInfoLoaded();
}

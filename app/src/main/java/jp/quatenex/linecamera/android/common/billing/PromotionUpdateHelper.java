package jp.quatenex.linecamera.android.common.billing;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.activity.param.StampShopListParam;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;

/**
 * Brings a store list's promotion (store) info up to date.
 */
public class PromotionUpdateHelper {

	/**
	 * Reloads the store's info and reports to the listener on the main thread (the list builds its
	 * adapter and views there); a list that is no store has nothing to load.
	 */
	public static void update(StampShopListParam param, final OnLoadListener listener) {
		if (!param.isStore()) {
			listener.onDataLoaded();
			return;
		}
		param.loadStoreInfo(new OnLoadListener() {
			@Override
			public void onException(final Exception e) {
				MainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onException(e);
					}
				});
			}

			@Override
			public void onDataLoaded() {
				MainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDataLoaded();
					}
				});
			}
		});
	}

	/** Fills in the store's info from the overview already loaded, if any. */
	public static void updateStoreInfo(StampShopListParam param) {
		StampOverviewBo bo = BeanContainerImpl.instance().getNullableBean(StampOverviewBo.class);
		if (bo != null) {
			param.setStoreInfo(bo.getContainer());
		}
	}
}

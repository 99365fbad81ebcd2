/*
 * Coordinates refreshing of the stamp and frame shop overview data and sends the results to
 * registered listeners. refreshWithOrder cancels any earlier refresh task and first tells
 * listeners about data already held. It then runs a background task on the shop executor that
 * takes resource types off a queue in the given order and starts each one's overview refresh. Load
 * callbacks post success and error notifications through the shared handler, and a successful load
 * can also pull the next queued type once its market info is loaded.
 */
package jp.quatenex.linecamera.android.common.controller;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadHelper;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.MarketInfoLoadedAware;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;

public class ShopLoadCtrl {

	static final BeanContainer container = BeanContainerImpl.instance();
	/**
	 * Resolved once from the bean container when the class loads; used only by isContainerEmpty.
	 */
	static final StampOverviewBo statmpOverViewBo = container.getBean(StampOverviewBo.class);
	static final FrameOverviewBo frameOverViewBo = container.getBean(FrameOverviewBo.class);

	public static interface OnShopLoadCompletedListener {
		void onShopLoadCompleted(boolean notifiedOnUI, ResourceType resourceType);
		void onShopLoadError(ResourceType resourceType, Exception ex);
	}

	static ShopLoadCtrl shopLoadCtrl = new ShopLoadCtrl();

	public static ShopLoadCtrl instance() {
		return shopLoadCtrl;
	}

	private ShopLoadCtrl() {
		handler = MainHandler.handler;
	}

	static final LogObject LOG = new LogObject("ShopLoadCtrl"); 
	HandyAsyncTaskEx refreshTask;
	Handler handler; 
	/**
	 * Plain list: registering the same listener twice makes it notified twice, and unregister
	 * removes only one occurrence.
	 */
	private ArrayList<OnShopLoadCompletedListener> observerList = new ArrayList<OnShopLoadCompletedListener>();

	public void register(OnShopLoadCompletedListener observer) {
		observerList.add(observer);
	}

	public void unregister(OnShopLoadCompletedListener observer) {
		observerList.remove(observer);
	}

	public void refresh() {
		refreshWithOrder(ResourceType.STAMP, ResourceType.FRAME);
	}

	public void refreshWithOrder(final ResourceType... types) {
		LOG.debug("refreshWithOrder " + Arrays.toString(types));
		
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}

		// This first notification runs on the caller's thread with notifiedOnUI false and a null
		// type, and is skipped only when both overview bos report empty containers.
		if (!isContainerEmpty()) {
			notifyUpdated(false, null);
		}

		final Queue<ResourceType> resourceTypeQueue = new LinkedList<ResourceType>(Arrays.asList(types));
		refreshTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {			
			@Override
			public boolean executeExceptionSafely() {
				while (checkQueueAndLoad(resourceTypeQueue));
				return true;
			}

			@Override
			public void onResult(boolean success, Exception ex) {
			}
		});
		refreshTask.executeOnExecutor(ThreadingPolicy.SHOP_MAIN_EXECUTOR, new Void[0]);
	}

	@SuppressWarnings("unchecked")
	private boolean checkQueueAndLoad(final Queue<ResourceType> resourceTypeQueue) {
		ResourceType type = resourceTypeQueue.poll();
		
		ThreadHelper.raiseCancelledIfInterrupted(ShopLoadCtrl.this);
		if (type == null) {
			return false;
		}
		
		// The queue travels with the listener so onDataLoaded can continue from it. A type is
		// refreshed by whichever caller polls it first, so each queued type is started once.
		type.clazz.getOverviewBo().refresh(new ShopOnLoadListener(type, resourceTypeQueue));

		return true;
	}

	private boolean isContainerEmpty() {
		return statmpOverViewBo.isContainerEmpty() && frameOverViewBo.isContainerEmpty();
	}

	private void notifyUpdated(final boolean notifyOnUI, final  ResourceType resourceType) {
		if (notifyOnUI) LOG.debug("notifyUpdated " + resourceType);

		for (OnShopLoadCompletedListener listener : observerList) {
			listener.onShopLoadCompleted(notifyOnUI, resourceType);
		}
	}


	private void notifyError(ResourceType resourceType, Exception ex) {

		for (OnShopLoadCompletedListener listener : observerList) {
			listener.onShopLoadError(resourceType, ex);
		}
	}


	/**
	 * Binds one load callback to its resource type and to the queue of the refresh that created
	 * it.
	 */
	final class ShopOnLoadListener implements OnLoadListener {

		private ResourceType type;
		private Queue<ResourceType> resourceTypeQueue;
		public ShopOnLoadListener(ResourceType type, Queue<ResourceType> resourceTypeQueue) {
			this.type = type;
			this.resourceTypeQueue = resourceTypeQueue;
		}
		
		@Override
		public void onException(final Exception e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					ShopLoadCtrl.this.notifyError(type, e);
				}
			});
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onDataLoaded() {
			// Posted through the handler, so listeners get notifiedOnUI true and the type that
			// finished, e.g. STAMP after the stamp refresh.
			handler.post(new Runnable() {
				@Override
				public void run() {
					ShopLoadCtrl.this.notifyUpdated(true, type);
				}
			});

			// check marketinfo loaded.
			if (!resourceTypeQueue.isEmpty()) {
				// The cast requires every overview bo reached through clazz to also implement
				// MarketInfoLoadedAware. If market info is not loaded yet, this callback polls
				// nothing more.
				MarketInfoLoadedAware marketInfoLoaded = (MarketInfoLoadedAware) type.clazz.getOverviewBo();
				if (marketInfoLoaded.isMarketInfoLoaded()) {
					checkQueueAndLoad(resourceTypeQueue);
				}
			}
		}
	};
}

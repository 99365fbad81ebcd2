/*
 * Drives a pager with one detail page for each section id in the SectionDetailParam.
 * instantiateItem builds each page, shows a loading view and loads the section detail on a
 * background executor. The loader callbacks post back through the handler, and onSectionLoaded
 * then builds the list adapter and sets the page's download button. The pages share keyMap, which
 * maps a section id to its live page view, and every view's tag holds the page's ListItemInfo.
 * Download-state messages, billing and promotion results, app-install broadcasts and activity
 * results all look pages up through that map, so pages that are not instantiated ignore them,
 * except for must-buy activity results, which are queued until that page's data loads.
 */
package jp.quatenex.linecamera.android.common.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.google.BillingManagerGooglePlugin;
import jp.quatenex.common.android.billing.google.GoogleConfig;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.helper.WebBrowserHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.NetworkUtils;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.AbstractShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.SectionDownloadActivity;
import jp.quatenex.linecamera.android.activity.param.SectionDetailParam;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.billing.BillingFacade;
import jp.quatenex.linecamera.android.common.billing.PurchaseBo;
import jp.quatenex.linecamera.android.common.controller.MustItemController;
import jp.quatenex.linecamera.android.common.controller.ShopDetailControllable;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.SectionInfoHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.model.DownloadButtonType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.ClassUtil;
import jp.quatenex.linecamera.android.edit.adapter.SectionDetailAdapter;
import jp.quatenex.linecamera.android.edit.helper.SectionDateHelper;
import jp.quatenex.linecamera.android.resource.api.PromotionRemainApi;
import jp.quatenex.linecamera.android.resource.api.StampPromotionPurchaseApi;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.SectionDetailBo;
import jp.quatenex.linecamera.android.resource.bo.SectionSeriesBo;
import jp.quatenex.linecamera.android.resource.bo.StampSectionSeriesBoImpl;
import jp.quatenex.linecamera.android.resource.dao.PromotionDao;
import jp.quatenex.linecamera.android.resource.exception.AbleToGetErrorResId;
import jp.quatenex.linecamera.android.resource.exception.SectionExpiredException;
import jp.quatenex.linecamera.android.resource.exception.ServerErrorException;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary;
import jp.quatenex.linecamera.android.resource.model.AppAdvertiseMeta;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.MissionType;
import jp.quatenex.linecamera.android.resource.model.PromotionModel;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCombinedType;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionDetail;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionDetail;
import jp.quatenex.linecamera.android.resource.service.DownloadService;

public class ShopSectionDetailPagerAdapter extends PagerAdapter {
	/**
	 * Bundle key under which addMessageToHandler stores the section id; handleMessage reads it
	 * back with a default of -1.
	 */
	private static final String KEY_SECTION_ID = "key_section_id";
	private static final LogObject LOG = new LogObject("SectionDetailAdapter");
	private Activity activity;
	private SectionDetailParam sectionDetailParam;
	private PromotionModel promotionModel;
	private LayoutInflater layoutInflater;
	/**
	 * Position of the page the host marks as selected; only that page's must-buy controller is
	 * updated in showListView and refreshMustBuyController. It stays 0 until setSelectedPosition
	 * is called.
	 */
	private int selectedPosition;
	/**
	 * Section id to live page view. Entries are added in instantiateItem and removed in
	 * destroyItem, so every per-section update (download button, billing result, app install,
	 * resume) reaches only pages that currently exist.
	 */
	private HashMap<Long, View> keyMap = new HashMap<Long, View>();
	/**
	 * Created on the first showPurchaseProgressDialog call and reused afterwards;
	 * onBillingListener dismisses it in its finally block.
	 */
	private Dialog purchaseProgressDialog;

	/**
	 * Per-page state stored as the tag of the page root view. sectionDetail stays null until the
	 * detail load succeeds, and adapter stays null until onSectionLoaded runs, so callers check
	 * both before use.
	 */
	public static class ListItemInfo {
		private int index;
		private SectionDetailAdapter adapter;
		private SectionDetailBo<? extends AbstractSectionDetail> detailBo;
		private SectionSeriesBo detailBoSeries;
		private AbstractSectionDetail sectionDetail;
		private ListView listView;
		private long sectionId;
		private MustItemController mustbuyController;
		public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

		/**
		 * Called from onSectionLoaded; until then updateDownloadButton and restoreBitmap do
		 * nothing for this page.
		 */
		public void setAdapter(SectionDetailAdapter adapter) {
			this.adapter = adapter;
		}
	}
	/**
	 * Asked whether a section is downloading, so that a page shown or resumed during a download
	 * shows DOWNLOADING instead of going through the app-install check.
	 */
	private DownloadService<?> downloadService;

	public ShopSectionDetailPagerAdapter(Activity activity, SectionDetailParam param,
			DownloadService<?> downloadService) {
		this.activity = activity;
		this.sectionDetailParam = param;
		this.downloadService = downloadService;
		this.layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Linear search that returns the first position holding the id, or -1 when it is absent; with
	 * ids {10, 20, 30}, findItemIndex(30) returns 2.
	 */
	public int findItemIndex(long sectionId) {
		long[] sectionIdList = sectionDetailParam.getSectionIdList();
		int sectionListSize = sectionIdList.length;
		for (int i = 0; i < sectionListSize; i++) {
			if (sectionIdList[i] == sectionId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Read only when a page's detail arrives in loadSection, so it affects pages loaded after this
	 * call and leaves already loaded pages unchanged.
	 */
	public void setPromotionModel(PromotionModel promotionModel) {
		this.promotionModel = promotionModel;
	}

	/**
	 * The key object returned by instantiateItem is the page root view itself.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		// One page per section id in the parameter's list.
		return sectionDetailParam.getSectionIdList().length;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// The View overload forwards to the ViewGroup version, so both pager entry points share
		// one code path.
		return instantiateItem((ViewGroup) container, position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		final ListItemInfo listItemInfo = new ListItemInfo();
		listItemInfo.index = position;
		// The loader class comes from the resource type's mapping, so each resource type gets its
		// own detail loader; the series loader is always the stamp implementation.
		listItemInfo.detailBo = ClassUtil.newInstance(sectionDetailParam.getResourceType().clazz.sectionDetailBo);
		listItemInfo.detailBoSeries = new StampSectionSeriesBoImpl();
		listItemInfo.sectionId = sectionDetailParam.getSectionIdList()[position];

		View v = layoutInflater.inflate(R.layout.camera_section_detail_item_layout, container, false);
		v.setTag(listItemInfo);
		// The page is registered before the async load starts, so that handler messages and button
		// updates for this section find it. If two positions hold the same section id, the later
		// page replaces the earlier one in the map.
		keyMap.put(Long.valueOf(listItemInfo.sectionId), v);
		container.addView(v);

		// The controller changes this page's download button through the section-id lookup in
		// updateDownloadButton. It reads the edit mode when asked, and the virtual-purchase flag
		// is read once here.
		listItemInfo.mustbuyController = new MustItemController(activity, v, new ShopDetailControllable() {
			@Override
			public ResourceType getResourceType() {
				return sectionDetailParam.getResourceType();
			}

			@Override
			public void updateDownloadButton(DownloadButtonType buttonType) {
				ShopSectionDetailPagerAdapter.this.updateDownloadButton(listItemInfo.sectionId, buttonType);
			}
		}, new EditModeAware() {
			@Override
			public EditMode getEditMode() {
				return sectionDetailParam.editMode;
			}
		}, BillingFacade.instance().isVirtualPurchase());

		final ListView listView = (ListView) v.findViewById(R.id.section_detail_list);
		listItemInfo.listView = listView;
		// The loading view comes first; the load then replaces it with either the list or the
		// error view.
		showLoadingView(listItemInfo, v, listView);
		loadSection(listItemInfo, v, listView);
		return v;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		destroyItem((ViewGroup) container, position, object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing the map entry makes later updates for this section no-ops until the page is
		// instantiated again.
		View v = (View) object;
		container.removeView(v);
		ListItemInfo listItemInfo = (ListItemInfo) v.getTag();
		// The tag check skips views that carry no ListItemInfo.
		if (listItemInfo != null)
			keyMap.remove(Long.valueOf(listItemInfo.sectionId));
	}

	public void onPause() {
		// Pause and destroy both save the must-buy controllers of all live pages.
		release();
	}

	public void onDestroy() {
		release();

	}

	/**
	 * Saves each live page's must-buy controller; pages already destroyed are no longer in keyMap
	 * and are not saved here.
	 */
	public void release() {
		Collection<View> vs = keyMap.values();
		for (View v : vs) {
			ListItemInfo listItemInfo = (ListItemInfo) v.getTag();
			listItemInfo.mustbuyController.save();
		}
	}

	/**
	 * Re-syncs every live page on return to the foreground: the download state from the database,
	 * a list rebind, then either DOWNLOADING or the app-install check, because a download may have
	 * started or an app may have been installed while paused.
	 */
	public void onResume() {
		Collection<View> vs = keyMap.values();
		for (View v : vs) {
			ListItemInfo listItemInfo = (ListItemInfo) v.getTag();
			// Only loaded pages are checked here; a page still loading runs the same database
			// check at the end of loadSection.
			if (listItemInfo.sectionDetail != null) {
				updateDownloadButtonFromDB(listItemInfo);
			}
			restoreBitmap(listItemInfo.adapter);
			// An active download takes priority. Otherwise updateAppInstallView returns at once
			// unless the section requires an app download.
			if (downloadService.isDownloading(listItemInfo.sectionId)) {
				updateDownloadButton(listItemInfo.sectionId, DownloadButtonType.DOWNLOADING);
			} else {
				updateAppInstallView(listItemInfo, v, listItemInfo.listView);
			}
		}
	}

	/**
	 * Reads the section meta on the DB executor and closes the container in finally, even when the
	 * lookup throws. onResult only upgrades the button to DOWNLOADED when a meta row exists and is
	 * downloaded; a missing row leaves the button as it is.
	 */
	private void updateDownloadButtonFromDB(final ListItemInfo listItemInfo) {
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			SectionMeta sectionMeta = null;
			@Override
			public boolean executeExceptionSafely() throws Exception {
				DBContainer db = new DBContainer();
				try {
					sectionMeta = sectionDetailParam.getResourceType().getSectionMetaDao(db).get(listItemInfo.sectionId);
				} finally {
					db.close();
				}
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				if(sectionMeta != null && sectionMeta.isDownloaded() ) {
					updateDownloadButton(listItemInfo.sectionId, DownloadButtonType.DOWNLOADED);
				}

			}
		});

		task.executeOnExecutor(ThreadingPolicy.DB_IO_EXECUTOR);
	}

	/**
	 * Runs at most once: the task queued by onActivityResult for this page's position is run and
	 * then removed.
	 */
	private void doReservedTask(final ListItemInfo listItemInfo) {
		int index = listItemInfo.index;
		if (reserveTaskWithIndex.containsKey(index)) {
			reserveTaskWithIndex.get(index).run();
			reserveTaskWithIndex.remove(index);
		}
	}

	/**
	 * Looks up the summary and starts the detail load on the network executor. Both OnLoadListener
	 * callbacks post to the handler, so views change on its thread. On success it copies in the
	 * promotion data, builds the list, syncs the button with the database and runs any reserved
	 * task last, because the reserved task updates the download button and that only works once
	 * the adapter exists.
	 */
	private void loadSection(final ListItemInfo listItemInfo, final View viewRoot, final ListView listView) {
		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				// The summary's purchase state tells the detail loader whether the section is
				// bought and still valid.
				AbstractSectionSummary summary = SectionInfoHelper.findNonNullSectionSummaryById(sectionDetailParam.getResourceType(), listItemInfo.sectionId,sectionDetailParam.getStampCategoryModel());

				listItemInfo.detailBo.load(listItemInfo.sectionId, summary.isPurchasedAndValid(),
						new OnLoadListener() {
							@Override
							public void onException(final Exception e) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showErrorView(listItemInfo, viewRoot, listView, e);
									}
								});
							}

							@Override
							public void onDataLoaded() {
								handler.post(new Runnable() {
									@Override
									public void run() {
										listItemInfo.sectionDetail = listItemInfo.detailBo.getSectionDetail();
										// Promotion fields are overwritten only when a model was
										// set. APP_ADVERTISEMENT missions also get an
										// AppAdvertiseMeta, which the install overlay, the install
										// button and onReceiveAppInstall read.
										if (promotionModel != null) {
											listItemInfo.sectionDetail.promotionModel = promotionModel;
											listItemInfo.sectionDetail.missionType = promotionModel.missionType;

											if (promotionModel.missionType == MissionType.APP_ADVERTISEMENT) {
												listItemInfo.sectionDetail.advertisedApp = new AppAdvertiseMeta(
														promotionModel);
											}
										}

										onSectionLoaded(listItemInfo, viewRoot, listView);
										updateDownloadButtonFromDB(listItemInfo);
										doReservedTask(listItemInfo);
									}
								});

							}

						});
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				// load results are handled by the OnLoadListener above; a failure before that shows the error view
				if (!result) {
					showErrorView(listItemInfo, viewRoot, listView, exception);
				}
			}
		});

		task.executeOnExecutor(ThreadingPolicy.SIMPLE_NETWORK_IO_EXECUTOR);
	}

	/**
	 * Loading state: spinner visible, error layout and list hidden, install overlay hidden.
	 */
	private void showLoadingView(ListItemInfo listItemInfo, View viewRoot, ListView listView) {
		viewRoot.findViewById(R.id.section_detail_loading_view).setVisibility(View.VISIBLE);
		viewRoot.findViewById(R.id.section_detail_error_layout).setVisibility(View.GONE);
		listView.setVisibility(View.GONE);

		setAppInstallViewVisibility(listItemInfo, viewRoot, listView, false);
	}

	/**
	 * Recolors the overlay on every call. When showing, it brings the overlay in front of its
	 * siblings and sets the description only for a non-blank advertised description; otherwise the
	 * layout's text stays. The showing branch reads sectionDetail directly, so it needs a loaded
	 * page.
	 */
	private void setAppInstallViewVisibility(ListItemInfo listItemInfo, View viewRoot, ListView listView,
			final boolean isShowing) {
		final View appInstallView = viewRoot.findViewById(R.id.section_detail_app_install_layout);
		appInstallView.setBackgroundColor(SkinHelper.getColorFromAttrWithAlpha100(R.attr.color_fg02_10, 25));
		if (isShowing) {
			appInstallView.setVisibility(View.VISIBLE);
			appInstallView.bringToFront();
			TextView appInstallDesc = (TextView) viewRoot.findViewById(R.id.app_install_description);

			AppAdvertiseMeta meta = listItemInfo.sectionDetail.advertisedApp;
			if (meta != null && !StringUtils.isBlank(meta.appDescription)) {
				appInstallDesc.setText(meta.appDescription);
			}
		} else {
			appInstallView.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the message by exception type. Expired or AbleToGetErrorResId errors get text with no
	 * refresh button. Every other exception, null included since instanceof is false for null,
	 * gets the server or network message and a refresh button that retries the load.
	 */
	private void showErrorView(final ListItemInfo listItemInfo, final View viewRoot, final ListView listView,
			Exception exception) {
		viewRoot.findViewById(R.id.section_detail_loading_view).setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		setAppInstallViewVisibility(listItemInfo, viewRoot, listView, false);

		final View errorView = viewRoot.findViewById(R.id.section_detail_error_layout);
		errorView.setVisibility(View.VISIBLE);

		ImageView errorImage = (ImageView) errorView.findViewById(R.id.download_error_image);
		TextView textView = (TextView) errorView.findViewById(R.id.download_error_text);
		View refreshBtn = errorView.findViewById(R.id.download_refresh_btn);

		errorImage.setImageResource(R.drawable.zero_image2_skin_flat);
		ResType.IMAGE.apply(StyleGuide.FG05_01_40, errorImage);
		ResType.BG.apply(StyleGuide.FG02_10, Option.DEFAULT, refreshBtn);

		// An AbleToGetErrorResId supplies its own message, which replaces the resource type's
		// expired text; a plain SectionExpiredException keeps that text.
		if (exception instanceof SectionExpiredException || exception instanceof AbleToGetErrorResId) {
			int resId = sectionDetailParam.getResourceType().string.expiredError;
			if (exception instanceof AbleToGetErrorResId)
				resId = ((AbleToGetErrorResId) exception).getErrorResId();
			textView.setText(resId);
			refreshBtn.setVisibility(View.GONE);
		} else {
			ResType.IMAGE.apply(StyleGuide.FG05_01_40, errorImage);
			if (exception instanceof ServerErrorException) {
				textView.setText(R.string.alert_error_server_default);
			} else {
				textView.setText(R.string.exception_network);
			}
			refreshBtn.setVisibility(View.VISIBLE);
			refreshBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					refresh(listItemInfo, viewRoot, listView);
				}
			});
		}

	}

	/**
	 * Retry puts the page back into the loading state and repeats the whole load with the same
	 * loader objects.
	 */
	private void refresh(ListItemInfo listItemInfo, View viewRoot, ListView listView) {
		showLoadingView(listItemInfo, viewRoot, listView);
		loadSection(listItemInfo, viewRoot, listView);
	}

	/**
	 * Used only for sections whose detail has existSeries set, after the adapter is attached.
	 * Success hands the series to that adapter. Failure replaces the whole page with the error
	 * view, even though the detail itself loaded.
	 */
	private void loadSectionSeries(final ListItemInfo listItemInfo, final View viewRoot, final ListView listView,
			final SectionDetailAdapter adapter) {

		HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {

				listItemInfo.detailBoSeries.load(listItemInfo.sectionId, new OnLoadListener() {
					@Override
					public void onException(final Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showErrorView(listItemInfo, viewRoot, listView, e);
							}
						});
					}

					@Override
					public void onDataLoaded() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								adapter.setSectionSeriesContainer(listItemInfo.detailBoSeries.getSectionSeries().series);
							}
						});

					}

				});
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				// results are handled by the OnLoadListener above
			}
		});

		task.executeOnExecutor(ThreadingPolicy.SIMPLE_NETWORK_IO_EXECUTOR);

	}

	/**
	 * Runs on the handler thread once sectionDetail is set. It builds the click listeners and the
	 * adapter, starts the series load when needed, shows the list and then decides the initial
	 * download button.
	 */
	protected void onSectionLoaded(final ListItemInfo listItemInfo, View viewRoot, ListView listView) {
		if (AppConfig.isDebug()) {
			LOG.info("onStampSectionLoaded");
		}

		View.OnClickListener downloadBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns at once when no network is available; the helper shows the toast.
				if (!NetworkUtils.showErrorToastIfNetworkNotAvailable()) {
					return;
				}

				// Unpurchased sections past their downloadable date get the expired dialog, and
				// purchased ones skip the date check. Otherwise checkPaidTypeDownloadableStatus
				// decides, possibly starting a purchase or showing a dialog itself, and the
				// download screen opens only when it returns true.
				boolean isPurchased = listItemInfo.sectionDetail.isPurchasedAndValid();
				if (!isPurchased && SectionDateHelper.isDownloadableExpired(listItemInfo.sectionDetail.getDownloadableDate())) {
					showNotAccessibleErrorDialog(listItemInfo);
				} else if (checkPaidTypeDownloadableStatus(listItemInfo, isPurchased)) {
					String sectionIdStr = String.valueOf(listItemInfo.sectionId);
					NStatHelper.sendEvent(sectionDetailParam.editMode, sectionDetailParam.getResourceType().nstat.sectionDetail,
							"select", sectionIdStr);
					SectionDownloadActivity.startActivityForResult(activity, AbstractShopSectionDetailActivity.REQ_CODE_SECTION_DOWNLOAD,
							listItemInfo.sectionDetail, sectionDetailParam, sectionDetailParam.getResourceType());
				}
			}
		};

		View.OnClickListener homepageBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the section's link in a browser.
				WebBrowserHelper.startWebBrowser(activity, listItemInfo.sectionDetail.link);
			}
		};

		// One image URL per stamp or frame, in the detail's order.
		ArrayList<String> list = buildUrlList(listItemInfo);
		SectionDetailAdapter adapter = new SectionDetailAdapter(activity, listItemInfo.sectionDetail, list,
				downloadBtnClickListener, homepageBtnClickListener, sectionDetailParam, sectionDetailParam.getResourceType());

		listView.setAdapter(adapter);
		listItemInfo.setAdapter(adapter);
		if(listItemInfo.sectionDetail.existSeries)
		{
			loadSectionSeries(listItemInfo, viewRoot, listView, adapter);
		}

		showListView(listItemInfo, viewRoot, listView);

		// Expired and auto-download sections hide the button. The type is set on the adapter
		// directly, before the download check below.
		if ((listItemInfo.sectionDetail.isDownloadableExpired())
				|| (DownloadType.AUTO == listItemInfo.sectionDetail.downloadType)) {
			adapter.setDownloadBtnType(DownloadButtonType.GONE);
		}
		// This check runs after the GONE setting, so an active download still shows DOWNLOADING
		// for those sections.
		if (downloadService.isDownloading(listItemInfo.sectionId)) {
			updateDownloadButton(listItemInfo.sectionId, DownloadButtonType.DOWNLOADING);
		} else {
			updateAppInstallView(listItemInfo, viewRoot, listView);
		}
	}

	/**
	 * Gates the download on the advertised app being installed. It returns early for pages that
	 * are not loaded or need no app download, and records the result on the promotion model for
	 * promotions. Installed: overlay hidden, FREE_DOWNLOAD. Not installed: overlay and install
	 * button shown, DISABLE_DOWNLOAD.
	 */
	private void updateAppInstallView(final ListItemInfo listItemInfo, final View viewRoot, final ListView listView) {

		if (listItemInfo.sectionDetail == null || !listItemInfo.sectionDetail.isAppDownload()) {
			return;
		}
		boolean isAppInstalled = isInstalledApp(listItemInfo);

		if (listItemInfo.sectionDetail.isPromotion())
			listItemInfo.sectionDetail.promotionModel.appDownloaded = isAppInstalled;

		if (isAppInstalled) {
			setAppInstallViewVisibility(listItemInfo, viewRoot, listView, false);
			updateDownloadButton(listItemInfo.sectionId, DownloadButtonType.FREE_DOWNLOAD);
		} else {
			setAppInstallViewVisibility(listItemInfo, viewRoot, listView, true);
			initAppInstallButton(listItemInfo, viewRoot);
			updateDownloadButton(listItemInfo.sectionId, DownloadButtonType.DISABLE_DOWNLOAD);
		}
	}

	/**
	 * The click sends a stats event and opens the store, but only when the meta and a non-blank
	 * appId exist. appDownloadId is used as the URI when it has a scheme; otherwise a market URI
	 * is built from appId. If no activity handles it, the store's web page is tried, and if that
	 * fails too a warning toast is shown.
	 */
	private void initAppInstallButton(final ListItemInfo listItemInfo, final View viewRoot) {

		Button appInstallBtn = (Button) viewRoot.findViewById(R.id.app_install_btn);
		ResType.BG.apply(StyleGuide.P1_01, Option.DEEPCOPY, appInstallBtn);
		appInstallBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppAdvertiseMeta meta = listItemInfo.sectionDetail.advertisedApp;
				if (meta != null) {
					String appId = meta.appId;
					if (!StringUtils.isBlank(appId)) {
						NStatHelper.sendEvent(sectionDetailParam.editMode, getAreaCode(), "installbutton",
								appId);
						Uri appDownloadUri = Uri.parse(meta.appDownloadId);

						// A value without a scheme (for example a bare package name) gives a null
						// scheme, so the market URI built from appId is used instead.
						if (appDownloadUri.getScheme() == null) {
							appDownloadUri = Uri.parse("market://details?id=" + appId);
						}

						Intent marketIntent = new Intent(Intent.ACTION_VIEW, appDownloadUri);
						marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							activity.startActivity(marketIntent);
						} catch (ActivityNotFoundException e) {
							Intent webIntent = new Intent(Intent.ACTION_VIEW);
							webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
							try {
								activity.startActivity(webIntent);
							} catch (Exception ex) {
								CustomToastHelper.showWarn(activity, R.string.failed_to_open_browser);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Reports installed only when the package manager returns the package and its name equals
	 * appId. Any exception, such as a package that is not found or missing meta, is logged and
	 * treated as not installed.
	 */
	private boolean isInstalledApp(final ListItemInfo listItemInfo) {
		boolean installed = false;
		try {
			AppAdvertiseMeta appMeta = listItemInfo.sectionDetail.advertisedApp;
			PackageInfo pi = activity.getPackageManager().getPackageInfo(appMeta.appId, 0);
			installed = pi.packageName.equals(appMeta.appId);
		} catch (Exception e) {
			LOG.warn(e);
		}
		return installed;
	}

	/**
	 * Stamp details give thumbnail URLs; any other detail is cast to FrameSectionDetail, so only
	 * these two detail types are handled here.
	 */
	protected ArrayList<String> buildUrlList(ListItemInfo listItemInfo) {
		ArrayList<String> list = new ArrayList<String>();
		if (listItemInfo.sectionDetail instanceof StampSectionDetail) {
			StampSectionDetail detail = (StampSectionDetail) listItemInfo.sectionDetail;
			for (Stamp stamp : detail.stamps) {
				list.add(stamp.getServerThumbImageUrl());
			}
		} else {
			FrameSectionDetail detail = (FrameSectionDetail) listItemInfo.sectionDetail;
			for (Frame frame : detail.frames) {
				list.add(frame.getCombinedUrl(FrameCombinedType.HORIZONTAL_BIG));
			}
		}

		return list;
	}

	/**
	 * Loaded state. Only the selected page updates its must-buy controller here; another page is
	 * updated later through refreshMustBuyController once it is selected.
	 */
	private void showListView(ListItemInfo listItemInfo, View viewRoot, ListView listView) {
		viewRoot.findViewById(R.id.section_detail_loading_view).setVisibility(View.GONE);
		viewRoot.findViewById(R.id.section_detail_error_layout).setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		setAppInstallViewVisibility(listItemInfo, viewRoot, listView, false);

		if (listItemInfo.index == selectedPosition) {
			listItemInfo.mustbuyController.update(listView, listItemInfo.sectionDetail);
		}
	}

	/**
	 * Stats area code taken from the resource type.
	 */
	private String getAreaCode() {
		return sectionDetailParam.getResourceType().nstat.sectionDetail;
	}

	/**
	 * Non-cancelable dialog with the resource type's expired text; confirming sends an "okselect"
	 * event with the section id.
	 */
	private void showNotAccessibleErrorDialog(final ListItemInfo listItemInfo) {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.contentText(sectionDetailParam.getResourceType().string.expiredError).positiveText(R.string.button_confirm)
				.positiveListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NStatHelper.sendEvent(sectionDetailParam.editMode, getAreaCode(), "okselect",
								String.valueOf(listItemInfo.sectionDetail.getSectionId()));
					}
				}).cancelable(false).show();

	}

	/**
	 * Compares the scheme-specific part of the intent's data URI with each loaded page's
	 * advertised app id; for example, data package:com.example.app yields com.example.app.
	 */
	public void onReceiveAppInstall(Intent intent) {
		Collection<View> vs = keyMap.values();
		for (View v : vs) {
			ListItemInfo listItemInfo = (ListItemInfo) v.getTag();
			if (listItemInfo.sectionDetail != null) {
				AppAdvertiseMeta meta = listItemInfo.sectionDetail.advertisedApp;
				if (meta != null) {
					String appId = meta.appId;
					String packageName = intent.getData().getSchemeSpecificPart();
					if (!StringUtils.isBlank(appId) && appId.equals(packageName)) {
						// updateAppInstallView re-checks through the package manager. If the
						// button is still DISABLE_DOWNLOAD afterwards, it is forced to
						// FREE_DOWNLOAD because the intent already named the app.
						updateAppInstallView(listItemInfo, v, listItemInfo.listView);
						if (listItemInfo.adapter != null
								&& listItemInfo.adapter.getDownloadButtonType() == DownloadButtonType.DISABLE_DOWNLOAD) {
							updateDownloadButton(listItemInfo.sectionId, DownloadButtonType.FREE_DOWNLOAD);
						}
					}
				}
			}
		}
	}

	/**
	 * Lets code on any thread change a page's button. The message carries the type and the section
	 * id, and handleMessage applies it on the handler's looper; types without a case do nothing.
	 */
	public void addMessageToHandler(int msgType, long sectionId) {
		Message msg = handler.obtainMessage();
		msg.what = msgType;
		Bundle bundle = new Bundle();
		bundle.putLong(KEY_SECTION_ID, sectionId);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * The no-argument constructor binds the handler to the looper of the thread that constructs
	 * the adapter. Posted loader callbacks and addMessageToHandler messages run there.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Becomes -1 when the bundle has no id, which then matches no page unless a section id
			// is -1.
			long sectionId = msg.getData().getLong(KEY_SECTION_ID, -1);
			switch (msg.what) {
			case 0:
				updateDownloadButton(sectionId, DownloadButtonType.DOWNLOADED);
				break;
			// Types 1 and 2 both set FREE_DOWNLOAD.
			case 1:
				updateDownloadButton(sectionId, DownloadButtonType.FREE_DOWNLOAD);
				break;
			case 2:
				updateDownloadButton(sectionId, DownloadButtonType.FREE_DOWNLOAD);
				break;
			case 3:
				updateDownloadButton(sectionId, DownloadButtonType.DOWNLOADING);
				break;
			}
		}
	};

	/**
	 * Looks the page up by section id and does nothing while the page is not instantiated or its
	 * adapter is not built. The list is redrawn only when the type actually changes, so repeated
	 * calls with the same type are no-ops.
	 */
	public void updateDownloadButton(long sectionId, DownloadButtonType type) {
		// The long is boxed to Long for the lookup, which matches how the keys are stored.
		if (keyMap.containsKey(sectionId)) {
			ListItemInfo listItemInfo = (ListItemInfo) keyMap.get(Long.valueOf(sectionId)).getTag();
			SectionDetailAdapter adapter = listItemInfo.adapter;
			if (adapter != null) {
				if (adapter.getDownloadButtonType() != type) {
					adapter.setDownloadBtnType(type);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Forces the list to rebind its rows; pages still loading have a null adapter and are skipped.
	 */
	public void restoreBitmap(SectionDetailAdapter adapter) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fetches the promotion's remaining count on the network executor with a progress dialog.
	 * Success shows a confirm dialog with the count, and OK starts purchasePromotion; failure
	 * shows an error toast.
	 */
	private void checkPromotion(final ListItemInfo info) {

		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(activity, new HandyAsyncCommandEx() {
			long remainCount;

			@Override
			public boolean executeExceptionSafely() throws Exception {
				PromotionRemainApi api = new PromotionRemainApi();
				remainCount = api.getRemainCount(info.sectionDetail.promotionModel.eventId);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				if (result) {
					// The count fills the format string, so a remainCount of 5 puts 5 into the
					// event_store_check_remains text.
					new CustomAlertDialog.Builder(activity).contentText(
							String.format(activity.getString(R.string.event_store_check_remains), remainCount))
							.positiveText(R.string.event_ok_btn).positiveStyle(StyleGuide.RED)
							.positiveListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									purchasePromotion(info);
								}
							}).negativeText(R.string.button_cancel).show();
				} else {
					CustomToastHelper.showExceptionError(activity, exception);
				}
			}
		});

		task.executeOnExecutor(ThreadingPolicy.SIMPLE_NETWORK_IO_EXECUTOR);
	}

	/**
	 * Claims a promotion item and records the outcome locally. The switch falls through: CLOSED
	 * only records completion and returns false; COMPLETED records completion, the free product
	 * and the purchase; OPENED records the free product and the purchase; any other result records
	 * only the purchase. Every result but CLOSED returns true and opens the download screen.
	 */
	private void purchasePromotion(final ListItemInfo info) {
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(activity, new HandyAsyncCommandEx() {

			StampPromotionPurchaseApi.ResultType result;

			@Override
			public boolean executeExceptionSafely() throws Exception {

				StampPromotionPurchaseApi stampPromotionPurchaseApi = new StampPromotionPurchaseApi();
				result = stampPromotionPurchaseApi.purchasePromotionStamp(info.sectionDetail);

				PromotionDao dao = DBContainer.instance().promotionDao;
				boolean isDownloadable = false;
				switch (result) {
				case CLOSED:
					dao.insertCompleted(info.sectionDetail.promotionModel.eventId);
					break;
				case COMPLETED:
					dao.insertCompleted(info.sectionDetail.promotionModel.eventId);
				case OPENED:
					dao.insertFreeProduct(info.sectionDetail.getProductId());
				default:
					PurchaseBo.insertPurchasedProduct(info.sectionDetail.productId, info.sectionDetail);
					isDownloadable = true;
					break;
				}

				return isDownloadable;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				if (result) {
					String sectionIdStr = String.valueOf(info.sectionId);
					NStatHelper.sendEvent(sectionDetailParam.editMode, getAreaCode(), "select", sectionIdStr);
					SectionDownloadActivity.startActivityForResult(activity, AbstractShopSectionDetailActivity.REQ_CODE_SECTION_DOWNLOAD,
							info.sectionDetail, sectionDetailParam, sectionDetailParam.getResourceType());
				} else {
					CustomToastHelper.showExceptionError(activity, exception);
				}
			}
		});

		task.executeOnExecutor(ThreadingPolicy.SIMPLE_NETWORK_IO_EXECUTOR);
	}

	/**
	 * Returns true only when the download screen may open now; free sections always qualify. A
	 * paid unpurchased section starts a promotion check or a billing purchase and returns false,
	 * and the download opens later from purchasePromotion or onBillingListener. A paid section
	 * already DOWNLOADED shows a dialog and returns false.
	 */
	private boolean checkPaidTypeDownloadableStatus(final ListItemInfo listItemInfo,
			boolean isPurchased) {
		boolean isPaidDownloadable = true;
		if (listItemInfo.sectionDetail.isPaid()) {
			if (!isPurchased) {
				if (listItemInfo.sectionDetail.isPromotion()) {
					checkPromotion(listItemInfo);
				} else {
					showPurchaseProgressDialog();
					BillingFacade.instance().purchase(activity, listItemInfo.sectionDetail);
				}
				isPaidDownloadable = false;
			} else {
				if (listItemInfo.adapter.getDownloadButtonType() == DownloadButtonType.DOWNLOADED) {
					// Without forwarding to the shop, the user is only told the item is usable in
					// editing. Otherwise the positive button ends this screen with the completion
					// result.
					if (!sectionDetailParam.ableToForwardResultToShop()) {
						CustomAlertDialog.show(activity, sectionDetailParam.getResourceType().string.itemAvailableInEdit,
								R.string.button_confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}, null);
					} else {
						CustomAlertDialog.show(activity, sectionDetailParam.getResourceType().string.moveToPurchased,
								R.string.button_move, R.string.close_section, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											setDownloadCompltionResultAndFinish(listItemInfo);
										}
									}
								}, null);
					}
					isPaidDownloadable = false;
				}
			}
		}
		return isPaidDownloadable;
	}

	/**
	 * Builds the dialog the first time as non-cancelable and shows the same instance again on
	 * later calls.
	 */
	public void showPurchaseProgressDialog() {
		if (purchaseProgressDialog == null) {
			purchaseProgressDialog = SimpleProgressDialog.show(activity);
			purchaseProgressDialog.setCancelable(false);
		} else {
			AlertDialogHelper.showDialogSafely(purchaseProgressDialog, activity);
		}
	}

	/**
	 * Called in onBillingListener's finally block.
	 */
	public void dismissPurchaseProgressDialog() {
		AlertDialogHelper.dismissDialogSafely(purchaseProgressDialog, activity);
	}

	/**
	 * Returns null when the index is outside the section list or that page is not instantiated;
	 * with three sections, index 5 gives null.
	 */
	public ListItemInfo getItemInfoIfViewExist(int index) {
		ListItemInfo info = null;
		long[] sectionIdList = sectionDetailParam.getSectionIdList();
		if (index >= 0 && index < sectionIdList.length) {
			View view = keyMap.get(Long.valueOf(sectionIdList[index]));
			if (view != null) {
				info = (ListItemInfo) view.getTag();
			}
		}
		return info;
	}

	/**
	 * Results for the purchase request code go to the BillingManagerGooglePlugin. Other codes are
	 * checked as must-buy results for the page at index: run now if the page exists, or queued
	 * until doReservedTask runs after that page's data loads.
	 */
	public void onActivityResult(final int index, final int requestCode, final int resultCode, Intent data) {
		if (requestCode == GoogleConfig.requestCodePurchase) {
			LOG.debug("onActivityResult - PURCHASE - resultCode:" + resultCode);
			BillingManagerGooglePlugin plugin = (BillingManagerGooglePlugin) PG.GOOGLE.getPlugin();
			plugin.handleActivityResult(requestCode, resultCode, data);
		} else {
			Runnable mustBuyHandleTask = new Runnable() {
				@Override
				public void run() {
					ListItemInfo listItemInfo = getItemInfoIfViewExist(index);
					// When the controller accepts the result it confirms the action, sets
					// FREE_DOWNLOAD and hides itself. The button change only takes effect once the
					// page's adapter exists.
					if (listItemInfo.mustbuyController.isMustActionValidOnActivityResult(requestCode, resultCode)) {
						LOG.debug("onActivityResult - REQ_CODE_MUST_? - resultCode:" + resultCode);
						listItemInfo.mustbuyController.handleMustActionConfirmed();
						updateDownloadButton(listItemInfo.sectionId, DownloadButtonType.FREE_DOWNLOAD);
						listItemInfo.mustbuyController.hide();
					}
				}
			};
			// The check is made when the result arrives; a queued task finds its page again with
			// getItemInfoIfViewExist when it runs.
			if (getItemInfoIfViewExist(index) == null) {
				reserveTaskWithIndex.put(Integer.valueOf(index), mustBuyHandleTask);
			} else {
				mustBuyHandleTask.run();
			}
		}
	}

	/**
	 * Activity-result tasks keyed by page position. A later result for the same position replaces
	 * a task that is still waiting.
	 */
	private HashMap<Integer, Runnable> reserveTaskWithIndex = new HashMap<Integer, Runnable>();

	/**
	 * Does nothing when the page at index is not live.
	 */
	public void setDownloadCompltionResultAndFinish(int index) {
		ListItemInfo listItemInfo = getItemInfoIfViewExist(index);
		if (listItemInfo != null) {
			setDownloadCompltionResultAndFinish(listItemInfo);
		}
	}

	/**
	 * For paid stamp or frame sections it sets a completion extra for the calling screen. Free
	 * sections and other resource types return RESULT_OK with no extras, and the activity then
	 * finishes.
	 */
	public void setDownloadCompltionResultAndFinish(ListItemInfo listItemInfo) {
		Intent returnIntent = new Intent();
		if (listItemInfo.sectionDetail.isPaid()) {
			ResourceType resourceType = sectionDetailParam.getResourceType();
			if (resourceType == ResourceType.STAMP) {
				returnIntent.putExtra("paramShopStampDownloadComplete", true);
			} else if (resourceType == ResourceType.FRAME) {
				returnIntent.putExtra("paramShopFrameDownloadComplete", true);
			}
		}
		activity.setResult(Activity.RESULT_OK, returnIntent);
		activity.finish();
	}

	/**
	 * On failure it shows the cancel dialog or the resource type's purchase-failed error and
	 * returns. On success every live page whose productId equals the event's opens the download
	 * screen. The finally block dismisses the progress dialog on every path, the early return
	 * included.
	 */
	public void onBillingListener(Intent intent) {
		boolean result = intent.getBooleanExtra("result", false);
		try {
			if (!result) {
				int errorStatus = intent.getIntExtra("errorStatus", 0);
				// 302: purchase canceled by the user
				if (errorStatus == 302) {
					CustomAlertDialog.show(activity, R.string.purchase_canceled, R.string.button_confirm, null, null);
				} else {
					BillingFacade.instance().showBillingError(activity, intent,
							sectionDetailParam.getResourceType().string.purchaseFailed);
				}
				return;
			}

			String productIdEvent = intent.getStringExtra("productId");
			Collection<View> vs = keyMap.values();
			for (View v : vs) {

					ListItemInfo listItemInfo = (ListItemInfo) v.getTag();
					if (listItemInfo.sectionDetail != null) {
						String productIdMine = listItemInfo.sectionDetail.productId;
						if (productIdEvent != null && productIdMine != null && productIdEvent.equals(productIdMine)) {
							String sectionIdStr = String.valueOf(listItemInfo.sectionId);
							NStatHelper.sendEvent(sectionDetailParam.editMode, getAreaCode(), "select",
									sectionIdStr);
							SectionDownloadActivity.startActivityForResult(activity, AbstractShopSectionDetailActivity.REQ_CODE_SECTION_DOWNLOAD,
									listItemInfo.sectionDetail, sectionDetailParam, sectionDetailParam.getResourceType());
						}
					}

			}
		} finally {
			dismissPurchaseProgressDialog();
		}

	}

	/**
	 * Only stored here; showListView and refreshMustBuyController read it.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	/**
	 * Updates the selected page's controller when that page is live. The bound check guards
	 * positions past the list, and the index comparison skips a page that holds the same section
	 * id at another position.
	 */
	public void refreshMustBuyController() {
		if (selectedPosition < sectionDetailParam.getSectionIdList().length) {
			long sectionId = sectionDetailParam.getSectionIdList()[selectedPosition];
			View view = keyMap.get(Long.valueOf(sectionId));
			if (view != null) {
				ListItemInfo listItemInfo = (ListItemInfo) view.getTag();
				if (listItemInfo.index == selectedPosition) {
					listItemInfo.mustbuyController.update(listItemInfo.listView, listItemInfo.sectionDetail);
				}
			}
		}
	}


}

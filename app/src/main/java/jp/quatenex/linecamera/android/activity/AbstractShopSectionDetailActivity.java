package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.SectionDetailParam;
import jp.quatenex.linecamera.android.activity.param.ShopListParam;
import jp.quatenex.linecamera.android.common.adapter.ShopSectionDetailPagerAdapter;
import jp.quatenex.linecamera.android.common.billing.BillingFacade;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.helper.AppServerLogHelper;
import jp.quatenex.linecamera.android.resource.service.DownloadListener;
import jp.quatenex.linecamera.android.resource.service.DownloadService;
import jp.quatenex.linecamera.android.resource.service.FrameSectionDownloadService;
import jp.quatenex.linecamera.android.resource.service.ResultType;
import jp.quatenex.linecamera.android.resource.service.StampSectionDownloadService;

/**
 * The detail pages of shop sections (stamp or frame), one page a section, opening on the section
 * chosen in the list. A page downloads a free section, sends a paid one to billing, or unlocks
 * one by serial or must-see action; a finished download returns RESULT_OK to the list.
 */
public abstract class AbstractShopSectionDetailActivity extends BaseActivity {

	public static final String PARAM_SECTION_DETAIL = "sectionDetailParam";
	/** The list opens detail pages with this request code; a download completion comes back on it. */
	public static final int REQ_CODE_SECTION_DETAIL = 1001;
	/** SectionDownloadActivity's request code as the pager starts it. */
	public static final int REQ_CODE_SECTION_DOWNLOAD = 7000;

	protected SectionDetailParam param;
	protected ShopSectionDetailPagerAdapter pagerAdapter;
	protected ViewPager viewPager;
	private DownloadService<?> downloadService;

	public abstract ResourceType getResourceType();

	public static void startActivity(Activity activity, SectionDetailParam param,
			Class<? extends AbstractShopSectionDetailActivity> clazz) {
		activity.startActivityForResult(sendLogAndBuildIntent(activity, param, clazz), REQ_CODE_SECTION_DETAIL);
	}

	/** The intent of the detail pages; the view of the section they open on is logged. */
	public static Intent sendLogAndBuildIntent(Context context, SectionDetailParam param,
			Class<? extends AbstractShopSectionDetailActivity> clazz) {
		long[] ids = param.getSectionIdList();
		if (ids.length > 0) {
			// As findFirstIndex: the section chosen in the list, or the first.
			long opened = ids[0];
			ShopListParam listParam = param.getStampCategoryModel();
			for (long id : ids) {
				if (listParam != null && id == listParam.getSelectedSectionId()) {
					opened = id;
				}
			}
			AppServerLogHelper.getInstance().sendLog(AppServerLogHelper.LogType.SECTION_DOWNLOAD_VIEW,
					String.valueOf(opened), param.getResourceType());
		}
		Intent intent = new Intent(context, clazz);
		intent.putExtra(PARAM_SECTION_DETAIL, param);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_section_detail_layout);

		param = getIntent().getParcelableExtra(PARAM_SECTION_DETAIL);
		downloadService = getResourceType().isStampResource()
				? BeanContainerImpl.instance().getBean(StampSectionDownloadService.class)
				: BeanContainerImpl.instance().getBean(FrameSectionDownloadService.class);
		downloadService.registerListener(downloadListener);

		pagerAdapter = new ShopSectionDetailPagerAdapter(this, param, downloadService);
		viewPager = (ViewPager) findViewById(R.id.section_detail_pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pagerAdapter.setSelectedPosition(position);
				pagerAdapter.refreshMustBuyController();
			}
		});
		int index = findFirstIndex();
		pagerAdapter.setSelectedPosition(index);
		viewPager.setCurrentItem(index, false);

		BillingFacade.instance().registerReceiver(this, billingReceiver,
				"jp.quatenex.linecamera.android.billing.ACTION_PURCHASED");
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		registerReceiver(appInstallReceiver, filter);
	}

	/** The page of the section chosen in the list, or the first. */
	private int findFirstIndex() {
		ShopListParam listParam = param.getStampCategoryModel();
		if (listParam == null) {
			return 0;
		}
		return Math.max(0, pagerAdapter.findItemIndex(listParam.getSelectedSectionId()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		pagerAdapter.onResume();
	}

	@Override
	protected void onPause() {
		pagerAdapter.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		downloadService.unregisterListener(downloadListener);
		BillingFacade.instance().unregisterReceiver(this, billingReceiver);
		unregisterReceiver(appInstallReceiver);
		pagerAdapter.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int index = viewPager.getCurrentItem();
		if (requestCode == REQ_CODE_SECTION_DOWNLOAD) {
			if (resultCode == RESULT_OK) {
				pagerAdapter.setDownloadCompltionResultAndFinish(index);
			}
		} else {
			pagerAdapter.onActivityResult(index, requestCode, resultCode, data);
		}
	}

	/** Download progress and results update the download button of the section's page. */
	private final DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onResult(long sectionId, ResultType resultType, Exception e) {
			pagerAdapter.addMessageToHandler(resultType == ResultType.SUCCESS ? 0 : 1, sectionId);
		}

		@Override
		public void onProgress(long sectionId, int progress) {
			pagerAdapter.addMessageToHandler(3, sectionId);
		}
	};

	private final BroadcastReceiver billingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pagerAdapter.onBillingListener(intent);
		}
	};

	private final BroadcastReceiver appInstallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pagerAdapter.onReceiveAppInstall(intent);
		}
	};
}

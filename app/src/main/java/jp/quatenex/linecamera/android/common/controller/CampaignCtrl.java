package jp.quatenex.linecamera.android.common.controller;

import android.app.Activity;
import android.view.View;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Random;

import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.home.HomeAdapter.HomeViewHolder;
import jp.quatenex.linecamera.android.home.model.HomeMenu;
import jp.quatenex.linecamera.android.home.model.MenuType;
import jp.quatenex.linecamera.android.resource.bo.EnvelopeLoader;
import jp.quatenex.linecamera.android.resource.helper.AppServerLogHelper;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.Campaign;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.linecamera.android.resource.net.SuffixedUrlBuilder;

/**
 * The campaign tiles of home (one per home page). The campaigns come from the app server
 * ("/campaign/list"); each page shows one of them, picked by its rate for that page (rate for the
 * first page, secondRate for the second). Until campaigns are set a tile stays hidden and a tap on
 * it does nothing; a tap on a tile with a campaign opens the campaign's link.
 */
public class CampaignCtrl {

	public interface onCampaignChangedListener {
		void onCampaignChanged();
	}

	private final Activity owner;
	private final onCampaignChangedListener listener;
	private Campaign[] campaigns = new Campaign[0];
	private int currentPage;
	private boolean resumed;

	public <T extends Activity & onCampaignChangedListener> CampaignCtrl(T owner) {
		this.owner = owner;
		this.listener = owner;
		load();
	}

	private void load() {
		new HandyAsyncTaskEx<Void>(new HandyAsyncCommandEx() {
			List<Campaign> loaded;

			@Override
			public boolean executeExceptionSafely() throws Exception {
				String url = SuffixedUrlBuilder.getSuffixedUrlFromUrl(ServerTypeHelper.getApiServer() + "/campaign/list");
				loaded = EnvelopeLoader.load(new HandyJsonClientWithCacheImpl(), url,
						new TypeToken<ResultContainer<List<Campaign>>>() {
						}.getType());
				return loaded != null;
			}

			@Override
			public void onResult(boolean success, Exception e) {
				if (success && !owner.isFinishing()) {
					setCampaigns(pick(loaded, new Random()));
				}
			}
		}).executeOnMultiThreaded();
	}

	/** For each page, a campaign drawn with the chance of its rate for that page; none where all rates are 0. */
	private static Campaign[] pick(List<Campaign> loaded, Random random) {
		Campaign[] picked = new Campaign[HomeMenu.PAGE_COUNT];
		for (int page = 0; page < picked.length; page++) {
			int total = 0;
			for (Campaign campaign : loaded) {
				total += page == 0 ? campaign.rate : campaign.secondRate;
			}
			int draw = random.nextInt(Math.max(total, 1));
			for (Campaign campaign : loaded) {
				draw -= page == 0 ? campaign.rate : campaign.secondRate;
				if (draw < 0) {
					picked[page] = campaign;
					break;
				}
			}
		}
		return picked;
	}

	/**
	 * The campaigns of the home pages, in page order.
	 */
	void setCampaigns(Campaign[] campaigns) {
		this.campaigns = campaigns;
		listener.onCampaignChanged();
		logView();
	}

	private Campaign getCampaign(int page) {
		return page >= 0 && page < campaigns.length && campaigns[page] != null ? campaigns[page] : Campaign.NULL;
	}

	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	public void release() {
		campaigns = new Campaign[0];
	}

	public void onPageSelected(int page) {
		currentPage = page;
		logView();
	}

	private void logView() {
		Campaign campaign = getCampaign(currentPage);
		if (campaign != Campaign.NULL) {
			AppServerLogHelper.getInstance().sendLog(AppServerLogHelper.LogType.CAMPAIGN_VIEW, campaign.id);
		}
	}

	/**
	 * Opens the link of the page's campaign, then runs the callback.
	 */
	public void process(Runnable callback, int page) {
		Campaign campaign = getCampaign(page);
		if (campaign != Campaign.NULL && resumed) {
			AppServerLogHelper.getInstance().sendLog(AppServerLogHelper.LogType.CAMPAIGN_CLICK, campaign.id);
			campaign.processLink(owner);
		}
		callback.run();
	}

	public void update(HomeViewHolder holder, MenuType menuType) {
		Campaign campaign = getCampaign(holder.page);
		holder.itemView.setVisibility(campaign == Campaign.NULL ? View.INVISIBLE : View.VISIBLE);
		if (campaign != Campaign.NULL) {
			holder.title.setText(campaign.getName(BasicPreferenceAsyncImpl.instance().getLocale()));
			Glide.with(owner).load(campaign.getThumbnailUrl()).fitCenter().dontAnimate().into(holder.icon);
		}
	}
}

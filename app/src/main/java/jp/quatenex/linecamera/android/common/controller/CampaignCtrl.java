package jp.quatenex.linecamera.android.common.controller;

import android.app.Activity;
import android.view.View;

import jp.quatenex.linecamera.android.home.HomeAdapter.HomeViewHolder;
import jp.quatenex.linecamera.android.home.model.MenuType;
import jp.quatenex.linecamera.android.resource.model.Campaign;

/**
 * The campaign tiles of home (one per home page). Until campaigns are set a tile stays hidden and
 * a tap on it does nothing; a tap on a tile with a campaign opens the campaign's link.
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
	}

	/**
	 * The campaigns of the home pages, in page order.
	 */
	void setCampaigns(Campaign[] campaigns) {
		this.campaigns = campaigns;
		listener.onCampaignChanged();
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
	}

	/**
	 * Opens the link of the page's campaign, then runs the callback.
	 */
	public void process(Runnable callback, int page) {
		Campaign campaign = getCampaign(page);
		if (campaign != Campaign.NULL && resumed) {
			campaign.processLink(owner);
		}
		callback.run();
	}

	public void update(HomeViewHolder holder, MenuType menuType) {
		Campaign campaign = getCampaign(holder.page);
		holder.itemView.setVisibility(campaign == Campaign.NULL ? View.INVISIBLE : View.VISIBLE);
	}
}

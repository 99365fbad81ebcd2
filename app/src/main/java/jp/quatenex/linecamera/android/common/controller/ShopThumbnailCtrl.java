/*
 * Drives the shop tile on the home screen. update() binds a view holder and menu type, starts the
 * tile's background animation and shows or hides the new mark. When the mark is shown, it loads a
 * thumbnail from the first qualifying paid stamp section or store, or else from a paid frame
 * section. The holder and type stored by update() are the state that updateSecondBg and the Glide
 * callback later read, so update() must run before either.
 */
package jp.quatenex.linecamera.android.common.controller;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Date;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.HomeActivity;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.helper.SectionDateHelper;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.home.HomeAdapter.HomeViewHolder;
import jp.quatenex.linecamera.android.home.model.MenuType;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.model.Store;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCategory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;
import jp.quatenex.linecamera.android.resource.model.stamp.DownloadableRepresentativeStamp;
import jp.quatenex.linecamera.android.resource.model.stamp.StampCategory;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

public class ShopThumbnailCtrl {

    /**
     * Compared against only the low 24 bits of a colour, so the alpha channel does not affect the
     * match.
     */
    static final int WITH_BG_COLOR = 0xbfbfbf;

    public static final LogObject LOG = new LogObject("ShopThumbnail");

    //Bean
    static final BeanContainer container = BeanContainerImpl.instance();

    final static StampOverviewBo statmpOverViewBo = container.getBean(StampOverviewBo.class);
    final static FrameOverviewBo frameOverViewBo = container.getBean(FrameOverviewBo.class);

    private HomeViewHolder holder;
    private final HomeActivity owner;
    private MenuType type;

    public ShopThumbnailCtrl(HomeActivity owner) {
        this.owner = owner;
    }

    public void update(HomeViewHolder holder, MenuType type) {
        this.holder = holder;
        this.type = type;

        // The animation layer's background must be an AnimationDrawable or this cast throws; it is
        // started only when not already running, so repeated updates do not restart it.
        AnimationDrawable dr = (AnimationDrawable)holder.animLayer.getBackground();
        if(!dr.isRunning() ) {
            dr.start();
        }

        boolean newmarkVisible = ShopNewmarkHelper.instance().isNewmarkVisible();

        holder.newmark.setVisibility(newmarkVisible? View.VISIBLE : View.GONE);

        // Passing 0 hides the second background first, since 0 never matches WITH_BG_COLOR, so a
        // tile left without a qualifying thumbnail keeps no stale layer.
        updateSecondBg(0);
        // the checks load the shop thumbnail as a side effect
        if (!newmarkVisible) {
        }
        else if (checkStampOverview()) {

        }
        else if (checkFrameOverview()) {

        }
    }

    /**
     * Uses the first paid stamp section whose new mark is live and that has at least one
     * representative stamp, taking that stamp's thumbnail and the section's home background
     * colour. A live section with an empty list is skipped. Failing that, the first store with a
     * new mark supplies the image with colour 0, which hides the second background.
     */
    private boolean checkStampOverview() {
    	boolean visable = false;
    	StampOverviewContainer container = statmpOverViewBo.getContainer();
    	StampCategory category = container.getCategoryById(StampTabType.PAID.getCategoryId());
    	if (category != null) {
    		for (StampSectionSummary ss : category.getSectionSummaries()) {

    			if (SectionDateHelper.isNewMarkVisible(ss, new Date(System.currentTimeMillis()))) {
    				List<DownloadableRepresentativeStamp> stamps = ss.downloadableRepresentativeStampsForShop;
    				if (!stamps.isEmpty()) {
    					loadThumbnail(stamps.get(0).getThumbImageUrl(), ss.getBackgroundColorInHomeCode());
    					return true;
    				}
    			}
    		}
    	}
        for (Store store : container.getStores()) {
            if (store.isNewmarkVisible()) {
                loadThumbnail(store.getNewMarkThumbnailImageUrl(), 0);
                visable = true;
                break;
            }
        }
        return visable;
	}

	/**
	 * Only paid frame sections are considered, and a live section without a home icon URL is
	 * passed over rather than ending the search.
	 */
	private boolean checkFrameOverview() {
		FrameOverviewContainer container = frameOverViewBo.getContainer();
		FrameCategory category = container.getCategoryById(FrameTabType.PAID.getCategoryId());
		if (category != null) {
			for (FrameSectionSummary ss : category.getSectionSummaries()) {
				if (SectionDateHelper.isNewMarkVisible(ss, new Date(System.currentTimeMillis()))) {
					String thumbnailUrl = ss.getHomeIconImageUrl();
					if (thumbnailUrl != null) {
						loadThumbnail(thumbnailUrl, ss.getBackgroundColorCode());
						return true;
					}
				}
			}
		}
		return false;
	}

    private void updateSecondBg(int color) {
        // For example 0xFFBFBFBF masks to 0xBFBFBF and shows the layer when the type is ICON,
        // while 0xFFBFBFC0, or any colour on another menu type, hides it.
        boolean visible = ((0xFFFFFF & color) == WITH_BG_COLOR) && type == MenuType.ICON;
        holder.secondBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
        	holder.secondBackground.setBackgroundResource(R.drawable.home_skin_btn_bg_skin_flat);
            ResType.BG.apply(holder.secondBackground, Option.DEEPCOPY, StyleGuide.HOME_SHOP_BG_WITH_COLOR);
        }
    }

    private void loadThumbnail(String thumbnailURL, int color) {
    	updateSecondBg(color);

        Glide
            .with(owner)
            .load(thumbnailURL)
            .fitCenter()
            .dontAnimate()
            .listener(new RequestListener<String, GlideDrawable>() {

                @Override
                public boolean onException(Exception e, String thumbnailURL, Target<GlideDrawable> target, boolean isFirstResource) {
                    // Returning false leaves failure handling to Glide's default behaviour for the
                    // target.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    holder.icon.setImageDrawable(resource);
                    ResType.IMAGE.apply(holder.icon, Option.DEFAULT, StyleGuide.SIMPLE_ALPHA);
                    return true;
                }

            })
           .into(holder.icon);
    }
}

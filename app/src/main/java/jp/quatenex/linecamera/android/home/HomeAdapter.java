/*
 * Supplies the home screen menu to a RecyclerView. The items are HomeMenu.values(page), and each
 * item's view type is the ordinal of its HomeMenu.ViewType, which onCreateViewHolder turns back
 * into a layout. Binding sizes views by scale, colours titles with fgColor, and picks icons and
 * backgrounds from the current MenuType and skin. Campaign and shop items are handed to
 * OnHomeMenuReadyListener. In preview mode the shared SkinController theme is swapped for the
 * stored preview skin around each bind, and items are not clickable. setBackground and
 * updateSkinPreview change the stored colour or skin and rebind every item.
 */
package jp.quatenex.linecamera.android.home;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.sephiroth.android.library.widget.AdapterView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.controller.ShopThumbnailCtrl;
import jp.quatenex.linecamera.android.common.home.model.HomeBackground;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.home.model.HomeMenu;
import jp.quatenex.linecamera.android.home.model.MenuType;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomeViewHolder> {

    protected static final LogObject LOG = new LogObject("HomeAdapter");
    private int page;

    /**
     * Looks up the views every layout shares. alphaMask is found only for CAMPAIGN, and
     * secondBackground and animLayer only for SHOP, so they stay null for other types.
     */
    public static class HomeViewHolder extends RecyclerView.ViewHolder {

        public HomeMenu.ViewType vt;
        public int page;

        public ImageView icon, newmark;
        public TextView title;
        public View background, paddingBottom, alphaMask, secondBackground, animLayer;

        public HomeViewHolder(View itemView, HomeMenu.ViewType vt, int page) {
            super(itemView);

            this.vt = vt;
            this.page = page;
            this.icon = (ImageView) itemView.findViewById(R.id.home_item_icon);
            this.title = (TextView) itemView.findViewById(R.id.home_item_title);
            this.background = itemView.findViewById(R.id.home_item_bg);
            this.newmark = (ImageView) itemView.findViewById(R.id.home_item_newmark);
            this.paddingBottom = itemView.findViewById(R.id.home_item_padding_bottom);

            switch (vt) {
                case CAMPAIGN:
                    this.alphaMask = itemView.findViewById(R.id.home_item_alpha_mask);
                    break;
                case SHOP:
                    this.secondBackground = itemView.findViewById(R.id.home_item_second_bg);
                    this.animLayer = itemView.findViewById(R.id.home_item_anim_layer);
                    break;
            }
        }
    }

    /**
     * Default click target that ignores clicks until a listener is set.
     */
    private static AdapterView.OnItemClickListener NullOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
    };

    private AdapterView.OnItemClickListener onItemClickListener = NullOnItemClickListener;
    private OnHomeMenuReadyListener onHomeMenuReadyListener = OnHomeMenuReadyListener.NULL;

    /**
     * Title colour for every item, opaque black until setBackground or updateSkinPreview sets it.
     */
    private int fgColor = 0xff000000;

    private final int itemSize, newmarkSize, iconSize;
    private float scale = 1.0f;
    /**
     * Bottom padding for non-campaign items, 20 dp in pixels unless setItemPadding replaces it.
     */
    private int itemPadding = GraphicUtils.dipsToPixels(20);
    private final boolean isPreviewMode;
    /**
     * Skin applied while binding in preview mode; captured from SkinController when the adapter is
     * built and replaced by updateSkinPreview.
     */
    private SkinType previewSkin;

    private HomeAdapter(boolean isPreviewMode, int page) {
        this.isPreviewMode = isPreviewMode;
        this.page = page;
        itemSize = GraphicUtils.getDimensionPixelSize(R.dimen.home_item_size);
        newmarkSize = GraphicUtils.getDimensionPixelSize(R.dimen.home_newmark_size);
        iconSize = GraphicUtils.getDimensionPixelSize(R.dimen.home_icon_size);
        if (isPreviewMode) {
            previewSkin = SkinController.INSTANCE.getSkinType();
        }
    }

    public HomeAdapter(boolean isPreviewMode) {
        this(isPreviewMode, 0);
    }

    public HomeAdapter(int page) {
        this(false, page);
    }

    @Override
    public HomeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps the ordinal from getItemViewType back to its ViewType, whose itemLayoutResId
        // chooses the layout.
        HomeMenu.ViewType vt = HomeMenu.ViewType.values()[viewType];
        View view = LayoutInflater.from(parent.getContext()).inflate(vt.itemLayoutResId, parent, false);
        return new HomeViewHolder(view, vt, page);
    }

    @Override
    public int getItemViewType(int position) {
        return HomeMenu.values(page)[position].viewType.ordinal();
    }

    @Override
    public void onBindViewHolder(final HomeViewHolder holder, final int position) {
        final HomeMenu menu = HomeMenu.values(page)[position];
        final MenuType menuType = SkinController.INSTANCE.getMenuType(isPreviewMode);

        // Switches the shared theme to the preview skin while this item's resources are applied.
        // It is set back to 0 at the end, whatever the item type.
        if (isPreviewMode) {
            SkinController.INSTANCE.setThemeId(previewSkin.themeId);
        }

        // Scaled sizes truncate to int: with scale 0.8 a 100 px item becomes 80 px. Campaign icons
        // keep their size, and newmark is resized only where the layout has one.
        if (needToScale()) {
            int itemSize = (int)(scale * this.itemSize);
            int iconSize = (int)(scale * this.iconSize);
            int newMarkSize = (int)(scale * newmarkSize);

            holder.background.getLayoutParams().width = itemSize;
            holder.background.getLayoutParams().height = itemSize;
            if (!menu.viewType.isCampaign()) {
                holder.icon.getLayoutParams().width = iconSize;
                holder.icon.getLayoutParams().height = iconSize;
            }
            if (holder.newmark != null) {
                holder.newmark.getLayoutParams().width = newMarkSize;
                holder.newmark.getLayoutParams().height = newMarkSize;
            }
        }

        holder.title.setTextColor(fgColor);
        // The position fixed at bind time is sent as the click position and the current MenuType
        // ordinal as the id; parent and view are null. The listener field is read at click time,
        // so a later setOnItemClickListener applies without rebinding.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(null, null, position, menuType.ordinal());
            }
        });
        // Must follow setOnClickListener, which makes the view clickable again.
        if (isPreviewMode) {
            holder.itemView.setClickable(false);
        }
        
        // Campaign items are bound entirely by the listener. The other branch sets padding, icon
        // and title and hides newmark, so those layouts need all of these views.
        if (menu.viewType.isCampaign()) {
            onHomeMenuReadyListener.onUpdate(menu, menuType, holder);
        } else {
            holder.paddingBottom.getLayoutParams().height = itemPadding;
            holder.icon.setImageResource(menu.getDrawable(menuType));
            holder.title.setText(menu.getTitleResId());
            holder.newmark.setVisibility(View.GONE);

            // App items only style the icon; other items also get the MenuType background, styled
            // for ICON or SKIN.
            if (menu.viewType.isApp()) {
                ResType.IMAGE.apply(holder.icon, Option.DEEPCOPY, StyleGuide.SIMPLE_ALPHA);
            } else {
                holder.background.setBackgroundResource(menuType.getBgDrawableId());
                switch (menuType) {
                case ICON:
                        ResType.BG.apply(holder.background, Option.DEEPCOPY, StyleGuide.SIMPLE_ALPHA);
                        ResType.IMAGE.apply(holder.icon, Option.DEEPCOPY, StyleGuide.SIMPLE_ALPHA);
                    break;
                case SKIN:
                        ResType.IMAGE.apply(holder.icon, Option.DEEPCOPY, StyleGuide.HOME_BUTTON_IMAGE);
                        ResType.BG.apply(holder.background, Option.DEEPCOPY, StyleGuide.HOME_BUTTON_BG);
                    break;
            }
    
                // Shop goes to the listener after the base binding, so whatever it sets on the
                // holder overrides the defaults above.
                switch (menu) {
                    case SHOP:
                        ShopThumbnailCtrl.LOG.debug("== HomeAdapter.update Shop ==");
                        onHomeMenuReadyListener.onUpdate(menu, menuType, holder);
                        break;
                }
            }
        }

        if (isPreviewMode) {
            SkinController.INSTANCE.setThemeId(0);
        }
    }

    @Override
    public int getItemCount() {
        return HomeMenu.values(page).length;
    }

    private boolean needToScale() {
        return (scale != 1.0f);
    }

    /**
     * setScale and setItemPadding do not notify; new values apply as items are next bound.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setItemPadding(int itemPadding) {
        this.itemPadding = itemPadding;
    }

    /**
     * Neither listener setter replaces null with the no-op default, and both listeners are called
     * without a null check.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnHomeMenuReadyListener(OnHomeMenuReadyListener onHomeMenuReadyListener) {
        this.onHomeMenuReadyListener = onHomeMenuReadyListener;
    }

    /**
     * A selected value of -1 takes the colour from the theme attribute, or the fixed LINECAMERA
     * colour under that skin, and bgColor is ignored. Any other value derives the colour from
     * bgColor. notifyDataSetChanged then rebinds every item so the titles pick it up.
     */
    public void setBackground(final int bgColor, final HomeBackground themeBackground) {
        if (themeBackground.getSelectedValue() == -1) {
            fgColor = SkinHelper.getColorFromAttr(R.attr.color_fg02_01);
            if (SkinController.INSTANCE.getSkinType() == SkinType.LINECAMERA) {
                fgColor = SkinType.LINECAMERA_FG;
            }
        } else {
            fgColor = SkinHelper.getFgColor(bgColor);
        }

        notifyDataSetChanged();
    }

    /**
     * Takes effect only in preview mode, where previewSkin is applied at bind time.
     */
    public void updateSkinPreview(SkinType type, int fgColor) {
        this.previewSkin = type;
        this.fgColor = fgColor;
        notifyDataSetChanged();
    }

    /**
     * Called for campaign items and for SHOP; NULL is the default that does nothing.
     */
    public interface OnHomeMenuReadyListener {
        void onUpdate(HomeMenu menu, MenuType menuType, HomeViewHolder holder);

        OnHomeMenuReadyListener NULL = new OnHomeMenuReadyListener() {

            @Override
            public void onUpdate(HomeMenu menu, MenuType menuType, HomeViewHolder holder) {
            }
        };
    }
}

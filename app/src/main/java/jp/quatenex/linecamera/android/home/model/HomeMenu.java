package jp.quatenex.linecamera.android.home.model;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.R;

/**
 * The tiles of the home menu, in page order: page 0 holds the app's own screens, page 1 the sister
 * apps, and each page one campaign tile (the campaigns go by page). values(page) lists one page's
 * tiles in the order they are shown.
 */
public enum HomeMenu {
    CAMERA(0, ViewType.NORMAL, R.drawable.home_menu_camera, R.string.home_menu_camera),
    ALBUM(0, ViewType.NORMAL, R.drawable.home_menu_album, R.string.home_menu_album),
    COLLAGE(0, ViewType.NORMAL, R.drawable.home_menu_collage, R.string.home_menu_collage),
    VIDEO(0, ViewType.NORMAL, R.drawable.home_menu_video, R.string.home_menu_video),
    PAINT(0, ViewType.NORMAL, R.drawable.home_menu_paint, R.string.home_menu_paint),
    SHOP(0, ViewType.SHOP, R.drawable.home_menu_shop, R.string.home_menu_shop),
    CAMPAIGN1(0, ViewType.CAMPAIGN, R.drawable.home_menu_campaign, R.string.home_menu_campaign),
    CAMPAIGN2(1, ViewType.CAMPAIGN, R.drawable.home_menu_campaign, R.string.home_menu_campaign),
    B612(1, ViewType.APP, R.drawable.home_menu_b612, R.string.home_menu_b612),
    Foodie(1, ViewType.APP, R.drawable.home_menu_foodie, R.string.home_menu_foodie);

    public static final int PAGE_COUNT = 2;

    /** The kind of tile; the ordinal is the adapter's view type. */
    public enum ViewType {
        NORMAL(R.layout.home_item),
        SHOP(R.layout.home_item_shop),
        CAMPAIGN(R.layout.home_item_campaign),
        APP(R.layout.home_item);

        public final int itemLayoutResId;

        ViewType(int itemLayoutResId) {
            this.itemLayoutResId = itemLayoutResId;
        }

        public boolean isCampaign() {
            return this == CAMPAIGN;
        }

        public boolean isApp() {
            return this == APP;
        }
    }

    public final int page;
    public final ViewType viewType;
    private final int drawableResId;
    private final int titleResId;

    HomeMenu(int page, ViewType viewType, int drawableResId, int titleResId) {
        this.page = page;
        this.viewType = viewType;
        this.drawableResId = drawableResId;
        this.titleResId = titleResId;
    }

    /** The icon; both menu types draw the same icon, restyled by the skin. */
    public int getDrawable(MenuType menuType) {
        return drawableResId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    /** The tiles of one page, in order. */
    public static HomeMenu[] values(int page) {
        List<HomeMenu> menus = new ArrayList<HomeMenu>();
        for (HomeMenu menu : values()) {
            if (menu.page == page) {
                menus.add(menu);
            }
        }
        return menus.toArray(new HomeMenu[menus.size()]);
    }

    /** The place of this tile within its page. */
    public int getPosition() {
        HomeMenu[] menus = values(page);
        for (int i = 0; i < menus.length; i++) {
            if (menus[i] == this) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Serves HomeMenu.PAGE_COUNT pages to a ViewPager. Each page's HomeAdapter is created once in the
 * constructor and kept, while a page's RecyclerView exists only between instantiateItem and
 * destroyItem and is tracked in grids. layoutPage sets a grid's top padding and the shared skin
 * image's height from the theme; it runs when a page is created and for every page in
 * updateLayout, skipping pages that have no grid. notifyMenuChanged maps a HomeMenu to its page
 * and position to refresh one tile.
 */
package jp.quatenex.linecamera.android.home;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.sephiroth.android.library.widget.AdapterView;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.home.HomeStyleApplier;
import jp.quatenex.linecamera.android.home.model.HomeMenu;

/**
 * The pages of the home menu: each page is a two-column grid of HomeMenu.values(page).
 */
public class HomePagerAdapter extends PagerAdapter {

    static final int COLUMN_COUNT = 2;

    private final HomeStyleApplier homeApplier;
    private final ImageView skinImage;
    /**
     * Both arrays are indexed by page; grids holds null for pages the pager has not created or has
     * destroyed.
     */
    private final HomeAdapter[] adapters = new HomeAdapter[HomeMenu.PAGE_COUNT];
    private final RecyclerView[] grids = new RecyclerView[HomeMenu.PAGE_COUNT];

    public HomePagerAdapter(HomeStyleApplier homeApplier, ImageView skinImage,
                            AdapterView.OnItemClickListener onItemClickListener,
                            HomeAdapter.OnHomeMenuReadyListener onHomeMenuReadyListener) {
        this.homeApplier = homeApplier;
        this.skinImage = skinImage;
        // The adapters outlive their pages, so the listeners and background set on them survive
        // when a page is destroyed and recreated.
        for (int page = 0; page < adapters.length; page++) {
            adapters[page] = new HomeAdapter(page);
            adapters[page].setOnItemClickListener(onItemClickListener);
            adapters[page].setOnHomeMenuReadyListener(onHomeMenuReadyListener);
        }
    }

    @Override
    public int getCount() {
        return HomeMenu.PAGE_COUNT;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int page) {
        RecyclerView grid = (RecyclerView) LayoutInflater.from(container.getContext())
                .inflate(R.layout.home_menu_page, container, false);
        grid.setLayoutManager(new GridLayoutManager(container.getContext(), COLUMN_COUNT));
        grid.setAdapter(adapters[page]);
        // The grid is stored before layoutPage, which returns early while the slot is null.
        grids[page] = grid;
        container.addView(grid);
        layoutPage(page);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int page, Object object) {
        container.removeView((View) object);
        // Only the view is dropped; the page's adapter is kept for the next instantiateItem.
        grids[page] = null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the grid itself as the page key, so a plain identity check is
        // enough.
        return view == object;
    }

    /** Re-applies the background colours and the grid's top to every page (after the theme changed). */
    public void updateLayout() {
        for (int page = 0; page < adapters.length; page++) {
            // Backgrounds go to every adapter, including pages without a grid, so grids created
            // later already have them.
            adapters[page].setBackground(homeApplier.getCurrentBGColor(), homeApplier.getThemeBackground());
            layoutPage(page);
        }
    }

    private void layoutPage(int page) {
        if (grids[page] == null) {
            return;
        }
        // A theme selected value of -1 uses the home_skin_line dimension; any other value uses 50
        // dp converted to pixels. Every page computes the same value, so the shared skin image
        // ends at the same height.
        int top = homeApplier.getThemeBackground().getSelectedValue() == -1
                ? (int) grids[page].getResources().getDimension(R.dimen.home_skin_line)
                : GraphicUtils.dipsToPixels(50.0f);
        HomeLayoutUtil.initGridViewLayout(grids[page], skinImage, top);
    }

    /** Rebinds one tile, given by its HomeMenu ordinal. */
    public void notifyMenuChanged(int menuOrdinal) {
        // menuOrdinal must be a valid HomeMenu ordinal, or the array lookup throws; the menu's
        // page picks the adapter and getPosition picks the item.
        HomeMenu menu = HomeMenu.values()[menuOrdinal];
        adapters[menu.page].notifyItemChanged(menu.getPosition());
    }
}

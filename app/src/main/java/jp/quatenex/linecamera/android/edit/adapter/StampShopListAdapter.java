/*
 * Builds and binds the rows of one stamp shop category list. refreshList loads the category's
 * section summaries, and makeOverallList turns them into gridRowItemList, one GridRowItem per list
 * row with its GridRowType. getView picks a binder by that type. refreshList has to run before
 * makeOverallList, or the rows are built from the previous sections. Separator rows carry the fold
 * and popup buttons and the new mark, download rows open StampShopSectionDetailActivity, and the
 * error row asks the owner to refresh. Protected binders, ViewHolder and the GridRowItem
 * constructor that takes a generic id and history type let other lists reuse this row machinery.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.AbstractShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.StampShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.param.StampShopListParam;
import jp.quatenex.linecamera.android.common.adapter.NewMarkAdapter;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.adapter.newmark.DaoNewMarkDisabler;
import jp.quatenex.linecamera.android.edit.attribute.ItemPositionAware;
import jp.quatenex.linecamera.android.edit.helper.SectionDateHelper;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.edit.helper.StampShopHelper;
import jp.quatenex.linecamera.android.edit.model.ErrorType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.StampSectionDetailBoImpl;
import jp.quatenex.linecamera.android.resource.exception.SectionExpiredException;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

/**
 * Flattens the stamp sections of one shop category into list rows: each section gets a separator,
 * then rows of GRID_NUM_COLUMNS stamps (only the first row while folded), or a download row with
 * its representative stamps while a MANUAL section is not downloaded or a paid one not bought.
 * Empty, error, spacer and restore rows work as in the frame list.
 */
@SuppressLint("InflateParams")
public class StampShopListAdapter extends NewMarkAdapter<SectionMeta> implements ItemPositionAware {

    /**
     * Cells per stamp row; the download row uses one fewer for stamps and gives the last slot to
     * its button.
     */
    static final int GRID_NUM_COLUMNS = 4;

    /**
     * Each makeOverallList call assigns a new list, so a reference taken earlier keeps the old
     * rows.
     */
    public ArrayList<GridRowItem> gridRowItemList = new ArrayList<GridRowItem>();
    /**
     * Each icon that has been given a stamp image in a stamp or download row; this class only adds
     * to it.
     */
    public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();
    public HashSet<ImageView> imageViewSetForPreload = new HashSet<ImageView>();

    /**
     * Filled by refreshList; makeOverallList reads it without reloading.
     */
    protected final List<StampSectionSummary> sectionItemList = new ArrayList<StampSectionSummary>();
    protected final StampShopListActivity owner;
    protected final StampShopListParam categoryModel;
    protected final ImageDownloader remoteImageDownloader;
    protected final int columnsNum = GRID_NUM_COLUMNS;
    protected final LayoutInflater inflater;
    private final int itemMargin;
    private final int itemSize;
    /**
     * Passed as the second argument of every NStatHelper.sendEvent call in this class.
     */
    private final String nClickAreaCode = "cmr_stc";
    private View.OnClickListener onRestoreClickListener;

    public StampShopListAdapter(StampShopListActivity owner, StampShopListParam categoryModel, ImageDownloader remoteImageDownloader) {
        this.owner = owner;
        this.categoryModel = categoryModel;
        this.remoteImageDownloader = remoteImageDownloader;
        inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        itemMargin = owner.getResources().getDimensionPixelSize(R.dimen.frame_grid_item_margin_left_right);
        // Example for the cell size below: a 1080 px wide display with a 10 px margin gives (1080
        // - 10 * 5) / 4 = 257 px cells; the max keeps the size at least 1 px when the margins take
        // the whole width.
        Display display = owner.getWindowManager().getDefaultDisplay();
        // Square cells sharing the width left after a margin on each side of every cell.
        itemSize = Math.max(1, (display.getWidth() - itemMargin * (columnsNum + 1)) / columnsNum);

        // Registered for the SectionMeta values that setNewMark passes to addDisableNewMark.
        addNewMarkDisabler(new DaoNewMarkDisabler<SectionMeta>());
    }

    public static interface OnMakeOverallListListener {
        void onFinish();
    }

    public void setOnRestoreClickListener(View.OnClickListener onRestoreClickListener) {
        this.onRestoreClickListener = onRestoreClickListener;
    }

    /** Reloads the sections only; makeOverallList rebuilds the rows. */
    public void refreshList() {
        sectionItemList.clear();
        // Replaces the sections with this category's current summaries, in the order
        // StampShopHelper returns them.
        sectionItemList.addAll(StampShopHelper.getSectionSummaries(categoryModel.getCategoryId()));
    }

    public void makeOverallList(final OnMakeOverallListListener listener) {
        gridRowItemList = new ArrayList<GridRowItem>();

        // The error row replaces everything only when no sections are loaded; when sections are at
        // hand, a reserved error is ignored and the list is built as usual.
        if (categoryModel.getReservedErrorType() != ErrorType.NO_ERROR && sectionItemList.isEmpty()) {
            gridRowItemList.add(new GridRowItem(GridRowType.ERROR, new StampSectionSummary()));
        } else {
            for (StampSectionSummary section : sectionItemList) {
                // Sections flagged hideOnList get no rows at all, not even a separator.
                if (section.hideOnList) {
                    continue;
                }
                // Sections past their download period stay listed only in the purchased tab.
                if (!categoryModel.isPurchasedCategory() && SectionDateHelper.isDownloadableExpired(section)) {
                    // A skipped expired section also has its last read date reset through
                    // SectionDateHelper.
                    SectionDateHelper.resetLastReadDate(owner.getResourceType(), section.getSectionMeta());
                    continue;
                }
                gridRowItemList.add(new GridRowItem(GridRowType.SEPARATOR, section));
                // Each remaining section gets its separator first, which getItemPosition relies on
                // when it scrolls to a section.
                if (isListed(section)) {
                    addStampRows(section);
                } else {
                    gridRowItemList.add(new GridRowItem(GridRowType.DOWNLOAD, section));
                }
            }

            // The list is empty here only when every section was skipped, which gives the empty
            // row; otherwise a spacer row closes the list, and in the purchased tab the restore
            // row follows it.
            if (gridRowItemList.isEmpty()) {
                gridRowItemList.add(new GridRowItem(GridRowType.EMPTY, new StampSectionSummary()));
            } else {
                gridRowItemList.add(new GridRowItem(GridRowType.LAST_ROW_SPACE, new StampSectionSummary()));
                if (categoryModel.isPurchasedCategory()) {
                    gridRowItemList.add(new GridRowItem(GridRowType.RESTORE, new StampSectionSummary()));
                }
            }
        }
        // Called synchronously at the end, so the listener must not be null and sees the finished
        // rows.
        listener.onFinish();
    }

    /**
     * A downloaded section, or an AUTO one that is free or bought, lists its stamps; the others get
     * the download row, which opens the section's detail (where a paid one is bought).
     */
    private static boolean isListed(StampSectionSummary section) {
        // Example: a MANUAL section that was bought but not downloaded gets a download row, and so
        // does an AUTO paid section that was not bought.
        SectionMeta sectionMeta = section.getSectionMeta();
        return (section.getDownloadType() == DownloadType.AUTO && (!section.isPaid() || section.isPurchased()))
                || (sectionMeta != null && sectionMeta.isDownloaded());
    }

    private List<Stamp> getSectionStamps(StampSectionSummary section) {
        StampOverviewBo bo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
        StampOverviewContainer container = bo.getContainer();
        // Stamps come from the overview container by section id; when the container is absent or
        // has none for the section, a copy of the section's representative stamps is used.
        List<Stamp> stamps = container == null ? null : container.sectionStamps.get(section.getSectionId());
        if (stamps == null || stamps.isEmpty()) {
            return new ArrayList<Stamp>(section.downloadableRepresentativeStamps);
        }
        return stamps;
    }

    private void addStampRows(StampSectionSummary section) {
        // A null SectionMeta counts as unfolded.
        boolean folded = section.getSectionMeta() != null && section.getSectionMeta().folded;
        GridRowItem rowItem = new GridRowItem(GridRowType.STAMP, section);
        for (Stamp stamp : getSectionStamps(section)) {
            // A full row is added only when another stamp arrives, so no empty trailing row
            // appears; while folded, the loop stops at that point and keeps only the first row.
            // Example: 10 stamps give rows of 4, 4 and 2, or a single row of 4 when folded.
            if (rowItem.stampList.size() == columnsNum) {
                if (folded) {
                    break;
                }
                gridRowItemList.add(rowItem);
                rowItem = new GridRowItem(GridRowType.STAMP, section);
            }
            rowItem.stampList.add(stamp);
        }
        // The last row is added unconditionally, so a section without stamps still gets one STAMP
        // row with every cell hidden.
        gridRowItemList.add(rowItem);
    }

    /** Rows take no list selection; the cells handle taps. */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per GridRowType value, with the ordinal as the type, so ListView recycles
        // views only between rows of the same type.
        return GridRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return gridRowItemList.get(position).type.ordinal();
    }

    @Override
    public int getCount() {
        return gridRowItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return gridRowItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only the separator and stamp binders reuse convertView; the other row types inflate a
        // fresh view on each call.
        ViewGroup view = (ViewGroup) convertView;
        GridRowItem gridRowItem = gridRowItemList.get(position);
        switch (gridRowItem.type) {
            case SEPARATOR:
                return getSectionSeparatorView(position, view, gridRowItem);
            case STAMP:
                return getStampView(position, view, gridRowItem, null);
            case DOWNLOAD:
                return getDownloadView(position, view, gridRowItem);
            case EMPTY:
                return getEmptyView();
            case LAST_ROW_SPACE:
                return inflater.inflate(R.layout.shop_item_empty_space, null);
            case RESTORE:
                View restoreView = inflater.inflate(R.layout.shop_item_purchased_restore, null);
                restoreView.findViewById(R.id.download_btn).setOnClickListener(onRestoreClickListener);
                return restoreView;
            case ERROR:
            default:
                return getErrorView(position);
        }
    }

    private ViewGroup getSectionSeparatorView(int position, ViewGroup view, GridRowItem gridRowItem) {
        ViewGroup separator = getSeparatorViewAndTitle(position, view, gridRowItem, gridRowItem.section.name);
        setNewMark(separator, gridRowItem);
        // The first row has no top padding, so the list doesn't begin with a gap.
        separator.findViewById(R.id.separator_top_padding).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        separator.findViewById(R.id.separator_bottom_padding).setVisibility(View.VISIBLE);

        SectionMeta sm = gridRowItem.section.getSectionMeta();
        boolean listed = isListed(gridRowItem.section);
        // The fold button is offered only for listed sections; the popup button is also offered
        // for an unlisted section that has a link.
        boolean showPopup = listed || !StringUtils.isEmpty(gridRowItem.section.link);
        SectionPopupHelper.setPopupButton(position, "", separator, sm != null && sm.folded,
                listed, showPopup, false);
        return separator;
    }

    protected ViewGroup getSeparatorViewAndTitle(int position, ViewGroup view, GridRowItem gridRowItem, String title) {
        ViewHolder holder;
        // A recycled view is reused only when its holder says SEPARATOR; anything else, including
        // a view without a ViewHolder tag, is replaced by a freshly inflated separator.
        if (view == null || !(view.getTag() instanceof ViewHolder)
                || ((ViewHolder) view.getTag()).type != GridRowType.SEPARATOR) {
            view = (ViewGroup) inflater.inflate(R.layout.shop_item_separator, null);
            holder = new ViewHolder();
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // A recycled separator may have stood at another row, so the position is refreshed on each
        // bind.
        holder.position = position;
        holder.type = GridRowType.SEPARATOR;
        TextView tv = (TextView) view.findViewById(R.id.separator_title_text);
        ResType.TEXT.apply(tv, StyleGuide.FG05_01);
        tv.setText(title);
        return view;
    }

    /** A shown new mark is queued, so the section counts as seen when the list is left. */
    protected void setNewMark(ViewGroup view, GridRowItem gridRowItem) {
        View newMark = view.findViewById(R.id.new_mark);
        // History categories never show the mark; otherwise SectionDateHelper decides from the
        // section and the current time.
        if (!categoryModel.isHistoryCategory()
                && SectionDateHelper.isNewMarkVisible(gridRowItem.section, new Date(System.currentTimeMillis()))) {
            newMark.setVisibility(View.VISIBLE);
            addDisableNewMark(gridRowItem.section.getSectionMeta());
        } else {
            newMark.setVisibility(View.GONE);
        }
    }

    /** Only history lists have history new marks. */
    public void disableHistoryNewmark() {
    }

    protected ViewGroup inflateStampView(int position, ViewHolder holder) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.camera_grid_row_common_layout, null);
        ViewGroup itemLayout = (ViewGroup) view.findViewById(R.id.camera_grid_row_item_layout);
        holder.imgIcon = new ImageView[columnsNum];
        holder.stampArray = new Stamp[columnsNum];
        holder.position = position;
        for (int i = 0; i < columnsNum; i++) {
            View itemView = inflater.inflate(R.layout.camera_frame_shop_grid_item_layout, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, itemSize);
            // Each cell has a left margin and the last one also has a right margin, which gives
            // the columnsNum + 1 margins the cell size was computed for.
            lp.setMargins(itemMargin, 0, i == columnsNum - 1 ? itemMargin : 0, 0);
            itemLayout.addView(itemView, lp);
            holder.imgIcon[i] = (ImageView) itemView.findViewById(R.id.grid_item_image);
        }
        view.setTag(holder);
        return view;
    }

    protected ViewHolder getHolderFromTag(int position, ViewGroup view) {
        // Expects the tag to be a ViewHolder built by inflateStampView.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.position = position;
        // The icons' previous bitmaps go to ImageCacheHelper.releaseBitmapInArray before the row
        // is refilled with other stamps.
        ImageCacheHelper.releaseBitmapInArray(holder.imgIcon);
        return holder;
    }

    protected ViewGroup getStampView(int position, ViewGroup view, GridRowItem gridRowItem, View.OnLongClickListener longClickListener) {
        ViewHolder holder;
        // Any view that has a tag is treated as a stamp row; ListView hands back only views of the
        // same view type, which here are built by inflateStampView.
        if (view == null || view.getTag() == null) {
            holder = new ViewHolder();
            view = inflateStampView(position, holder);
        } else {
            holder = getHolderFromTag(position, view);
        }
        holder.type = gridRowItem.type;

        List<Stamp> innerList = gridRowItem.stampList;
        for (int i = 0; i < columnsNum; i++) {
            ImageView icon = holder.imgIcon[i];
            // Unused cells make their parent INVISIBLE rather than GONE, which keeps the cell's
            // space so filled cells stay in their columns; they also clear image, stamp and
            // long-click so a recycled row keeps nothing from before.
            if (i < innerList.size()) {
                ((View) icon.getParent()).setVisibility(View.VISIBLE);
                imageViewSet.add(icon);
                holder.stampArray[i] = innerList.get(i);
                remoteImageDownloader.download(holder.stampArray[i].getThumbImageUrl(), icon);
                // Long presses are enabled only when a listener is given; getView passes null.
                icon.setLongClickable(longClickListener != null);
                icon.setOnLongClickListener(longClickListener);
            } else {
                ((View) icon.getParent()).setVisibility(View.INVISIBLE);
                icon.setImageBitmap(null);
                icon.setLongClickable(false);
                icon.setOnLongClickListener(null);
                holder.stampArray[i] = null;
            }
        }

        View fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img);
        // The fade-out overlay marks the single row that a folded section still shows;
        // section_position_tag stores the row position on the overlay.
        fadeOutView.setVisibility(isFolded(gridRowItem) ? View.VISIBLE : View.GONE);
        fadeOutView.setTag(R.id.section_position_tag, position);
        return view;
    }

    protected boolean isFolded(GridRowItem gridRowItem) {
        SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();
        return sectionMeta != null && sectionMeta.folded;
    }

    protected void setBackgroundColor(ImageView imageView, int colorCode) {
        imageView.setBackgroundColor(colorCode);
    }

    /** The section's representative stamps and a button that opens its detail page. */
    private ViewGroup getDownloadView(final int position, ViewGroup view, final GridRowItem gridRowItem) {
        // Download rows are never recycled: each call builds a new view and holder.
        ViewHolder holder = new ViewHolder();
        view = (ViewGroup) inflater.inflate(R.layout.camera_grid_row_common_layout, null);
        ViewGroup itemLayout = (ViewGroup) view.findViewById(R.id.camera_grid_row_item_layout);
        // Three stamp cells; the button layout fills the fourth slot.
        int itemCount = columnsNum - 1;
        holder.imgIcon = new ImageView[itemCount];
        holder.stampArray = new Stamp[itemCount];
        holder.position = position;
        holder.type = GridRowType.DOWNLOAD;
        List<? extends Stamp> representatives = gridRowItem.section.downloadableRepresentativeStamps;
        for (int i = 0; i < itemCount; i++) {
            View itemView = inflater.inflate(R.layout.camera_frame_shop_grid_item_layout, null);
            // These cells get no margins, unlike the cells of stamp rows.
            itemLayout.addView(itemView, new LinearLayout.LayoutParams(itemSize, itemSize));
            holder.imgIcon[i] = (ImageView) itemView.findViewById(R.id.grid_item_image);
            // When there are fewer representatives than cells, the remaining cells stay
            // transparent and empty.
            if (i < representatives.size()) {
                holder.stampArray[i] = representatives.get(i);
                imageViewSet.add(holder.imgIcon[i]);
                setBackgroundColor(holder.imgIcon[i], gridRowItem.section.getBackgroundColorCode());
                remoteImageDownloader.download(holder.stampArray[i].getThumbImageUrl(), holder.imgIcon[i]);
            } else {
                holder.imgIcon[i].setBackgroundColor(Color.TRANSPARENT);
            }
        }
        View downloadBtnView = inflater.inflate(R.layout.camera_grid_download_btn_layout, null);
        itemLayout.addView(downloadBtnView);
        downloadBtnView.findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSectionDetail(gridRowItem.section);
            }
        });
        view.setTag(holder);
        return view;
    }

    /** The detail pages of every section of the category, opening on the given one. */
    private void openSectionDetail(StampSectionSummary section) {
        NStatHelper.sendEvent(categoryModel.getDecoEditType(), nClickAreaCode, "select", String.valueOf(section.sectionId));
        // The ids are read fresh from StampShopHelper, not from sectionItemList.
        List<StampSectionSummary> list = StampShopHelper.getSectionSummaries(categoryModel.getCategoryId());
        long[] ids = new long[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i).sectionId;
        }
        // With no sections returned, the tapped section alone is passed, so the id list is never
        // empty.
        if (ids.length == 0) {
            ids = new long[] { section.sectionId };
        }
        AbstractShopSectionDetailActivity.startActivity(owner,
                categoryModel.makeParam(ids, section.sectionId),
                StampShopSectionDetailActivity.class);
    }

    private View getEmptyView() {
        // The purchased tab uses its own empty layout, whose button runs the restore listener;
        // both layouts take the category's grid height.
        int resourceId = categoryModel.isPurchasedCategory() ? R.layout.shop_item_purchased_empty_layout
                : R.layout.camera_frame_shop_empty_layout;
        View emptyView = inflater.inflate(resourceId, null);
        if (categoryModel.isPurchasedCategory()) {
            emptyView.findViewById(R.id.download_btn).setOnClickListener(onRestoreClickListener);
        }
        emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, categoryModel.getGridHeight()));
        return emptyView;
    }

    private View getErrorView(int position) {
        ErrorType.ErrorTypeWithException error = categoryModel.getReservedErrorType();
        View errorView = inflater.inflate(R.layout.camera_error_layout, null);
        ((TextView) errorView.findViewById(R.id.error_text)).setText(error.buildMessage(owner.getResources()));
        // A zero resource id means no image or no custom button text, which leaves the layout's
        // defaults.
        if (error.errorType.imageResId != 0) {
            ((ImageView) errorView.findViewById(R.id.error_image)).setImageResource(error.errorType.imageResId);
        }
        ViewHolder holder = new ViewHolder();
        holder.position = position;
        holder.type = GridRowType.ERROR;
        errorView.setTag(holder);
        Button refreshBtn = (Button) errorView.findViewById(R.id.refresh_btn);
        if (error.errorType.btnTextResId != 0) {
            refreshBtn.setText(error.errorType.btnTextResId);
        }
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(categoryModel.getDecoEditType(), nClickAreaCode, "refreshbutton");
                // Retrying calls owner.refresh with true, unlike the refresh with false after a
                // section is deleted.
                owner.refresh(true);
            }
        });
        errorView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, categoryModel.getGridHeight()));
        return errorView;
    }

    /** History lists remove one stamp; the shop lists hold no history. */
    public void remove(Stamp stamp, HistoryType historyType) {
    }

    public void removeAll(HistoryType historyType, long sectionId) {
    }

    /**
     * Deletes the downloaded section's files (an expired one counts as deleted), then refreshes
     * the tabs.
     */
    public void deleteSectionDetail(final StampSectionSummary section) {
        final StampSectionDetailBoImpl sectionBo = new StampSectionDetailBoImpl();
        final long sectionId = section.getSectionId();

        SimpleProgressAsyncTask runner = new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {
            private boolean result = false;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // The delete counts as done when the section loads or turns out to be expired;
                // both cases cancel its download through the same Bo. Other exceptions show the
                // temporary-error toast and leave result false. The value returned is whatever the
                // listener has set by the time load returns.
                sectionBo.load(sectionId, section.isPurchasedAndValid(), new OnLoadListener() {
                    @Override
                    public void onException(Exception exception) {
                        if (exception instanceof SectionExpiredException) {
                            sectionBo.cancelDownload(sectionId);
                            result = true;
                        } else {
                            CustomToastHelper.showExceptionTemporalError(owner);
                        }
                    }

                    @Override
                    public void onDataLoaded() {
                        sectionBo.cancelDownload(sectionId);
                        result = true;
                    }
                });
                return result;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // The tabs are refreshed only after a successful delete.
                if (result) {
                    owner.refresh(false);
                }
            }
        });
        runner.executeOnMultiThreaded();
    }

    /** The separator row of the saved section when the saved category is this list's; else 0. */
    @Override
    public int getItemPosition(TabScrollPosition currentScrollPosition) {
        // A saved position from another category starts this list at the top.
        if (!categoryModel.getCategoryId().equals(currentScrollPosition.stampCategoryId)) {
            return 0;
        }
        for (int i = 0; i < gridRowItemList.size(); i++) {
            GridRowItem item = gridRowItemList.get(i);
            // The first row with the saved section id is that section's separator, since
            // makeOverallList adds the separator before the section's other rows.
            if (item.section.getSectionId() == currentScrollPosition.sectionId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The ordinals double as ListView view types, so reordering or adding values changes the types
     * and the count that getViewTypeCount reports.
     */
    public enum GridRowType {
        SEPARATOR,
        STAMP,
        PHOTO_STAMP,
        PHOTO_STAMP_EXTERNAL,
        DRAW_STAMP,
        GOODS,
        DOWNLOAD,
        EMPTY,
        ERROR,
        LAST_ROW_SPACE,
        RESTORE;
    }

    /**
     * One list row. Shop rows carry their section; history rows carry a generic section id, the
     * history type and, for other apps' photo stamps, the section title.
     */
    public class GridRowItem {
        public List<Stamp> stampList = new ArrayList<Stamp>();
        public GridRowType type;
        public StampSectionSummary section;
        public long genericId;
        public HistoryType historyType;
        public String sectionTitle;
        public boolean newmarkable;

        /**
         * Shop rows: the section supplies the name, meta, stamps and representatives used when
         * binding.
         */
        GridRowItem(GridRowType type, StampSectionSummary section) {
            this.type = type;
            this.section = section;
        }

        /**
         * Rows without a shop section get an empty StampSectionSummary, so code that reads section
         * never finds null.
         */
        GridRowItem(GridRowType type, long genericId, HistoryType historyType) {
            this.type = type;
            this.section = new StampSectionSummary();
            this.genericId = genericId;
            this.historyType = historyType;
        }

        public void setNewmarkable(boolean newmarkable) {
            this.newmarkable = newmarkable;
        }

        public void setSectionTitle(String sectionTitle) {
            this.sectionTitle = sectionTitle;
        }
    }

    /** The child views of one row; which arrays are filled depends on the row type. */
    public class ViewHolder {
        /**
         * Row position at the last bind; it is updated whenever the view is reused.
         */
        public int position;
        public ImageView[] imgIcon;
        public Stamp[] stampArray;
        public GridRowType type;
    }
}

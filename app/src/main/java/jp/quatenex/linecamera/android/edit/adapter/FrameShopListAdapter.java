/*
 * Builds and renders the rows of a list of frame sections for one shop category, where each list
 * row is a whole grid row of frame thumbnails or a one-off row such as a section header, download
 * row, expiry notice, empty state or error panel. refreshList loads the category's section
 * summaries, and makeOverallList then flattens them into gridRowItemList as typed GridRowItem
 * entries. getView turns each entry into a view chosen by its GridRowType, recycling views through
 * ViewHolder tags. Column count and item sizes are computed once from the display width in the
 * constructor, and every row builder relies on them. Thumbnail loading, one-row-ahead preloading
 * and the download and delete actions all work from gridRowItemList by row position.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.helper.ImageDownloaderListenerImpl;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.FrameShopListActivity;
import jp.quatenex.linecamera.android.activity.FrameShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.param.FrameShopListParam;
import jp.quatenex.linecamera.android.common.adapter.NewMarkAdapter;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.RoundedGradientBgHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.adapter.newmark.DaoNewMarkDisabler;
import jp.quatenex.linecamera.android.edit.attribute.ItemPositionAware;
import jp.quatenex.linecamera.android.edit.helper.FrameShopHelper;
import jp.quatenex.linecamera.android.edit.helper.SectionDateHelper;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.edit.model.ErrorType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.TabScrollPosition;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.FrameSectionDetailBoImpl;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.SectionDetailBo;
import jp.quatenex.linecamera.android.resource.exception.SectionExpiredException;
import jp.quatenex.linecamera.android.resource.model.AbstractMarketAwareSection;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;
import jp.quatenex.linecamera.android.resource.model.BannerImageHolder;
import jp.quatenex.linecamera.android.resource.model.DownloadStatus;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.frame.DownloadableRepresentativeFrame;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCombinedType;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;

/**
 * Adapter whose items are GridRowItem rows rather than single frames; the grid look comes from
 * each FRAME or DOWNLOAD row holding columnsNum cells side by side.
 */
@SuppressLint("InflateParams")
public class FrameShopListAdapter extends NewMarkAdapter<SectionMeta> implements ItemPositionAware {
    /**
     * Number of rows preloaded above or below the visible edge, and also the size of every
     * ViewHolder.preloadedImageViews array.
     */
    protected static final int PRELOAD_SIZE = 1;

    /**
     * Flattened row model read by getView, getCount and the click handlers; makeOverallList swaps
     * in a new list each time rather than clearing the old one.
     */
    public ArrayList<GridRowItem> gridRowItemList = new ArrayList<GridRowItem>();
    /**
     * Every thumbnail ImageView bound by getFrameView, downloadThumb or reservePreload is added
     * here; as a HashSet it holds each view once, however often that view is recycled.
     */
    public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();
    /**
     * Only the preload ImageViews; doPreload releases their bitmaps before loading new neighbour
     * rows into them.
     */
    public HashSet<ImageView> imageViewSetForPreload = new HashSet<ImageView>();

    /**
     * Section summaries for the current category, filled by refreshList and read by
     * makeOverallList.
     */
    protected List<FrameSectionSummary> sectionItemList = new ArrayList<FrameSectionSummary>();
    public FrameShopListParam categoryModel;
    public DownloadSectionThumbListener downloadSectionThumbListener = new DownloadSectionThumbListener();
    protected ImageDownloader remoteImageDownloader;
    protected FrameShopListActivity owner;

    private View.OnClickListener onRestoreClickListener;

    protected int columnsNum;
    protected int itemMarginLeftRight;
    protected int itemMarginTopBottom;
    protected int itemPaddingRight;
    protected int itemWidth;
    protected int itemHeight;
    /**
     * Area code sent with every NStatHelper event this adapter fires.
     */
    private String nClickAreaCode;
    private final LayoutInflater inflater;
    private final FrameOverviewBo overviewBo;

    /**
     * initNumColumns must run before any row view is built, because the cell arrays and layout
     * sizes all depend on columnsNum, itemWidth and itemHeight.
     */
    public FrameShopListAdapter(FrameShopListActivity owner, FrameShopListParam categoryModel, ImageDownloader remoteImageDownloader) {
        this.owner = owner;
        this.categoryModel = categoryModel;
        this.remoteImageDownloader = remoteImageDownloader;

        nClickAreaCode = "cmr_fsc";
        inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initNumColumns(owner);

        BeanContainer container = BeanContainerImpl.instance();
        overviewBo = container.getBean(FrameOverviewBo.class);

        // Registers a DAO-backed disabler with the base NewMarkAdapter; setNewMark later feeds it
        // the sections whose new mark was shown.
        addNewMarkDisabler(new DaoNewMarkDisabler<>());
    }

    public void setOnRestoreClickListener(View.OnClickListener onRestoreClickListener) {
        this.onRestoreClickListener = onRestoreClickListener;
    }

    /**
     * Replaces the section summaries with a fresh query for the category id; call it before
     * makeOverallList, which only reads sectionItemList.
     */
    public void refreshList() {
        sectionItemList.clear();
        List<FrameSectionSummary> sectionList = FrameShopHelper.getSectionSummaries(categoryModel.getCategoryId());
        sectionItemList.addAll(sectionList);
    }

    /**
     * Computes the column count and cell size from the display width. Example: display 1080px,
     * design width 300px gives 1080 / 300 = 3 columns; with side margin 20 and interval 10,
     * marginWidth = 20*2 + 10*2 = 60, so each cell is (1080 - 60) / 3 = 340px wide and 340 * 4 / 3
     * = 453px tall.
     */
    private void initNumColumns(Activity owner) {
        // interval and margin
        int itemWidth = owner.getResources().getDimensionPixelSize(R.dimen.frame_grid_item_design_width);
        // A zero dimension would mean a missing resource, and a zero design width would also make
        // the column division below throw.
        AssertException.assertTrue(itemWidth != 0);

        int itemIntervalRight = owner.getResources().getDimensionPixelSize(R.dimen.frame_grid_item_interval_right);
        AssertException.assertTrue(itemIntervalRight != 0);

        int itemMarginLeftRight = owner.getResources().getDimensionPixelSize(R.dimen.frame_grid_item_margin_left_right);
        AssertException.assertTrue(itemMarginLeftRight != 0);

        int itemMarginTopBottom = owner.getResources().getDimensionPixelSize(R.dimen.frame_grid_item_margin_top_bottom);
        AssertException.assertTrue(itemMarginTopBottom != 0);

        Display display = owner.getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        // Integer division rounds down, so leftover width is spread into the cells rather than
        // adding a column; a display narrower than one design width yields 0 columns and the
        // itemWidth division would then throw.
        columnsNum = displayWidth / itemWidth;
        itemPaddingRight = itemIntervalRight;
        this.itemMarginLeftRight = itemMarginLeftRight;
        this.itemMarginTopBottom = itemMarginTopBottom;
        int marginWidth = itemMarginLeftRight * 2 + itemIntervalRight * (columnsNum - 1);// including padding space
        this.itemWidth = (displayWidth - marginWidth) / columnsNum;

        //指定アスペクト比
        itemHeight = this.itemWidth * 4 / 3;

        //フレームの履歴の表示数をセット
        HistoryType.FRAME.max = columnsNum * HistoryType.FRAME.maxLine;
    }

    /**
     * Callback for makeOverallList; both branches of that method call onFinish before they return.
     */
    public static interface OnMakeOverallListListener {
        void onFinish();
    }

    /**
     * Builds the row list in display order: for each section a SEPARATOR followed by its sub-rows,
     * then a trailing LAST_ROW_SPACE (plus RESTORE in the purchased category). A single ERROR row
     * replaces everything when an error is reserved and no sections exist, and a single EMPTY row
     * is used when every section was skipped or none existed.
     */
    public void makeOverallList(final OnMakeOverallListListener listener) {
        gridRowItemList = new ArrayList<GridRowItem>();

        if (categoryModel.getReservedErrorType() != ErrorType.NO_ERROR && sectionItemList.isEmpty()) {
            GridRowItem rowItem = new GridRowItem(GridRowType.ERROR, new FrameSectionSummary());
            gridRowItemList.add(rowItem);
            listener.onFinish();
        } else {
            for (FrameSectionSummary section : sectionItemList) {
                SectionMeta sectionMeta = section.getSectionMeta();

                // The expiry skip applies only outside the purchased category, so purchased
                // sections stay listed after their downloadable period ends.
                if (!categoryModel.isPurchasedCategory()) {
                    // タイムアウトチェック
                    if (SectionDateHelper.isDownloadableExpired(section)) {
                        // An expired section gets no rows at all; its last-read date is reset
                        // before it is skipped.
                        resetLastReadDate(sectionMeta);
                        continue;
                    }
                }

                GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, section);
                gridRowItemList.add(rowItem);

                insertSubGridRow(section);

                if (section.getSectionMeta().folded) {

                } else {

                }
            }

            // Empty here means no section produced even a separator, so the EMPTY row is the only
            // row and no trailing space is added.
            if (gridRowItemList.isEmpty()) {
                GridRowItem rowItem = new GridRowItem(GridRowType.EMPTY, new FrameSectionSummary());
                gridRowItemList.add(rowItem);
            } else {
                if (categoryModel.isPurchasedCategory()) {
                    gridRowItemList.add(new GridRowItem(GridRowType.LAST_ROW_SPACE, new FrameSectionSummary()));
                    gridRowItemList.add(new GridRowItem(GridRowType.RESTORE, new FrameSectionSummary()));
                } else {
                    GridRowItem rowItem = new GridRowItem(GridRowType.LAST_ROW_SPACE, new FrameSectionSummary());
                    gridRowItemList.add(rowItem);
                }
            }

            listener.onFinish();
        }
    }

    /**
     * Picks the sub-rows for one section: AUTO sections always show their frames; any other
     * download type shows a DOWNLOAD row until the section is downloaded, then either an EXPIRED
     * row (when the meta asks for an expire warning) or its frames.
     */
    protected void insertSubGridRow(FrameSectionSummary section) {
        if (section.getDownloadType() == DownloadType.AUTO) {
            addFrameAndValidRow(section);
        } else {
            // ダウンロードボタンを追加
            SectionMeta sectionMeta = section.getSectionMeta();
            boolean isDownloaded = sectionMeta.isDownloaded();

            if (!isDownloaded) {
                addDownloadRow(section);
            } else {
                if (sectionMeta.needToShowExpireWarnning()) {
                    gridRowItemList.add(new GridRowItem(GridRowType.EXPIRED, section));
                } else {
                    addFrameAndValidRow(section);
                }
            }
        }
    }

    protected void resetLastReadDate(SectionMeta sectionMeta) {
        SectionDateHelper.resetLastReadDate(getResourceType(), sectionMeta);
    }

    /**
     * Packs the section's frames into rows of columnsNum with a MIDDLE_ROW_SPACE between rows.
     * Example with 3 columns and 7 frames: FRAME(3), MIDDLE, FRAME(3), MIDDLE, FRAME(1). A folded
     * section stops when the fourth frame arrives, so it keeps just the first full row. A section
     * with no frames still adds one empty FRAME row.
     */
    private void addFrameAndValidRow(FrameSectionSummary section) {
        // フレーム行を追加
        GridRowItem rowItem = new GridRowItem(GridRowType.FRAME, section);
        for (Frame frame : section.getFrames()) {
            if (rowItem.frameList.size() == columnsNum) {
                if (section.getSectionMeta().folded) {
                    break;
                }
                gridRowItemList.add(rowItem);

                // 途中にスペーサーを追加
                GridRowItem middleRowItem = new GridRowItem(GridRowType.MIDDLE_ROW_SPACE, section);
                gridRowItemList.add(middleRowItem);

                rowItem = new GridRowItem(GridRowType.FRAME, section);
            }
            rowItem.frameList.add(frame);
        }
        // The last, possibly partial, row is only added after the loop, so this line must stay
        // outside it.
        gridRowItemList.add(rowItem);

        // 「有効期間」行を追加
        SectionMeta sectionMeta = section.getSectionMeta();
        // The validity row appears only for time-limited sections that are fully downloaded.
        if (sectionMeta.availableDays > 0
                && sectionMeta.getDownloadStatus() == DownloadStatus.DOWNLOADED) {
            gridRowItemList.add(new GridRowItem(GridRowType.VALID_DATE, section));
        }
    }

    private void addDownloadRow(FrameSectionSummary section) {
        GridRowItem rowItem = new GridRowItem(GridRowType.DOWNLOAD, section);
        gridRowItemList.add(rowItem);
    }

    /**
     * No row is selectable as a list item; clicks are handled by listeners set on the buttons and
     * thumbnails inside each row.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * One view type per GridRowType constant, matched by getItemViewType's ordinal, so a recycled
     * convertView always comes from a row of the same type and the casts to ViewHolder in each
     * builder hold.
     */
    @Override
    public int getViewTypeCount() {
        // view type = GridRowType
        return GridRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        GridRowItem gridRowItem = gridRowItemList.get(position);
        return gridRowItem.type.ordinal();
    }

    @Override
    public final int getCount() {
        return gridRowItemList.size();
    }

    /**
     * Dispatches on the row type; each builder either reuses convertView through its ViewHolder
     * tag or inflates a fresh view.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewGroup view = (ViewGroup) convertView;
        final GridRowItem gridRowItem = gridRowItemList.get(position);

        final View retView;
        switch (gridRowItem.type) {
            case SEPARATOR:
                retView = getSeparatorView(position, view, gridRowItem);
                break;

            case VALID_DATE:
                retView = getValidDateView(position, view, gridRowItem);
                break;

            case FRAME:
                retView = getFrameView(position, view, gridRowItem, null);
                break;

            case DOWNLOAD:
                retView = getDownloadView(position, view, gridRowItem);
                break;

            case EMPTY:
                retView = getEmptyView(position, view, gridRowItem);
                break;

            case EXPIRED:
                retView = getExpiredView(position, view, gridRowItem);
                break;

            case REDOWNLOADABLE_MESSAGE:
                retView = getMessageView(position, view);
                break;

            case LAST_ROW_SPACE:
                retView = getLastRowView(position, view);
                break;

            case MIDDLE_ROW_SPACE:
                retView = getMiddleRowView(position, view);
                break;

            case RESTORE:
                retView = getRestoreView();
                break;

            // ERROR and every type without its own case, such as the banner and goods types,
            // render as the error panel.
            case ERROR:
            default:
                retView = getErrorView(position, view, gridRowItem);
                break;
        }

        return retView;
    }

    /**
     * Inflated fresh on each call, ignoring convertView; the button triggers the listener set
     * through setOnRestoreClickListener.
     */
    private View getRestoreView() {
        View view = inflater.inflate(R.layout.shop_item_purchased_restore, null);
        view.findViewById(R.id.download_btn).setOnClickListener(onRestoreClickListener);

        ResType.BG.apply(view.findViewById(R.id.download_btn), Option.RIPPLE_DEEPCOPY, StyleGuide.SHOP_DOWNLOAD_BTN);
        ResType.TEXT.apply(view.findViewById(R.id.download_btn), StyleGuide.DOWNLOAD_TEXT);

        return view;
    }

    /**
     * Spacer between two frame rows of one section; only the holder's position and type are
     * refreshed on reuse.
     */
    private View getMiddleRowView(int position, ViewGroup view) {
        ViewHolder holder;
        if (view == null) {
            view = (ViewGroup) inflater.inflate(R.layout.camera_frame_shop_grid_middle_row_layout, null);
            holder = new ViewHolder();
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        holder.position = position;
        holder.type = GridRowType.MIDDLE_ROW_SPACE;
        return view;
    }

    private View getLastRowView(int position, ViewGroup view) {
        ViewHolder holder;
        if (view == null) {
            view = (ViewGroup) inflater.inflate(R.layout.shop_item_empty_space, null);
            holder = new ViewHolder();
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        holder.position = position;
        holder.type = GridRowType.LAST_ROW_SPACE;
        return view;
    }

    /**
     * Always inflates a new view, so nothing stale survives from a recycled row, and tags it with
     * a holder that has only position and type set.
     */
    private View getExpiredView(final int position, ViewGroup view, GridRowItem gridRowItem) {
        ViewHolder holder = new ViewHolder();
        ViewGroup expiredView = (ViewGroup) inflater.inflate(R.layout.camera_frame_shop_grid_expired_layout, null);
        TextView tv = (TextView) expiredView.findViewById(R.id.expired_text);
        tv.setText(R.string.frame_expired);
        expiredView.setTag(holder);
        holder.position = position;
        holder.type = GridRowType.EXPIRED;

        Button deleteBtn = (Button) expiredView.findViewById(R.id.expired_delete_btn);
        // The click looks the row up again by the position bound here, logs an "okselect" event
        // with the section id, and then starts the asynchronous delete of that section.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GridRowItem rowItem = gridRowItemList.get(position);
                String sectionId = String.valueOf(rowItem.section.sectionId);

                NStatHelper.sendEvent(
                        categoryModel.getDecoEditType(),
                        nClickAreaCode,
                        "okselect", sectionId);

                GridRowItem gridRowItem = gridRowItemList.get(position);
                deleteSectionDetail(gridRowItem.section);
            }
        });
        ResType.BG.apply(deleteBtn, Option.RIPPLE_DEEPCOPY, StyleGuide.FG01_03);
        ResType.TEXT.apply(deleteBtn, StyleGuide.FG05_01);

        // 期限切れの場合はフェードアウト表示にする
        setFadeOutView(R.id.expired_fadeout_img, position, expiredView, gridRowItem);

        return expiredView;
    }

    private View getMessageView(final int position, ViewGroup view) {
        ViewHolder holder;
        if (view == null) {
            view = (ViewGroup) inflater.inflate(R.layout.camera_general_shop_grid_message_layout, null);
            holder = new ViewHolder();
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        holder.position = position;
        holder.type = GridRowType.REDOWNLOADABLE_MESSAGE;
        return view;
    }

    //セパレータ
    private ViewGroup getSeparatorView(final int position, ViewGroup view, final GridRowItem gridRowItem) {
        ViewGroup separatorViewAndTitle = getSeparatorViewAndTitle(position, view, gridRowItem, gridRowItem.section.name);
        setNewMark(separatorViewAndTitle, gridRowItem);
        final SectionMeta sm = gridRowItem.section.getSectionMeta();

        setSeparatorViewPadding(position, separatorViewAndTitle);

        DownloadType dt = gridRowItem.section.getDownloadType();
        boolean showPopup = (dt == DownloadType.MANUAL && (sm.isDownloaded() || !StringUtils.isEmpty(gridRowItem.section.link)))
                || dt == DownloadType.AUTO;

        SectionPopupHelper.setPopupButton(
                position,
                "",
                separatorViewAndTitle,
                sm.folded,
                dt == DownloadType.AUTO || sm.isDownloaded(),
                showPopup,
                false);

        return separatorViewAndTitle;
    }

    //セパレータ詳細
    protected ViewGroup getSeparatorViewAndTitle(final int position, ViewGroup view, GridRowItem gridRowItem, String title) {
        ViewHolder holder;
        if (view == null) {
            view = (ViewGroup) inflater.inflate(R.layout.shop_item_separator, null);
            holder = new ViewHolder();
            holder.separatorPaddingViewArray = new View[2];
            holder.separatorPaddingViewArray[0] = view.findViewById(R.id.separator_top_padding);
            holder.separatorPaddingViewArray[1] = view.findViewById(R.id.separator_bottom_padding);

            View popupBtn = view.findViewById(R.id.separator_popup_btn);
            View foldUnfoldImg = view.findViewById(R.id.separator_popup_fold_unfold_img);
            ResType.IMAGE.apply(
                    popupBtn, Option.DEEPCOPY,
                    StyleGuide.SHOP_SUB_MORE);
            ResType.BG.apply(
                    foldUnfoldImg, Option.DEEPCOPY,
                    StyleGuide.SHOP_SUB_MORE);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        holder.position = position;
        holder.type = GridRowType.SEPARATOR;
        TextView tv = (TextView) view.findViewById(R.id.separator_title_text);
        ResType.TEXT.apply(tv, StyleGuide.FG05_01);

        if (tv != null) {
            tv.setText(title);
        }
        return view;
    }

    /**
     * Recycled separators must have both paddings reset each time: the bottom one is always shown
     * and the top one is hidden only for the row at position 0, so the first header sits flush
     * with the top.
     */
    private void setSeparatorViewPadding(int position, ViewGroup view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        View paddingTopView = holder.separatorPaddingViewArray[0];
        View paddingBottomView = holder.separatorPaddingViewArray[1];

        paddingBottomView.setVisibility(View.VISIBLE);

        paddingTopView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * When the category says the new mark should show, the section meta is also passed to
     * addDisableNewMark of the base adapter, so display and the disablers stay in step.
     */
    protected void setNewMark(ViewGroup view, GridRowItem gridRowItem) {
        //new マークの可視化
        View newMarkImg = view.findViewById(R.id.new_mark);
        if (categoryModel.isNewmarkVisible(gridRowItem)) {
            newMarkImg.setVisibility(View.VISIBLE);
            addDisableNewMark(gridRowItem.section.getSectionMeta());
        } else {
            newMarkImg.setVisibility(View.GONE);
        }
    }

    //期限表示
    private ViewGroup getValidDateView(int position, ViewGroup view, GridRowItem gridRowItem) {
        ViewHolder holder;
        if (view == null) {
            view = (ViewGroup) inflater.inflate(R.layout.shop_item_valid_date, null);
            holder = new ViewHolder();
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        holder.position = position;
        holder.type = GridRowType.VALID_DATE;

        SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();
        if (sectionMeta.downloadedDate == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            TextView tv = (TextView) view.findViewById(R.id.valid_date_text);
            if (tv != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(sectionMeta.downloadedDate);
                cal.add(Calendar.DATE, sectionMeta.availableDays);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                String date = sdf.format(cal.getTime());
                String dateStr = String.format(owner.getString(R.string.available_days_grid), date);

                tv.setText(dateStr);
            }
        }
        return view;
    }

    /**
     * Binds one row of frame thumbnails. A reused view first has its bitmaps released in
     * getHolderFromTag, then every one of the columnsNum cells is reset to invisible shadow and
     * transparent background before being filled or cleared, so nothing from the previous row
     * shows through.
     */
    protected ViewGroup getFrameView(int position, ViewGroup view, GridRowItem gridRowItem, View.OnLongClickListener longClickListener) {

        ViewHolder holder;
        // A view without a tag has no holder to reuse and is rebuilt.
        if (view == null || view.getTag() == null) {
            holder = new ViewHolder();
            view = inflateFrameView(position, holder);
        }
        else {
            holder = getHolderFromTag(position, view);
        }

        holder.type = GridRowType.FRAME;

        // set image resource
        List<Frame> innerList = gridRowItem.frameList;
        for (int i = 0; i < columnsNum; i++) {
            holder.imgIconShadow[i].setVisibility(View.INVISIBLE);
            holder.imgIcon[i].setBackgroundColor(Color.TRANSPARENT);

            if (i < innerList.size()) {
                // 都度 gridview 内のimageViewに対応するframeがあるとは限らない
                imageViewSet.add(holder.imgIcon[i]);

                holder.frameArray[i] = innerList.get(i);
                // A null or unnamed frame ends the fill; cells after it keep the state set by the
                // reset at the top of this loop.
                if (holder.frameArray[i] == null || holder.frameArray[i].getName() == null) {
                    break; // 一度に追加しているので以降は見ない
                }

                loadFrameThumb(holder.frameArray[i], holder.imgIcon[i]);

                if (longClickListener != null) {
                    holder.imgIcon[i].setLongClickable(true);
                    holder.imgIcon[i].setOnLongClickListener(longClickListener);
                }

                holder.imgIconShadow[i].setVisibility(View.VISIBLE);
                setBackgroundColor(holder.imgIcon[i], gridRowItem.section);
            } else {
                // 使用フレームとフレーム用イメージレイアウトデータが1：1にならないため、レイアウトはあるが画像が存在しない場合がある。
                // 以前に設定された画像をクリア
                holder.imgIcon[i].setImageBitmap(null);
                holder.imgIcon[i].setLongClickable(false);
                holder.imgIcon[i].setOnLongClickListener(null);
                holder.frameArray[i] = null;
            }
        }

        // フェードアウトイメージ設定
        setFadeOutView(R.id.camera_grid_row_fadeout_img, position, view, gridRowItem);

        return view;
    }

    /**
     * Shows the overlay only for folded sections and stores the row position on it under
     * section_position_tag, so the position can be read back from the overlay.
     */
    private void setFadeOutView(int viewId, final int position, ViewGroup view, final GridRowItem gridRowItem) {
        View fadeOut = view.findViewById(viewId);
        int visibility = View.GONE;
        if (isFolded(gridRowItem)) {
            visibility = View.VISIBLE;
        }
        fadeOut.setVisibility(visibility);
        fadeOut.setTag(R.id.section_position_tag, Integer.valueOf(position));
    }

    /**
     * FIT_XY stretches the thumbnail over the cell, and the background is a gradient built from
     * the section's start and end colour codes.
     */
    protected void setBackgroundColor(ImageView imageView, AbstractMarketAwareSection section) {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundDrawable(RoundedGradientBgHelper.getDrawable(section.getBackgroundColorCode(), section.getEndBackgroundColorCode(), 0));
    }

    /**
     * Builds a frame row view with columnsNum cells and tags it with the holder; the fade-out
     * overlay is set to itemHeight so it covers exactly one row of thumbnails.
     */
    protected ViewGroup inflateFrameView(int position, ViewHolder holder) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.camera_grid_row_common_layout, null);
        ViewGroup itemLayout = (ViewGroup) view.findViewById(R.id.camera_grid_row_item_layout);
        holder.imgIconShadow = new View[columnsNum];
        holder.imgIcon = new ImageView[columnsNum];
        holder.frameArray = new Frame[columnsNum];
        holder.position = position;
        for (int i = 0; i < columnsNum; i++) {
            inflateFrameItem(inflater, itemLayout, holder, i, columnsNum - 1);
        }
        //フェードアウトサイズ変更
        View fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img);
        ResType.BG.apply(fadeOutView, R.drawable.list_section_stamp_fadeout_skin_flat, StyleGuide.FG01_04);

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) fadeOutView.getLayoutParams();
        rl.height = itemHeight;
        fadeOutView.setLayoutParams(rl);

        //プリロード用画像領域
        reservePreload(itemLayout, holder);
        view.setTag(holder);

        return view;
    }

    /**
     * Sets margins so a row adds up to the width used in initNumColumns: the first cell takes the
     * side margin on its left and the interval on its right, middle cells take the interval on the
     * right, and the last takes the side margin on the right. With 3 columns that is 20+10, 10,
     * 20, i.e. 60px. With one column, i == 0 wins, so the lone cell gets the interval rather than
     * the side margin on the right.
     */
    protected void inflateFrameItem(final LayoutInflater inflater, final ViewGroup view, final ViewHolder holder, final int i, int max) {
        View itemView = inflater.inflate(R.layout.camera_frame_shop_grid_item_layout, null);
        view.addView(itemView);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemView.getLayoutParams();

        if (i == 0) {
            lp.setMargins(itemMarginLeftRight, 0, itemPaddingRight, 0);
        } else if (i == max) {
            lp.setMargins(0, 0, itemMarginLeftRight, 0);
        } else {
            lp.setMargins(0, 0, itemPaddingRight, 0);
        }

        lp.width = itemWidth;
        lp.height = itemHeight;

        itemView.setLayoutParams(lp);
        holder.imgIconShadow[i] = itemView.findViewById(R.id.grid_item_framelayout);
        holder.imgIcon[i] = (ImageView) itemView.findViewById(R.id.grid_item_image);
    }

    /**
     * Takes the first PRELOAD_SIZE children of the item layout as preload targets, marks each with
     * image_preload_tag, and records them in both view sets so they can be released later.
     */
    private void reservePreload(ViewGroup itemLayout, ViewHolder holder) {
        for (int index = 0; index < PRELOAD_SIZE; index++) {
            holder.preloadedImageViews[index] = (ImageView) itemLayout.getChildAt(index);
            holder.preloadedImageViews[index].setTag(R.id.image_preload_tag, Boolean.valueOf(true));
            imageViewSet.add(holder.preloadedImageViews[index]);
            imageViewSetForPreload.add(holder.preloadedImageViews[index]);
        }
    }

    /**
     * Reusing a holder updates its row position and releases the bitmaps of its cells and preload
     * views before they are rebound.
     */
    protected ViewHolder getHolderFromTag(int position, ViewGroup view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.position = position;
        ImageCacheHelper.releaseBitmapInArray(holder.imgIcon);
        ImageCacheHelper.releaseBitmapInArray(holder.preloadedImageViews);
        return holder;
    }

    ResourceType getResourceType() {
        return ResourceType.FRAME;
    }

    /**
     * Downloads the small vertical combined image only when the frame's section appears in the
     * overview container; otherwise the cell stays without an image after the earlier release.
     */
    private void loadFrameThumb(Frame frame, ImageView v) {
        FrameOverviewContainer overviewContainer = overviewBo.getContainer();
        FrameSectionSummary sectionSummary = overviewContainer.getSectionSummaryMap().get(frame.getSectionId());
        if (sectionSummary != null) {
            remoteImageDownloader.download(frame.getCombinedUrl(FrameCombinedType.VERTICAL_SMALL), v);
        }
    }

    /**
     * Row for a not-yet-downloaded section: columnsNum - 1 representative thumbnails followed by a
     * download button in the last slot. With 3 columns this gives two thumbnails and the button.
     */
    private ViewGroup getDownloadView(int position, ViewGroup view, final GridRowItem gridRowItem) {
        final ViewHolder holder;
        if (view == null || view.getTag() == null) {
            view = (ViewGroup) inflater.inflate(R.layout.camera_grid_row_common_layout, null);
            ViewGroup itemLayout = (ViewGroup) view.findViewById(R.id.camera_grid_row_item_layout);
            int itemCount = columnsNum - 1;
            holder = new ViewHolder();
            holder.imgIconShadow = new View[columnsNum];
            holder.imgIcon = new ImageView[itemCount];
            // Only the thumbnail slots get array entries here, while imgIconShadow is sized for
            // all columns.
            holder.representativeArray = new DownloadableRepresentativeFrame[itemCount];
            holder.position = position;

            for (int i = 0; i < itemCount; i++) {
                View itemView = inflater.inflate(R.layout.camera_frame_shop_grid_item_layout, null);
                itemLayout.addView(itemView);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) itemView.getLayoutParams();

                if (i == 0) {
                    lp.setMargins(itemMarginLeftRight, 0, itemPaddingRight, 0);
                } else if (i == itemCount - 1) {
                    lp.setMargins(0, 0, itemMarginLeftRight, 0);
                } else {
                    lp.setMargins(0, 0, itemPaddingRight, 0);
                }

                lp.width = itemWidth;
                lp.height = itemHeight;
                itemView.setLayoutParams(lp);
                holder.imgIconShadow[i] = itemView.findViewById(R.id.grid_item_framelayout);
                holder.imgIcon[i] = (ImageView) itemView.findViewById(R.id.grid_item_image);
            }

            ViewGroup downloadBtnView = (ViewGroup) inflater.inflate(R.layout.camera_grid_download_btn_layout, null);
            itemLayout.addView(downloadBtnView);

            reservePreload(itemLayout, holder);
            view.setTag(holder);

            ImageButton btn = (ImageButton) downloadBtnView.findViewById(R.id.download_btn);
            ResType.BG.apply(btn, Option.DEEPCOPY, StyleGuide.WHITE, StyleGuide.FG05_01);

        } else {
            holder = getHolderFromTag(position, view);
        }

        //ダウンロードボタン等のクリックを無効化
        ImageButton btn = (ImageButton) view.findViewById(R.id.download_btn);
        btn.setOnClickListener(null);
        for (ImageView tempIv : holder.imgIcon) {
            tempIv.setOnClickListener(null);
        }

        // Tagged as FRAME, not DOWNLOAD, so doPreload and DownloadSectionThumbListener both treat
        // this holder as a thumbnail row.
        holder.type = GridRowType.FRAME;

        downloadThumb(gridRowItem, holder);

        return view;
    }

    /**
     * Fills the columnsNum - 1 thumbnail slots from the section's representative frames; slots
     * beyond the list get a null URL and a transparent background. Every slot is sent to the
     * downloader with downloadSectionThumbListener, which re-enables the row's clicks.
     */
    private void downloadThumb(GridRowItem gridRowItem, ViewHolder holder) {
        List<DownloadableRepresentativeFrame> innerList = gridRowItem.section.downloadableRepresentativeFrames;
        for (int i = 0; i < columnsNum - 1; i++) {
            holder.imgIconShadow[i].setVisibility(View.INVISIBLE);

            String thumbPNGUrl;
            if (i < innerList.size()) {
                holder.imgIconShadow[i].setVisibility(View.VISIBLE);
                imageViewSet.add(holder.imgIcon[i]);

                holder.representativeArray[i] = innerList.get(i);
                if (holder.representativeArray[i] == null) {
                    break; // 一度に追加しているので以降は見ない
                }

                thumbPNGUrl = holder.representativeArray[i].getCombinedUrl(FrameCombinedType.VERTICAL_SMALL);
                setBackgroundColor(holder.imgIcon[i], gridRowItem.section);
            } else {
                thumbPNGUrl = null;
                holder.imgIcon[i].setBackgroundColor(Color.TRANSPARENT);
            }

            remoteImageDownloader.download(thumbPNGUrl, holder.imgIcon[i], downloadSectionThumbListener);
        }
    }

    /**
     * Chooses the empty layout by category: shop, purchased, or the default. The purchased one
     * also gets a restore button using onRestoreClickListener and its own message. The row is
     * given the category's grid height so it fills the list area.
     */
    protected ViewGroup getEmptyView(int position, ViewGroup view, GridRowItem gridRowItem) {
        int resourceId = R.layout.camera_frame_shop_empty_layout;
        if (categoryModel.isShopCategory()) {
            resourceId = R.layout.camera_frame_shop_paid_empty_layout;
        } else if (categoryModel.isPurchasedCategory()) {
            resourceId = R.layout.shop_item_purchased_empty_layout;
        }
        ViewGroup emptyView = (ViewGroup) inflater.inflate(resourceId, null);

        if (categoryModel.isPurchasedCategory()) {
            View downloadButton = emptyView.findViewById(R.id.download_btn);
            ResType.BG.apply(downloadButton, Option.RIPPLE_DEEPCOPY, StyleGuide.SHOP_DOWNLOAD_BTN);
            ResType.TEXT.apply(downloadButton, StyleGuide.DOWNLOAD_TEXT);
            downloadButton.setOnClickListener(onRestoreClickListener);

            ((TextView) emptyView.findViewById(R.id.shop_text_empty)).setText(R.string.frame_purchased_empty);
        }
        emptyView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, categoryModel.getGridHeight()));
        return emptyView;
    }

    /**
     * Error panel built from the reserved error: its message, image and button text come from the
     * error type. Refresh logs a "refreshbutton" event and asks the owner to refresh with true.
     */
    protected ViewGroup getErrorView(int position, ViewGroup view, GridRowItem gridRowItem) {
        ErrorType.ErrorTypeWithException errorTypeWithException = categoryModel.getReservedErrorType();
        ErrorType errorType = errorTypeWithException.errorType;
        ViewGroup errorView = (ViewGroup) inflater.inflate(R.layout.camera_error_layout, null);
        TextView text = (TextView) errorView.findViewById(R.id.error_text);
        text.setText(errorTypeWithException.buildMessage(owner.getResources()));
        ImageView image = (ImageView) errorView.findViewById(R.id.error_image);
        image.setImageResource(errorType.imageResId);

        ViewHolder holder = new ViewHolder();
        errorView.setTag(holder);
        holder.position = position;
        holder.type = GridRowType.ERROR;

        Button refreshBtn = (Button) errorView.findViewById(R.id.refresh_btn);
        refreshBtn.setText(errorType.btnTextResId);
        ResType.BG.apply(StyleGuide.FG02_10, Option.DEFAULT, refreshBtn);
        ResType.IMAGE.apply(StyleGuide.FG05_01_40, image);

        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(
                        categoryModel.getDecoEditType(),
                        nClickAreaCode,
                        "refreshbutton");

                owner.refresh(true);
            }
        });

        errorView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, categoryModel.getGridHeight()));

        return errorView;
    }

    @Override
    public final Object getItem(int position) {
        return gridRowItemList.get(position);
    }

    /**
     * Ids are just positions, so they change whenever makeOverallList rebuilds the rows.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Called with the views at the visible edges; releases the previous preload bitmaps, then
     * loads the row just above the upper view and the row just below the lower view, but only when
     * that edge view is a FRAME-type holder.
     */
    public void doPreload(View upperView, View lowerView) {
        ImageCacheHelper.releaseBitmapInHashSet(imageViewSetForPreload);

        if (upperView != null) {
            ViewHolder holder = (ViewHolder) upperView.getTag();
            if (holder != null && holder.type == GridRowType.FRAME) {
                downloadPreloadImages(holder.position, true, holder.preloadedImageViews);
            }
        }
        if (lowerView != null) {
            ViewHolder holder = (ViewHolder) lowerView.getTag();
            if (holder != null && holder.type == GridRowType.FRAME) {
                downloadPreloadImages(holder.position, false, holder.preloadedImageViews);
            }
        }
    }

    /**
     * Computes neighbour positions outward from the edge row: with position 10 and PRELOAD_SIZE 1,
     * up loads row 9 and down loads row 11. An out-of-range position stops the loop. Only FRAME
     * rows of unfolded sections are used, and each non-blank frame URL is sent to
     * imageViewArray[i].
     */
    private void downloadPreloadImages(final int position, final boolean up, final ImageView[] imageViewArray) {
        for (int i = 0; i < PRELOAD_SIZE; i++) {
            final int preloadPosition;

            if (up) {
                preloadPosition = position - i - 1;
            } else {
                preloadPosition = position + i + 1;
            }

            if (preloadPosition < 0 || preloadPosition >= gridRowItemList.size()) {
                break;
            } else {
                GridRowItem gridRowItem = gridRowItemList.get(preloadPosition);
                if (isPreloadItem(gridRowItem)) {
                    for (Frame frame : gridRowItem.frameList) {
                        if (frame != null) {
                            String thumbUrl = frame.getCombinedUrl(FrameCombinedType.VERTICAL_SMALL);
                            if (!StringUtils.isBlank(thumbUrl)) {
                                remoteImageDownloader.download(thumbUrl, imageViewArray[i]);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isPreloadItem(GridRowItem gridRowItem) {
        return gridRowItem != null && gridRowItem.type == GridRowType.FRAME && !isFolded(gridRowItem);
    }

    /**
     * Reads the fold flag from the row's section meta; folded sections show one frame row under a
     * fade-out overlay and are not preloaded.
     */
    protected boolean isFolded(GridRowItem gridRowItem) {
        SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();
        return sectionMeta.folded;
    }

    public void remove(Frame deleteFrame, HistoryType historyType) {
    }

    public void removeAll(HistoryType historyType) {
    }

    /**
     * Row kinds; the ordinal is used as the list view type, so adding a constant also raises
     * getViewTypeCount.
     */
    public enum GridRowType {
        SEPARATOR,
        FRAME,
        VALID_DATE,
        DOWNLOAD,
        EXPIRED,
        EMPTY,
        ERROR,
        BANNER,
        BANNER_BOTTOM_SPACE,
        GOODS,
        REDOWNLOADABLE_MESSAGE,
        LAST_ROW_SPACE,
        MIDDLE_ROW_SPACE,
        RESTORE;
    }

    /**
     * One list row. Rows that have no real section get a new empty FrameSectionSummary, so section
     * is never null for rows built by these constructors.
     */
    public class GridRowItem {
        public List<Frame> frameList = new ArrayList<Frame>();
        /**
         * Defaults to the shared empty list; only the banner constructor replaces it.
         */
        public List<BannerImageHolder> bannerList = Collections.emptyList();
        public GridRowType type;
        public FrameSectionSummary section;
        public long genericId;

        GridRowItem(GridRowType type, long genericId) {
            this.type = type;
            this.section = new FrameSectionSummary();
            this.genericId = genericId;
        }

        GridRowItem(GridRowType type, List<BannerImageHolder> bannerList) {
            this.type = type;
            this.section = new FrameSectionSummary();
            this.genericId = 0;
            this.bannerList = bannerList;
        }

        GridRowItem(GridRowType type, FrameSectionSummary section) {
            this.type = type;
            this.section = section;
            this.genericId = 0;
        }
    }

    /**
     * Cached per row view through setTag. Only the fields that a given row type's builder fills
     * are set; the rest stay null.
     */
    public class ViewHolder {
        public int position;
        public View[] imgIconShadow;
        public ImageView[] imgIcon;
        public Frame[] frameArray;
        public DownloadableRepresentativeFrame[] representativeArray;
        public View[] separatorPaddingViewArray;
        public GridRowType type;
        /**
         * Preload targets, set by reservePreload and filled by doPreload.
         */
        public ImageView[] preloadedImageViews = new ImageView[PRELOAD_SIZE];
    }

    /**
     * Listener for representative thumbnails in download rows: once an image loads successfully,
     * it enables the row's download button and makes every thumbnail open the section detail.
     */
    public class DownloadSectionThumbListener extends ImageDownloaderListenerImpl {
        public DownloadSectionThumbListener() {
            super(0, owner);
        }

        @Override
        public void onLoadCompleted(ImageView iv, boolean isSuccessful, SafeBitmap safeBitmap) {
            super.onLoadCompleted(iv, isSuccessful, safeBitmap);

            if (isSuccessful) {
                // Walks three parents up from the image view to reach the row view that carries
                // the ViewHolder; this depends on the nesting of the row and item layouts.
                ViewGroup viewGroup = (ViewGroup) iv.getParent().getParent().getParent();
                final ViewHolder holder = (ViewHolder) viewGroup.getTag();

                if (holder != null && holder.type == GridRowType.FRAME) {
                    ImageButton btn = (ImageButton) viewGroup.findViewById(R.id.download_btn);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(downloadBtnListener);

                    for (ImageView tempIv : holder.imgIcon) {
                        tempIv.setOnClickListener(downloadBtnListener);
                    }
                }
            }
        }
    }

    /**
     * Shared click handler for the download button and the representative thumbnails. It finds the
     * row through the same three-level parent walk and logs a "select" event. It then opens the
     * section detail with every section id of the category, re-queried here, and the clicked
     * section id.
     */
    private final View.OnClickListener downloadBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewGroup viewGroup = (ViewGroup) v.getParent().getParent().getParent();
            ViewHolder holder = (ViewHolder) viewGroup.getTag();

            if (holder != null) {
                GridRowItem rowItem = gridRowItemList.get(holder.position);
                String sectionId = String.valueOf(rowItem.section.sectionId);

                NStatHelper.sendEvent(
                        categoryModel.getDecoEditType(),
                        nClickAreaCode,
                        "select",
                        sectionId);

                List<FrameSectionSummary> list = FrameShopHelper.getSectionSummaries(categoryModel.getCategoryId());
                long[] showItemList = new long[list.size()];
                for (int i = 0; i < showItemList.length; i++) {
                    showItemList[i] = list.get(i).sectionId;
                }

                FrameShopSectionDetailActivity.startActivity(
                        owner,
                        categoryModel.makeParam(showItemList, rowItem.section.sectionId),
                        FrameShopSectionDetailActivity.class);
            }
        }
    };

    /**
     * Loads the section detail in a background task and cancels its download. result becomes true
     * when loading succeeds or fails with SectionExpiredException; any other exception shows a
     * temporary error toast. A true result refreshes the owner's tabs and closes any frame preview
     * for that section.
     */
    public void deleteSectionDetail(final FrameSectionSummary section) {
        final SectionDetailBo<? extends AbstractSectionDetail> sectionBo = new FrameSectionDetailBoImpl();
        final long sectionId = section.getSectionMeta().getSectionId();

        SimpleProgressAsyncTask runner = new SimpleProgressAsyncTask(owner, new HandyAsyncCommandEx() {
            private boolean result = false;

            @Override
            public boolean executeExceptionSafely() throws Exception {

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
                if (result) {
                    refreshTabs();
                    closeFramePreviewOnSectionId(sectionId);
                }
            }
        });

        runner.executeOnMultiThreaded();
    }

    /**
     * The owner helpers below do nothing when owner is null; refresh is called with false here,
     * whereas the error panel's button passes true.
     */
    protected void refreshTabs() {
        if (owner != null) {
            owner.refresh(false);
        }
    }

    protected void closeFramePreviewOnForce() {
        if (owner != null) {
            owner.closeFramePreviewOnForce();
        }
    }

    protected void closeFramePreviewOnSectionId(long deletedFrameSectionId) {
        if (owner != null) {
            owner.closeFramePreviewOnSectionId(deletedFrameSectionId);
        }
    }

    protected void closeFramePreviewOnFrameName(String deletedFrameName) {
        if (owner != null) {
            owner.closeFramePreviewOnFrameName(deletedFrameName);
        }
    }

    /**
     * Returns the index of the first row whose section id matches the saved scroll position, but
     * only when this adapter's tab category equals the saved category id; otherwise, or when no
     * row matches, it returns 0.
     */
    @Override
    public int getItemPosition(TabScrollPosition currentScrollPosition) {
        String tabCategoryId = categoryModel.getTabType().getCategoryId();
        for (int i = 0; i < gridRowItemList.size(); i++) {
            if (tabCategoryId.equals(currentScrollPosition.frameCategoryId)) {
                GridRowItem item = gridRowItemList.get(i);
                if (item.section.getSectionId() == currentScrollPosition.sectionId) {
                    return i;
                }
            }
        }
        return 0;
    }
}

/*
 * Drives the popup menu and fold controls for section separators in the stamp shop list. A tap on
 * a separator's popup button builds up to three entries (website, detail, delete) from that row's
 * data and shows them through SectionPopupHelper. Every later action finds its row by reading the
 * ViewHolder tag of the separator stored in popupHelper and indexing adapter.gridRowItemList with
 * its position, so that separator must be recorded before the callbacks run. History categories
 * keep fold state through GenericSectionDBUtil and its map and update it at once. Other categories
 * write the stamp section meta on a background database task and refresh the list when it
 * succeeds.
 */
package jp.quatenex.linecamera.android.edit.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.WebBrowserHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.ShopSectioinHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.AbstractShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.StampShopSectionDetailActivity;
import jp.quatenex.linecamera.android.activity.param.StampShopListParam;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionDBUtil;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.edit.adapter.StampShopListAdapter;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.SectionPopupModel;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

/**
 * Each user action on a separator enters through one of the ShopSectionPopupHandler callbacks; the
 * private helpers only resolve the active row or persist fold state.
 */
public class StampSectionPopupHandler implements ShopSectionPopupHandler {

    private final StampShopListAdapter adapter;

    private final GenericSectionDBUtil genericSectionDBUtil;

    private final SectionPopupHelper popupHelper;

    private final Activity owner;

    private final StampShopListParam categoryModel;

    /**
     * Area code passed as the second argument to every NStatHelper.sendEvent call here; it is set
     * only in the constructor.
     */
    private String nClickAreaCode;

    public StampSectionPopupHandler(Activity owner, StampShopListParam model,
            StampShopListAdapter decoListAdapter,
            ListView listView, GenericSectionDBUtil genericSectionDBUtil) {
        this.owner = owner;
        this.categoryModel = model;
        this.adapter = decoListAdapter;
        this.genericSectionDBUtil = genericSectionDBUtil;
        // The helper is built once from the owning activity and list view, and it holds the
        // separator view of the currently active popup.
        this.popupHelper = new SectionPopupHelper(owner, listView);
        this.nClickAreaCode = "cmr_sss";
    }

    @Override
    public void onClickPopupBtn(View view) {
        view.setSelected(true);
        // The button sits two levels below the separator row, whose tag is the ViewHolder; its
        // position indexes gridRowItemList.
        View separatorView = (View) view.getParent().getParent();
        StampShopListAdapter.ViewHolder holder = (StampShopListAdapter.ViewHolder) separatorView.getTag();

        StampShopListAdapter.GridRowItem gridRowItem = adapter.gridRowItemList.get(holder.position);

        // Each builder returns null when its entry does not apply; they are passed as website,
        // detail and delete, in that order.
        ArrayList<SectionPopupModel> popupTypes = SectionPopupModel.makeSectionPopupTypes(
                getHomepageSectionPopup(gridRowItem.section.link),
                getDetailSection(separatorView), getDeletableSection(separatorView));

        View topPadding = separatorView.findViewById(R.id.separator_top_padding);
        int topPaddingHeight = 0;
        // For the first row the separator's top padding is not counted; for any other row it
        // shifts both bounds down. Example: button top 10, bottom 50, own top padding 4, separator
        // padding 20 gives 34 and 66, or 14 and 46 at position 0.
        if (holder.position != 0) {
            topPaddingHeight = topPadding.getHeight();// separator topPadding
        }
        int rangeTop = view.getTop() + topPaddingHeight + view.getPaddingTop();
        int rangeBottom = (view.getBottom() + topPaddingHeight) - view.getPaddingTop();

        popupHelper.showPopup(view, separatorView, rangeTop, rangeBottom, popupTypes);
    }

    private SectionPopupModel getHomepageSectionPopup(final String link) {

        // No website entry is offered when the section has a blank link.
        if (StringUtils.isBlank(link)) {
            return null;
        } else {
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickPopupHomepageBtn(v);
                }
            };

            return new SectionPopupModel(SectionPopupModel.SectionPopupType.WEBSITE, listener);
        }
    }

    private SectionPopupModel getDeletableSection(View separatorView) {

        SectionPopupModel deleteBtn = null;
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickPopupDeleteBtn(v);
            }
        };

        // History categories always offer delete; other sections offer it only when they are not
        // AUTO downloads and their meta reports them downloaded.
        if (categoryModel.isHistoryCategory()) {
            deleteBtn = new SectionPopupModel(SectionPopupModel.SectionPopupType.DELETE, listener);

        } else {
            StampShopListAdapter.ViewHolder holder = (StampShopListAdapter.ViewHolder) separatorView.getTag();
            StampShopListAdapter.GridRowItem gridRowItem = adapter.gridRowItemList.get(holder.position);

            if (gridRowItem.section.getDownloadType() != DownloadType.AUTO) {
                SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();
                if (sectionMeta.isDownloaded()) {
                    deleteBtn = new SectionPopupModel(SectionPopupModel.SectionPopupType.DELETE, listener);
                }
            }
        }

        return deleteBtn;
    }

    private SectionPopupModel getDetailSection(View separatorView) {

        SectionPopupModel detailBtn = null;

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickPopupDetailBtn(v);
            }
        };

        // History categories never offer detail; other sections offer it when downloaded or when
        // their download type is AUTO.
        if (!categoryModel.isHistoryCategory()) {
            StampShopListAdapter.ViewHolder holder = (StampShopListAdapter.ViewHolder) separatorView.getTag();
            StampShopListAdapter.GridRowItem gridRowItem = adapter.gridRowItemList.get(holder.position);
            SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();

            if (sectionMeta.isDownloaded()
                    || gridRowItem.section.downloadType == DownloadType.AUTO) {
                detailBtn = new SectionPopupModel(SectionPopupModel.SectionPopupType.DETAIL, listener);
            }
        }

        return detailBtn;
    }

    @Override
    public void dismissPopup() {
        popupHelper.dismissPopup();
    }

    @Override
    public void onClickPopupFoldBtn(View view) {
        View separatorView = (View) view.getParent().getParent();
        // Recording the separator first lets getSectionId and getSeparatorView resolve this row.
        popupHelper.setSeparatorView(separatorView);

        String sectionId = getSectionId();
        if (categoryModel.isHistoryCategory()) {
            StampShopListAdapter.ViewHolder holder = (StampShopListAdapter.ViewHolder) getSeparatorView().getTag();
            StampShopListAdapter.GridRowItem gridRowItem = adapter.gridRowItemList.get(holder.position);

            // The in-memory map entry is replaced with a meta marked folded, and updateFold then
            // writes the same state through the util and refreshes the list.
            Map<Long, GenericSectionMeta> genericSectionMap = genericSectionDBUtil.getMap();
            genericSectionMap.put(gridRowItem.genericId, new GenericSectionMeta(
                    gridRowItem.genericId, true));

            updateFold(gridRowItem.genericId, true, genericSectionDBUtil);

        } else {
            NStatHelper.sendEvent(categoryModel.getDecoEditType(), nClickAreaCode, "closeselect",
                    sectionId);

            SectionMeta sectionMeta = getSectionMeta(getSeparatorView());
            // The flag changes in memory at once, while the database write in updateFold runs in
            // the background.
            sectionMeta.folded = true;
            updateFold(sectionMeta.getSectionId(), true, genericSectionDBUtil);
        }
    }

    @Override
    public void onClickPopupUnFoldBtn(View view, boolean fromSeparatorView) {
        // Unfold takes the row position from this tag rather than from a separator's ViewHolder,
        // and does nothing when the tag is absent.
        Object positionTag = view.getTag(R.id.section_position_tag);

        if (positionTag != null) {
            // From a separator, that separator becomes the active one; otherwise the helper
            // records the first visible view and position instead.
            if (fromSeparatorView) {
                View separatorView = (View) view.getParent().getParent();
                popupHelper.setSeparatorView(separatorView);
            } else {
                popupHelper.setFirstVisibleViewAndPosition();
            }

            // The tag must hold an Integer, or this cast throws ClassCastException.
            int position = (Integer) positionTag;
            StampShopListAdapter.GridRowItem gridRowItem;
            if (categoryModel.isHistoryCategory()) {
                gridRowItem = adapter.gridRowItemList.get(position);
                Map<Long, GenericSectionMeta> genericSectionMap = genericSectionDBUtil.getMap();
                genericSectionMap.put(gridRowItem.genericId, new GenericSectionMeta(
                        gridRowItem.genericId, false));

                updateFold(gridRowItem.genericId, false, genericSectionDBUtil);

            } else {
                gridRowItem = adapter.gridRowItemList.get(position);
                String sectionId = String.valueOf(gridRowItem.section.id);
                NStatHelper.sendEvent(categoryModel.getDecoEditType(),
                        nClickAreaCode, "openselect", sectionId);

                SectionMeta sectionMeta = gridRowItem.section.getSectionMeta();
                sectionMeta.folded = false;

                updateFold(gridRowItem.section.id, false, genericSectionDBUtil);
            }

        }
    }

    @Override
    public void onClickPopupDeleteBtn(View view) {
        // The event is sent before the confirmation dialog appears, so it is recorded even if the
        // user then cancels.
        NStatHelper.sendEvent(categoryModel.getDecoEditType(), nClickAreaCode, "deleteselect",
                getSectionId());

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete path is chosen at confirmation time from the category: history rows
                // clear their entries, other sections delete their downloaded content.
                if (categoryModel.isHistoryCategory()) {
                    deleteHistorySection();
                } else {
                    deleteSectionDetail();
                }
            }
        };

        // Purchased sections get a dialog with explicit message and button strings; others use the
        // helper's default dialog.
        if (isPurchasedSection()) {
            popupHelper.showAlertDialogWithDeleteMsg(listener, R.string.delete_message,
                    R.string.alert_delete_message_positive, R.string.alert_common_cancel);

        } else {
            popupHelper.showAlertDialogWithDeleteMsg(listener);
        }

    }

    /**
     * Opens the detail screen for the active separator's section id; unlike the other actions, it
     * sends no NStat event.
     */
    public void onClickPopupDetailBtn(View view) {
        StampSectionSummary sectionSummary = getSectionSummary(getSeparatorView());
        AbstractShopSectionDetailActivity.startActivity(owner,
                ShopSectioinHelper.getSectionDetailParamFromCategoryModel(
                        categoryModel, sectionSummary.id),
                StampShopSectionDetailActivity.class);
    }

    @Override
    public void onClickPopupHomepageBtn(View view) {
        String sectionId = getSectionId();
        NStatHelper.sendEvent(categoryModel.getDecoEditType(), nClickAreaCode, "website",
                sectionId);
        StampShopListAdapter.ViewHolder viewHolder = (StampShopListAdapter.ViewHolder) getSeparatorView().getTag();
        final StampShopListAdapter.GridRowItem gridRowItem = adapter.gridRowItemList.get(viewHolder.position);
        // The link is not checked again here; this entry is only built when the link was not
        // blank.
        WebBrowserHelper.startWebBrowser(owner, gridRowItem.section.link);
    }

    private boolean isPurchasedSection() {
        StampSectionSummary section = getSectionForActivatedPopup();
        // With no section on the active row, the section counts as not purchased, and getSectionId
        // below returns null.
        return null != section ? section.isPurchased() : false;
    }

    private String getSectionId() {
        StampSectionSummary section = getSectionForActivatedPopup();
        return null != section ? String.valueOf(section.id) : null;
    }

    private View getSeparatorView() {
        return popupHelper.getSeparatorView();
    }

    private StampSectionSummary getSectionForActivatedPopup() {
        StampShopListAdapter.ViewHolder holder = (StampShopListAdapter.ViewHolder) popupHelper.getSeparatorView().getTag();
        StampShopListAdapter.GridRowItem gridRowItem = adapter.gridRowItemList.get(holder.position);

        return gridRowItem.section;
    }

    /**
     * sectionId is the row's genericId for history categories and the section id otherwise.
     * History updates run synchronously before the list refresh and rebuild. Other categories
     * write stampSectionMetaDao on a DatabaseAsyncTask, then reload the adapter data, refresh the
     * view and rebuild only in onSucceeded.
     */
    private void updateFold(final long sectionId, final boolean folded,
            GenericSectionDBUtil genericSectionDBUtil) {
        if (categoryModel.isHistoryCategory()) {
            genericSectionDBUtil.update(sectionId, folded);
            popupHelper.refreshListView(adapter);
            updateAdapter();

        } else {
            DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

                @Override
                protected boolean executeDbWork() {
                    // BeanContainerImpl.instance() is called before DBContainer.instance() and its
                    // result is discarded; keep this order when changing the task.
                    BeanContainerImpl.instance();
                    DBContainer dbContainer = DBContainer.instance();
                    dbContainer.stampSectionMetaDao.update(sectionId, folded);

                    return true;
                }

                @Override
                protected void onSucceeded() {
                    adapter.refreshList();
                    popupHelper.refreshListView(adapter);
                    updateAdapter();
                }

            };
            dbTask.execute();
        }
    }

    /**
     * notifyDataSetChanged runs only from onFinish, so the ListView redraws against the finished
     * overall list rather than a partial one.
     */
    private void updateAdapter() {
        adapter.makeOverallList(new StampShopListAdapter.OnMakeOverallListListener() {
            @Override
            public void onFinish() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private StampSectionSummary getSectionSummary(View separatorView) {
        StampShopListAdapter.ViewHolder holder = (StampShopListAdapter.ViewHolder) separatorView.getTag();

        StampShopListAdapter.GridRowItem gridRowItem = adapter.gridRowItemList.get(holder.position);
        return gridRowItem.section;
    }

    private SectionMeta getSectionMeta(View separatorView) {
        return getSectionSummary(separatorView).getSectionMeta();
    }

    private void deleteSectionDetail() {
        StampSectionSummary section = getSectionSummary(getSeparatorView());

        adapter.deleteSectionDetail(section);
        // After the adapter removes the content, the section is saved as unfolded and refreshed
        // through the same path as a fold toggle.
        updateFold(section.id, false, genericSectionDBUtil);
    }

    private void deleteHistorySection() {
        StampShopListAdapter.ViewHolder holder = (StampShopListAdapter.ViewHolder) getSeparatorView().getTag();
        StampShopListAdapter.GridRowItem gridRowItem = adapter.gridRowItemList.get(holder.position);

        long sectionId = gridRowItem.genericId;
        // Equality checks come first, so the three fixed generic ids always map to their own
        // history types. Any other id at or above the external common photo history id uses the
        // row's own historyType, and ids matching none are left untouched. Example: a genericId
        // equal to STAMP_PHOTO_HISTORY's id removes MYSTAMP_PHOTO entries.
        if (sectionId == GenericSectionType.STAMP_HISTORY.getSectionId()) {
            adapter.removeAll(HistoryType.STAMP, sectionId);

        } else if (gridRowItem.genericId == GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId()) {
            adapter.removeAll(HistoryType.MYSTAMP_PHOTO, sectionId);

        } else if (gridRowItem.genericId == GenericSectionType.STAMP_DRAW_HISTORY.getSectionId()) {
            adapter.removeAll(HistoryType.MYSTAMP_BRUSH, sectionId);

        } else if (gridRowItem.genericId >= GenericSectionType.EXTERNAL_COMMON_STAMP_PHOTO_HISTORY
                .getSectionId()) {
            adapter.removeAll(gridRowItem.historyType, sectionId);
        }
    }
}

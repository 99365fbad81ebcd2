/*
 * Builds and shows the history screen of the stamp shop as a grid of sections: used stamps, photo
 * my-stamps, freehand my-stamps, one section per linked external app, and a shared section for
 * external photos without use permission. makeOverallList loads every history list inside a
 * DatabaseAsyncTask into local collections plus the loaded* flags, then onSucceeded copies them
 * into the adapter fields and calls makeGridRows. makeGridRows turns those fields into
 * gridRowItemList, which getView renders by row type. Removal methods edit the in-memory lists,
 * rebuild the rows and notify the view, and most of them also ask the owner activity to refresh.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.StampShopListActivity;
import jp.quatenex.linecamera.android.activity.param.StampShopListParam;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.HistoryNewmarkHelper;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

/**
 * Adapter for the history tab; it keeps its own history lists and rebuilds the inherited
 * gridRowItemList from them whenever they change.
 */
public class StampShopHistoryListAdapter extends StampShopListAdapter {

    /**
     * Stamp history entries, limited to stamps found in the overview container at load time;
     * replaced as a whole by each successful load.
     */
    private List<HistoryDao.HistoryDaoItem> stampHistoryDaoList = new ArrayList<HistoryDao.HistoryDaoItem>();
    /**
     * Filled from the MYSTAMP_PHOTO history; rendered as PHOTO_STAMP rows.
     */
    private List<HistoryDao.HistoryDaoItem> photoHistoryDaoList = new ArrayList<HistoryDao.HistoryDaoItem>(); //フォト
    /**
     * Entries built only from the stored uri of each freehand history item, with no other stamp
     * data.
     */
    private List<HistoryDao.HistoryDaoItem> drawHistoryDaoList = new ArrayList<HistoryDao.HistoryDaoItem>(); //フリーハンド
    /**
     * External photo history grouped by sectionId; AUTH_ON and AUTH_OFF items share this map, and
     * AUTH_OFF items fall under the common external section id.
     */
    private Map<Long, List<HistoryDao.HistoryDaoItem>> externalPhotoHistoryDaoMap = new HashMap<Long, List<HistoryDao.HistoryDaoItem>>(); //フォト（他アプリ連携）

    /**
     * Collects the sections whose new mark was shown so that disableHistoryNewmark can clear them
     * later.
     */
    private HistoryNewmarkHelper historyNewmarkHelper = new HistoryNewmarkHelper();

    private boolean isNewmarkablePhoto; // フォトの新着フラグ
    private boolean isNewmarkableBrush; // フリーハンドの新着フラグ
    /**
     * The loaded* fields are staging values written during makeOverallListAsync and copied into
     * the isNewmarkable* fields only in onSucceeded, so a failed load leaves the shown flags
     * untouched.
     */
    private boolean loadedNewmarkablePhoto;
    private boolean loadedNewmarkableBrush;
    /**
     * Rebuilt as a new map on each load, so onSucceeded hands a fresh map to
     * isNewmarkableExternalPhoto instead of one still being filled.
     */
    private Map<Long, Boolean> loadedNewmarkableExternalPhoto = new HashMap<Long, Boolean>();
    private final BeanContainer container = BeanContainerImpl.instance();
    private Map<Long, Boolean> isNewmarkableExternalPhoto = new HashMap<Long, Boolean>(); // 他アプリ連携の新着フラグ
    private final View.OnLongClickListener longClickListener;

    /**
     * Fold state per section id; a section with no entry counts as unfolded.
     */
    private final Map<Long, GenericSectionMeta> genericSectionMap;

    public StampShopHistoryListAdapter(StampShopListActivity owner, StampShopListParam categoryModel,
            Map<Long, GenericSectionMeta> genericSectionMap, ImageDownloader imageDownloader, View.OnLongClickListener longClickListener) {
        super(owner, categoryModel, imageDownloader);
        this.genericSectionMap = genericSectionMap;
        this.longClickListener = longClickListener;
    }

    @Override
    protected void setNewMark(ViewGroup view, GridRowItem gridRowItem) {
        // The new mark lives in the separator layout; it is hidden with GONE so it takes no space
        // when off.
        View newMarkView = view.findViewById(R.id.new_mark);
        if (isNewmarkVisible(gridRowItem)) {
            newMarkView.setVisibility(View.VISIBLE);
            // Registers this section so that a later disableHistoryNewmark call can clear its new
            // state once it has been shown.
            historyNewmarkHelper.addDisableNewMark(gridRowItem.historyType, gridRowItem.genericId);
        } else {
            newMarkView.setVisibility(View.GONE);
        }
    }

    /*
	 * 新着マークを無効にする *
	 */
    @Override
    public void disableHistoryNewmark() {
        historyNewmarkHelper.disableNewMark();
    }

    /**
     * 新着かをチェックする
     * @return 新着かどうか
     */
    private boolean isNewmarkVisible(GridRowItem gridRowItem) {
        // Reads only the flag set on the row in makeGridRows, and only separator rows have it set
        // in this file.
        return gridRowItem.newmarkable;
    }

    @Override
    public void makeOverallList(OnMakeOverallListListener listener) {
        // The bean is fetched on the calling thread and passed in, so the load works on the same
        // container instance.
        final StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
        // Results are collected in local collections and assigned to the fields only on success,
        // so the adapter keeps its previous rows while loading or after a failure.
        final List<HistoryDao.HistoryDaoItem> stampList = new ArrayList<HistoryDao.HistoryDaoItem>();
        final List<HistoryDao.HistoryDaoItem> photoList = new ArrayList<HistoryDao.HistoryDaoItem>(); // フォト用
        final List<HistoryDao.HistoryDaoItem> drawList = new ArrayList<HistoryDao.HistoryDaoItem>(); // フリーハンド用
        final Map<Long, List<HistoryDao.HistoryDaoItem>> externalPhotoMap = new HashMap<Long, List<HistoryDao.HistoryDaoItem>>(); // フォト（他アプリ連携）用

        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                // Fills the four collections and the loaded* fields; the return value of true
                // reports success without checking what was found.
                makeOverallListAsync(overviewBo, stampList, photoList, drawList, externalPhotoMap);

                return true;
            }

            @Override
            protected void onSucceeded() {
                stampHistoryDaoList = stampList;
                photoHistoryDaoList = photoList;
                drawHistoryDaoList = drawList;
                externalPhotoHistoryDaoMap = externalPhotoMap;
                isNewmarkablePhoto = loadedNewmarkablePhoto;
                isNewmarkableBrush = loadedNewmarkableBrush;
                isNewmarkableExternalPhoto = loadedNewmarkableExternalPhoto;
                // The fields must be assigned before makeGridRows, since it reads only the fields.
                makeGridRows();
                listener.onFinish();
            }

            @Override
            protected void onFailed() {
                // On failure the fields and the listener stay untouched; the user only sees a
                // temporary error toast.
                CustomToastHelper.showExceptionTemporalError(owner);
            }
        };

        dbTask.execute();
    }

    /**
     * Does the database reads for makeOverallList and writes results into the passed collections
     * and the loaded* fields; it does not touch the fields the grid reads.
     */
    private void makeOverallListAsync(StampOverviewBo overviewBo, List<HistoryDao.HistoryDaoItem> stampList,
            List<HistoryDao.HistoryDaoItem> photoList, List<HistoryDao.HistoryDaoItem> drawStampList,
            Map<Long, List<HistoryDao.HistoryDaoItem>> extPhotoMap) {

        DBContainer dbContainer = DBContainer.instance();

        StampOverviewContainer overviewContainer = overviewBo.getContainer();

        List<HistoryDao.HistoryDaoItem> stampDaoHistory = dbContainer.historyDao.getList(HistoryType.STAMP);

        // With no overview container, or an empty one, stampList stays empty and the stamp history
        // section is left out entirely.
        if (overviewContainer != null && overviewContainer.isEmpty() == false) {
            // History order is kept: names are walked in the order the DAO returned them.
            List<String> stampHistory = HistoryDao.HistoryDaoItem.getNameList(stampDaoHistory);
            for (String stampId : stampHistory) {
                Stamp stamp = overviewContainer.getStampById(stampId); // 在庫があるものを取得
                // Ids not found in the container are skipped, so a stamp that is no longer
                // available drops out of the list without an error.
                if (stamp != null) {
                    stampList.add(new HistoryDao.HistoryDaoItem(stamp));
                }
            }
        }

        List<HistoryDao.HistoryDaoItem> photoDaoHistory = dbContainer.historyDao.getMyStampList(HistoryType.MYSTAMP_PHOTO);
        // Reset before both external batches so that the new-mark flags hold only sections from
        // this load.
        loadedNewmarkableExternalPhoto = new HashMap<Long, Boolean>();
        loadedNewmarkablePhoto = HistoryNewmarkHelper.isMyStampNewmarkable(photoDaoHistory);
        if (photoDaoHistory != null && !photoDaoHistory.isEmpty()) {
            photoList.addAll(photoDaoHistory);
        }
        // スタンプ使用許可ある場合
        List<HistoryDao.HistoryDaoItem> authOnDaoHistory = dbContainer.historyDao.getMyStampList(HistoryType.MYSTAMP_PHOTO_AUTH_ON);
        if (authOnDaoHistory != null && !authOnDaoHistory.isEmpty()) {
            for (final HistoryDao.HistoryDaoItem item : authOnDaoHistory) {
                // Groups items by section: the first item of a section creates its list, and later
                // items append to it.
                List<HistoryDao.HistoryDaoItem> list = extPhotoMap.get(item.sectionId);
                if (list == null) {
                    list = new ArrayList<HistoryDao.HistoryDaoItem>();
                }
                list.add(item);
                extPhotoMap.put(item.sectionId, list);
            }
            // Computes the new-mark flag per section from the whole grouped list, not per item.
            for (long section : extPhotoMap.keySet()) {
                List<HistoryDao.HistoryDaoItem> list = extPhotoMap.get(section);
                loadedNewmarkableExternalPhoto.put(section, HistoryNewmarkHelper.isMyStampNewmarkable(list));
            }
        }

        // スタンプ使用許可なしの場合
        List<HistoryDao.HistoryDaoItem> authOffDaoHistory = dbContainer.historyDao.getMyStampList(HistoryType.MYSTAMP_PHOTO_AUTH_OFF);
        if (authOffDaoHistory != null && !authOffDaoHistory.isEmpty()) {
            for (final HistoryDao.HistoryDaoItem item : authOffDaoHistory) {
                // The same grouping as the permitted batch, into the same map, so these items join
                // the lists of any section already present.
                List<HistoryDao.HistoryDaoItem> list = extPhotoMap.get(item.sectionId);
                if (list == null) {
                    list = new ArrayList<HistoryDao.HistoryDaoItem>();
                }
                list.add(item);
                extPhotoMap.put(item.sectionId, list);
            }
            // Recomputes the flag for every section in the map, including those filled by the
            // permitted batch, so each flag reflects the final list of its section.
            for (long section : extPhotoMap.keySet()) {
                List<HistoryDao.HistoryDaoItem> list = extPhotoMap.get(section);
                loadedNewmarkableExternalPhoto.put(section, HistoryNewmarkHelper.isMyStampNewmarkable(list));
            }
        }
        List<HistoryDao.HistoryDaoItem> drawStampDaoHistory = dbContainer.historyDao.getMyStampBrushList();
        // The flag is taken from the DAO items, while the grid gets fresh Stamp objects built
        // below.
        loadedNewmarkableBrush = HistoryNewmarkHelper.isMyStampNewmarkable(drawStampDaoHistory);
        List<String> uriList = HistoryDao.HistoryDaoItem.getNameList(drawStampDaoHistory);
        // 履歴のみを構築
        for (String uri : uriList) {
            // Only the uri is kept as the id and the item is marked non-downloadable; the image is
            // later loaded from that uri by loadDrawStampBitmap.
            Stamp stamp = new Stamp();
            stamp.id = uri;
            stamp.isDownloadableItem = false;
            drawStampList.add(new HistoryDao.HistoryDaoItem(stamp));
        }
    }

    /**
     * Rebuilds gridRowItemList from the fields, always in this order: stamp history, photo,
     * freehand, each external app section, then the common external section; an empty list adds no
     * separator and no rows.
     */
    public void makeGridRows() {
        gridRowItemList = new ArrayList<GridRowItem>();

        if (stampHistoryDaoList.isEmpty() == false) {
            // セパレータ追加
            GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, GenericSectionType.STAMP_HISTORY.getSectionId(),
                    HistoryType.STAMP);
            gridRowItemList.add(rowItem);
            addStampRow(stampHistoryDaoList);
        }

        if (photoHistoryDaoList.isEmpty() == false) {
            // セパレータ追加
            GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId(),
                    HistoryType.MYSTAMP_PHOTO);
            rowItem.setNewmarkable(isNewmarkablePhoto);
            gridRowItemList.add(rowItem);
            // フォト追加
            addPhotoStampRow(photoHistoryDaoList);
        }

        if (drawHistoryDaoList.isEmpty() == false) {
            // セパレータ追加
            GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, GenericSectionType.STAMP_DRAW_HISTORY.getSectionId(),
                    HistoryType.MYSTAMP_BRUSH);
            rowItem.setNewmarkable(isNewmarkableBrush);
            gridRowItemList.add(rowItem);
            // フリーハンド追加
            addDrawStampRow(drawHistoryDaoList);
        }

        if (externalPhotoHistoryDaoMap.isEmpty() == false) {
            boolean hasNonAuthPhotoList = false;
            // External app sections come out in the key order of the HashMap, so their order on
            // screen follows that map rather than load order.
            for (long sectionId : externalPhotoHistoryDaoMap.keySet()) {
                // スタンプ使用非許可の場合 : 共通セクションとして後に追加するためフラグを立てる
                if (sectionId == GenericSectionType.EXTERNAL_COMMON_STAMP_PHOTO_HISTORY.getSectionId()) {
                    // The common section is skipped here so it can be added after every app
                    // section.
                    hasNonAuthPhotoList = true;
                    continue;
                }
                List<HistoryDao.HistoryDaoItem> regPhotoStampList = externalPhotoHistoryDaoMap.get(sectionId);
                if (regPhotoStampList.isEmpty() == false) {
                    // セパレータ追加
                    GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, sectionId, getHistoryTypeOnSectionId(sectionId));
                    // Flag looked up by the same section id used as the map key when it was
                    // computed in makeOverallListAsync.
                    rowItem.setNewmarkable(isNewmarkableExternalPhoto.get(sectionId));
                    // App sections take their title from the first history item of that section.
                    rowItem.setSectionTitle(regPhotoStampList.get(0).sectionTitle);
                    gridRowItemList.add(rowItem);
                    // 追加
                    addExternalPhotoStampRow(regPhotoStampList);
                }
            }

            // スタンプ使用非許可スタンプ : 統合
            if (hasNonAuthPhotoList) {
                // Rows for the shared section of external photos without permission are added
                // last.
                long sectionId = GenericSectionType.EXTERNAL_COMMON_STAMP_PHOTO_HISTORY.getSectionId();
                List<HistoryDao.HistoryDaoItem> regPhotoStampList = externalPhotoHistoryDaoMap.get(sectionId);
                if (regPhotoStampList.isEmpty() == false) {
                    // セパレータ追加
                    GridRowItem rowItem = new GridRowItem(GridRowType.SEPARATOR, sectionId, getHistoryTypeOnSectionId(sectionId));
                    rowItem.setNewmarkable(isNewmarkableExternalPhoto.get(sectionId));
                    // The shared section uses a fixed string resource instead of any item title.
                    rowItem.setSectionTitle(owner.getResources().getString(R.string.external_photo_stamp_common_title));
                    gridRowItemList.add(rowItem);
                    // 追加
                    addExternalPhotoStampRow(regPhotoStampList);
                }
            }
        }
    }

    /**
     * Derives the history type from the section id: ids above the common external id mean AUTH_ON,
     * the common id itself means AUTH_OFF, and any lower id gives null; for example, with a common
     * id of 10, 11 gives AUTH_ON, 10 gives AUTH_OFF and 9 gives null.
     */
    private HistoryType getHistoryTypeOnSectionId(final long sectionId) {
        return sectionId > GenericSectionType.EXTERNAL_COMMON_STAMP_PHOTO_HISTORY.getSectionId() ? HistoryType.MYSTAMP_PHOTO_AUTH_ON : (sectionId == GenericSectionType.EXTERNAL_COMMON_STAMP_PHOTO_HISTORY
                .getSectionId() ? HistoryType.MYSTAMP_PHOTO_AUTH_OFF : null);
    }

    /**
     * Splits one external section into rows of columnsNum stamps; the caller must pass a non-empty
     * list, since section id, type and title come from its first item.
     */
    private void addExternalPhotoStampRow(List<HistoryDao.HistoryDaoItem> regPhotoStampList) {
        long sectionId = regPhotoStampList.get(0).sectionId;
        HistoryType historyType = regPhotoStampList.get(0).historyType;
        boolean isFolded = isFoldedHistory(sectionId);
        GridRowItem rowItem = new GridRowItem(GridRowType.PHOTO_STAMP_EXTERNAL, sectionId, historyType);
        rowItem.setSectionTitle(regPhotoStampList.get(0).sectionTitle);
        List<Stamp> photoStampList = HistoryDao.HistoryDaoItem.getStampList(regPhotoStampList);
        for (Stamp photoStamp : photoStampList) {
            // A new row starts only when the next stamp does not fit; with columnsNum 4 and 10
            // stamps this gives rows of 4, 4 and 2, and with exactly 8 it gives two full rows and
            // no empty one.
            if (rowItem.stampList.size() == columnsNum) {
                // A folded section stops after its first full row, so at most columnsNum stamps
                // are shown.
                if (isFolded) {
                    break;
                }
                gridRowItemList.add(rowItem);
                rowItem = new GridRowItem(GridRowType.PHOTO_STAMP_EXTERNAL, sectionId, historyType);
                rowItem.setSectionTitle(regPhotoStampList.get(0).sectionTitle);
            }
            // Copies only id, package name and raw scale into a new non-downloadable Stamp, so the
            // row does not share objects with the history list.
            Stamp stamp = new Stamp();
            stamp.id = photoStamp.id;
            stamp.packageName = photoStamp.packageName;
            stamp.setScale(photoStamp.getRawScale());
            stamp.isDownloadableItem = false;
            rowItem.stampList.add(stamp);
        }

        // Adds the last row, which may be partial; in a folded section it is the single full first
        // row.
        gridRowItemList.add(rowItem);
    }

    /**
     * Same row splitting as the other add methods, for normal stamps; the historyType of the first
     * item is used for every row, so the list must not be empty.
     */
    private void addStampRow(List<HistoryDao.HistoryDaoItem> stampDaoList) {

        boolean isFolded = isFoldedHistory(GenericSectionType.STAMP_HISTORY.getSectionId());
        HistoryType historyType = stampDaoList.get(0).historyType;
        GridRowItem rowItem = new GridRowItem(GridRowType.STAMP, GenericSectionType.STAMP_HISTORY.getSectionId(), historyType);
        List<Stamp> stampList = HistoryDao.HistoryDaoItem.getStampList(stampDaoList);
        for (Stamp stamp : stampList) {
            if (rowItem.stampList.size() == columnsNum) {
                if (isFolded) {
                    break;
                }
                gridRowItemList.add(rowItem);
                rowItem = new GridRowItem(GridRowType.STAMP, GenericSectionType.STAMP_HISTORY.getSectionId(), historyType);
            }
            // Normal stamps are added as the same objects held in the history list, not copies.
            rowItem.stampList.add(stamp);
        }
        gridRowItemList.add(rowItem);
    }

    /**
     * Photo rows always use the photo history section id and MYSTAMP_PHOTO, whatever the items
     * carry.
     */
    private void addPhotoStampRow(List<HistoryDao.HistoryDaoItem> photoStampDaoList) {
        boolean isFolded = isFoldedHistory(GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId());
        GridRowItem rowItem = new GridRowItem(GridRowType.PHOTO_STAMP, GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId(),
                HistoryType.MYSTAMP_PHOTO);
        List<Stamp> photoStampList = HistoryDao.HistoryDaoItem.getStampList(photoStampDaoList);

        for (Stamp photoStamp : photoStampList) {
            if (rowItem.stampList.size() == columnsNum) {
                if (isFolded) {
                    break;
                }
                gridRowItemList.add(rowItem);
                rowItem = new GridRowItem(GridRowType.PHOTO_STAMP, GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId(),
                        HistoryType.MYSTAMP_PHOTO);
            }

            // Only id and raw scale are copied; loadMyStampBitmap needs just the id to find the
            // image.
            Stamp stamp = new Stamp();
            stamp.id = photoStamp.id;
            stamp.setScale(photoStamp.getRawScale());
            stamp.isDownloadableItem = false;
            rowItem.stampList.add(stamp);
        }

        gridRowItemList.add(rowItem);
    }

    /**
     * Freehand rows reuse the Stamp objects built in makeOverallListAsync, which hold only the uri
     * as id.
     */
    private void addDrawStampRow(List<HistoryDao.HistoryDaoItem> drawDaoList) {
        boolean isFolded = isFoldedHistory(GenericSectionType.STAMP_DRAW_HISTORY.getSectionId());
        GridRowItem rowItem = new GridRowItem(GridRowType.DRAW_STAMP, GenericSectionType.STAMP_DRAW_HISTORY.getSectionId(),
                HistoryType.MYSTAMP_BRUSH);
        List<Stamp> drawList = HistoryDao.HistoryDaoItem.getStampList(drawDaoList);

        for (Stamp stamp : drawList) {
            if (rowItem.stampList.size() == columnsNum) {
                if (isFolded) {
                    break;
                }
                gridRowItemList.add(rowItem);
                rowItem = new GridRowItem(GridRowType.DRAW_STAMP, GenericSectionType.STAMP_DRAW_HISTORY.getSectionId(),
                        HistoryType.MYSTAMP_BRUSH);
            }

            rowItem.stampList.add(stamp);
        }

        gridRowItemList.add(rowItem);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup view = (ViewGroup) convertView;
        GridRowItem gridRowItem = gridRowItemList.get(position);
        if (gridRowItem.type == GridRowType.SEPARATOR) {
            return getSeparatorView(position, view, gridRowItem);
        } else if (gridRowItem.type == GridRowType.PHOTO_STAMP) {
            return getPhotoStampView(position, view, gridRowItem);
        } else if (gridRowItem.type == GridRowType.PHOTO_STAMP_EXTERNAL) {
            return getPhotoStampView(position, view, gridRowItem);
        } else if (gridRowItem.type == GridRowType.DRAW_STAMP) {
            return getDrawStampView(position, view, gridRowItem);
        } else {
            return getStampView(position, view, gridRowItem, longClickListener);
        }
    }

    private View getDrawStampView(int position, ViewGroup view, GridRowItem gridRowItem) {
        ViewHolder holder;
        // A view with no tag has no holder to reuse, so a new one is inflated along with its
        // holder.
        if (view == null || view.getTag() == null) {
            holder = new ViewHolder();
            view = super.inflateStampView(position, holder);
        } else {
            holder = getHolderFromTag(position, view);
        }
        holder.type = GridRowType.DRAW_STAMP;

        List<Stamp> innerList = gridRowItem.stampList;
        // Every column slot is visited, so slots left over from a longer recycled row are reset.
        for (int i = 0; i < columnsNum; i++) {
            if (i >= innerList.size()) {
                ((View) holder.imgIcon[i].getParent()).setVisibility(View.INVISIBLE);
                holder.imgIcon[i].setImageBitmap(null);
                // Long click stays off on empty slots; it is turned on only once a bitmap has
                // loaded.
                holder.imgIcon[i].setOnLongClickListener(null);
                holder.imgIcon[i].setLongClickable(false);
            } else {
                ((View) holder.imgIcon[i].getParent()).setVisibility(View.VISIBLE);
                imageViewSet.add(holder.imgIcon[i]);
                holder.stampArray[i] = innerList.get(i);
                if (holder.stampArray[i] == null || holder.stampArray[i].id == null) {
                    // A missing stamp or id stops the loop, leaving the remaining slots as they
                    // were.
                    break;
                }
                loadDrawStampBitmap(holder, i);
            }
        }

        View fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img);
        // The fade-out overlay marks a folded section; its tag carries the adapter position for
        // whoever handles a tap on it.
        fadeOutView.setVisibility(isFolded(gridRowItem) ? View.VISIBLE : View.GONE);
        fadeOutView.setTag(R.id.section_position_tag, position);
        return view;
    }

    /**
     * Loads the freehand image from the stored uri through MyStampHelper; the callback writes to
     * the holder and column captured here.
     */
    private void loadDrawStampBitmap(ViewHolder viewHolder, int i) {
        String uri = viewHolder.stampArray[i].id;
        MyStampHelper.getBitmapAsync(owner, uri, true, new MyStampHelper.OnMyStampBitmapLoadListener() {
            @Override
            public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                // A null result leaves the slot blank and not long-clickable.
                if (myStampBitmap != null) {
                    viewHolder.imgIcon[i].setImageBitmap(myStampBitmap.getBitmap());
                    // The SafeBitmap is kept on the view so the long-click handler can reach the
                    // loaded image.
                    viewHolder.imgIcon[i].setTag(R.id.safe_bitmap_tag, myStampBitmap);
                    viewHolder.imgIcon[i].setLongClickable(true);
                    viewHolder.imgIcon[i].setOnLongClickListener(longClickListener);
                }
            }

            @Override
            public boolean isShowingProgress() {
                // No progress indicator is shown while each grid image loads.
                return false;
            }
        });
    }

    @Override
    protected ViewGroup getStampView(int position, ViewGroup view, GridRowItem gridRowItem, View.OnLongClickListener longClickListener) {
        // Lets the base class bind the stamps first, then tints each icon with the background
        // color of its section.
        ViewGroup v = super.getStampView(position, view, gridRowItem, longClickListener);
        final BeanContainer container = BeanContainerImpl.instance();
        StampOverviewBo overviewBo = container.getBean(StampOverviewBo.class);
        StampOverviewContainer overviewContainer = overviewBo.getContainer();
        ViewHolder holder = (ViewHolder) v.getTag();
        for (int i = 0; i < columnsNum; i++) {
            // Recycled icon views may still hold a color from another row, so it is reset before
            // any new color is applied.
            holder.imgIcon[i].setBackgroundColor(Color.TRANSPARENT); // リサイクルに伴い不要な色は消しておく
            final Stamp stamp = holder.stampArray[i];
            // Stamps fill the row from the left, so the first empty slot ends the row.
            if (stamp == null) {
                break;
            }
            // A stamp whose section is not in the summary map keeps the transparent background.
            StampSectionSummary section = overviewContainer.getSectionSummaryMap().get(stamp.sectionId);
            if (section != null) {
                setBackgroundColor(holder.imgIcon[i], section.getBackgroundColorCode());
            }
        }
        return v;
    }

    private ViewGroup getSeparatorView(int position, ViewGroup view, GridRowItem gridRowItem) {
        Resources res = owner.getResources();
        String title;
        // A non-blank item title wins; otherwise the built-in sections are told apart by id, and
        // any other id falls back to the freehand title.
        if (StringUtils.isNotBlank(gridRowItem.sectionTitle)) {
            title = gridRowItem.sectionTitle;
        } else if (gridRowItem.genericId == GenericSectionType.STAMP_HISTORY.getSectionId()) {
            title = res.getString(R.string.stamp_narmal_history_section);
        } else if (gridRowItem.genericId == GenericSectionType.STAMP_PHOTO_HISTORY.getSectionId()) {
            title = res.getString(R.string.stamp_mystamp_history_section);
        } else {
            title = res.getString(R.string.stamp_draw_history_section);
        }
        ViewGroup separatorViewAndTitle = getSeparatorViewAndTitle(position, view, gridRowItem, title);
        // Shows the new mark on the separator and registers it for later clearing when the row's
        // flag is set.
        setNewMark(separatorViewAndTitle, gridRowItem);
        setPadding(position, separatorViewAndTitle);

        boolean isFolded = isFoldedHistory(gridRowItem.genericId);
        // The popup button gets the fold state of this section and its inverse as the last two
        // arguments.
        SectionPopupHelper.setPopupButton(position, separatorViewAndTitle, isFolded, isFolded == false);

        return separatorViewAndTitle;
    }

    /**
     * Renders both photo row types; the same view is built for PHOTO_STAMP and
     * PHOTO_STAMP_EXTERNAL, and the holder records which one it shows.
     */
    private ViewGroup getPhotoStampView(int position, ViewGroup view, GridRowItem gridRowItem) {
        ViewHolder holder;
        if (view == null || view.getTag() == null) {
            holder = new ViewHolder();
            view = super.inflateStampView(position, holder);
        } else {
            holder = getHolderFromTag(position, view);
        }
        holder.type = gridRowItem.type;

        List<Stamp> innerList = gridRowItem.stampList;

        for (int i = 0; i < columnsNum; i++) {
            // Slots past the row's stamp count are hidden but keep their space, with image and
            // long click cleared.
            if (i >= innerList.size()) {
                ((View) holder.imgIcon[i].getParent()).setVisibility(View.INVISIBLE);
                holder.imgIcon[i].setImageBitmap(null);
                holder.imgIcon[i].setLongClickable(false);
                holder.imgIcon[i].setOnLongClickListener(null);
            } else {
                ((View) holder.imgIcon[i].getParent()).setVisibility(View.VISIBLE);
                imageViewSet.add(holder.imgIcon[i]);
                holder.stampArray[i] = innerList.get(i);
                if (holder.stampArray[i] == null || holder.stampArray[i].id == null) {
                    // Stops at the first slot without a stamp or id, leaving later slots
                    // untouched.
                    break;
                }
                loadMyStampBitmap(holder, i);
            }
        }

        View fadeOutView = view.findViewById(R.id.camera_grid_row_fadeout_img);
        // Photo rows apply the skinned fade-out drawable each time they are bound, which the
        // freehand rows do not.
        ResType.BG.apply(fadeOutView, R.drawable.list_section_stamp_fadeout_skin_flat, new StyleGuide[] { StyleGuide.FG01_04 });
        fadeOutView.setVisibility(isFolded(gridRowItem) ? View.VISIBLE : View.GONE);
        fadeOutView.setTag(R.id.section_position_tag, position);

        return view;
    }

    /**
     * Loads a photo my-stamp from its id through MyStampHelper; long click is enabled only after a
     * non-null bitmap arrives.
     */
    private void loadMyStampBitmap(ViewHolder holder, int i) {
        String uri = holder.stampArray[i].id;
        MyStampHelper.getBitmapAsync(owner, uri, true, new MyStampHelper.OnMyStampBitmapLoadListener() {
            @Override
            public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                if (myStampBitmap != null) {
                    holder.imgIcon[i].setImageBitmap(myStampBitmap.getBitmap());
                    holder.imgIcon[i].setTag(R.id.safe_bitmap_tag, myStampBitmap);
                    holder.imgIcon[i].setLongClickable(true);
                    holder.imgIcon[i].setOnLongClickListener(longClickListener);
                }
            }

            @Override
            public boolean isShowingProgress() {
                return false;
            }
        });
    }

    private void setPadding(final int position, final ViewGroup view) {
        View paddingTopView = view.findViewById(R.id.separator_top_padding);
        View paddingBottomView = view.findViewById(R.id.separator_bottom_padding);
        paddingBottomView.setVisibility(View.VISIBLE);
        // The first row needs no top gap, so its top padding is removed; every other separator
        // keeps both gaps.
        if (position == 0) {
            paddingTopView.setVisibility(View.GONE);
        } else {
            paddingTopView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isFolded(GridRowItem gridRowItem) {
        return isFoldedHistory(gridRowItem.genericId);
    }

    private boolean isFoldedHistory(final long sectionId) {
        GenericSectionMeta sectionMeta = genericSectionMap.get(sectionId);
        // A section with no metadata entry is treated as unfolded.
        return sectionMeta != null && sectionMeta.folded;
    }

    @Override
    public void remove(final Stamp stamp, final HistoryType type) {
        if (type == HistoryType.MYSTAMP_PHOTO) {
            removePhotoStamp(stamp);
            refresh();
        } else if (type == HistoryType.MYSTAMP_BRUSH) {
            removeDrawStamp(stamp);
            refresh();
        } else if (type == HistoryType.MYSTAMP_PHOTO_AUTH_ON || type == HistoryType.MYSTAMP_PHOTO_AUTH_OFF) {
            removeAuthPhotoStamp(stamp);
            refresh();
        } else {
            removeNormalStamp(stamp);
        }
    }

    private void removeNormalStamp(final Stamp stamp) {
        // Relies on HistoryDaoItem equality: the item built from the stamp must equal the stored
        // one for the removal to have any effect.
        stampHistoryDaoList.remove(new HistoryDao.HistoryDaoItem(stamp));

        // The grid is rebuilt even when nothing was removed.
        makeGridRows();
        notifyDataSetChanged();
    }

    private void removeAuthPhotoStamp(final Stamp stamp) {
        HistoryDao.HistoryDaoItem deleteStamp = null;
        final long sectionId = stamp.sectionId;
        // Only sections at or above the common external id are searched, which covers both the
        // common section and app sections; other ids are ignored.
        if (sectionId >= GenericSectionType.EXTERNAL_COMMON_STAMP_PHOTO_HISTORY.getSectionId()) {
            // The section is looked up by the stamp's own sectionId, so the stamp must carry the
            // id it was grouped under.
            List<HistoryDao.HistoryDaoItem> list = externalPhotoHistoryDaoMap.get(sectionId);
            final List<Stamp> authHistoryList = HistoryDao.HistoryDaoItem.getStampList(list);
            for (Stamp myStamp : authHistoryList) {
                // Matches by stamp id only and removes the first match.
                if (myStamp.id.equals(stamp.id)) {
                    deleteStamp = new HistoryDao.HistoryDaoItem(myStamp);
                    break;
                }
            }
            // Rows are rebuilt only when a matching stamp was found.
            if (deleteStamp != null) {
                list.remove(deleteStamp);
                // Puts back the same list it was read from; an emptied list stays in the map, and
                // makeGridRows skips it.
                externalPhotoHistoryDaoMap.put(sectionId, list);
                makeGridRows();
                notifyDataSetChanged();
            }
        }
    }

    private void removePhotoStamp(final Stamp stamp) {
        HistoryDao.HistoryDaoItem deleteStamp = null;

        List<Stamp> photoHistoryList = HistoryDao.HistoryDaoItem.getStampList(photoHistoryDaoList);
        for (Stamp myStamp : photoHistoryList) {
            // Matching is by id; the item is then removed by HistoryDaoItem equality against the
            // built item.
            if (myStamp.id.equals(stamp.id)) {
                deleteStamp = new HistoryDao.HistoryDaoItem(myStamp);
                break;
            }
        }
        if (deleteStamp != null) {
            photoHistoryDaoList.remove(deleteStamp);
            makeGridRows();
            notifyDataSetChanged();
        }
    }

    private void removeDrawStamp(final Stamp stamp) {
        HistoryDao.HistoryDaoItem deleteStamp = null;
        List<Stamp> drawHistoryList = HistoryDao.HistoryDaoItem.getStampList(drawHistoryDaoList);
        for (Stamp myStamp : drawHistoryList) {
            // Freehand ids are uris, so this compares the uri of the stamp to be removed.
            if (myStamp.id.equals(stamp.id)) {
                deleteStamp = new HistoryDao.HistoryDaoItem(myStamp);
                break;
            }
        }
        if (deleteStamp != null) {
            drawHistoryDaoList.remove(deleteStamp);
            makeGridRows();
            notifyDataSetChanged();
        }
    }

    @Override
    public void removeAll(final HistoryType type, final long sectionId) {
        if (type == HistoryType.STAMP) {
            // The list is cleared before the database delete runs, so the screen empties even if
            // the delete later fails.
            stampHistoryDaoList.clear();
            HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
                @Override
                public boolean executeExceptionSafely() throws Exception {
                    DBContainer dbContainer = DBContainer.instance();
                    // Normal stamp history is cleared through the DAO with a parameter built from
                    // the type alone; sectionId is not used here.
                    dbContainer.historyDao.removeAllHistory(new MyStampHelper.MyStampParam.Builder(type).build());
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    if (result == false) {
                        // A failed delete only shows a toast; the cleared in-memory list is not
                        // restored.
                        CustomToastHelper.showExceptionTemporalError(owner);
                    }
                }
            });
            task.executeOnMultiThreaded();
        } else if (type == HistoryType.MYSTAMP_PHOTO) {
            photoHistoryDaoList.clear();
            MyStampHelper.deleteAllHistory(HistoryType.MYSTAMP_PHOTO, sectionId, false);
        } else if (type == HistoryType.MYSTAMP_BRUSH) {
            drawHistoryDaoList.clear();
            MyStampHelper.deleteAllHistory(HistoryType.MYSTAMP_BRUSH, sectionId, false);
        } else if (type == HistoryType.MYSTAMP_PHOTO_AUTH_OFF) {
            // The shared external section is always removed by the common id, whatever sectionId
            // was passed.
            externalPhotoHistoryDaoMap.remove(GenericSectionType.EXTERNAL_COMMON_STAMP_PHOTO_HISTORY.getSectionId());
            MyStampHelper.deleteAllHistory(HistoryType.MYSTAMP_PHOTO_AUTH_OFF, sectionId, false);
        } else if (type == HistoryType.MYSTAMP_PHOTO_AUTH_ON) {
            // App sections are removed by the passed section id.
            externalPhotoHistoryDaoMap.remove(sectionId);
            MyStampHelper.deleteAllHistory(HistoryType.MYSTAMP_PHOTO_AUTH_ON, sectionId, false);
        }

        // Runs for every type, including one that matches no branch, so the grid is rebuilt and
        // the owner refreshed regardless.
        makeGridRows();
        notifyDataSetChanged();
        refresh();
    }

    private void refresh() {
        // The owner refresh is skipped when there is no owner.
        if (owner != null) {
            owner.refresh(false);
        }
    }
}

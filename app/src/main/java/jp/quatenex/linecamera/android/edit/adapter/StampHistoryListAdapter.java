/*
 * Loads the user's stamp history of one HistoryType from the database and shows each stamp as a
 * square image cell. makeOverallList runs a DatabaseAsyncTask: executeDbWork fills a shared list
 * of HistoryDaoItem, and onSucceeded turns it into the Stamp list the adapter displays. getView
 * tags each cell with its Stamp and asks MyStampHelper for the bitmap. The load callback compares
 * that tag before binding, so a reused cell never shows a stale image. A tap passes the stamp to
 * the activity. A long press asks for confirmation, deletes the history entry and reloads the
 * whole list.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.StampHistoryActivity;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao.HistoryDaoItem;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

public class StampHistoryListAdapter extends BaseAdapter {

    private StampHistoryActivity owner;
    /**
     * Stays null until the first load succeeds, and getCount reports 0 until then.
     */
    private List<Stamp> stampHistoryList;

    private HistoryType stampType;

    public StampHistoryListAdapter(StampHistoryActivity owner, HistoryType type) {
        this.owner = owner;
        stampType = type;
    }

    public void makeOverallList() {
        // Filled in executeDbWork and read in onSucceeded, so it must be final to be captured by
        // both callbacks.
        final List<HistoryDaoItem> historyDaoList = new ArrayList<HistoryDaoItem>();
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                makeOverallListAsync(historyDaoList);
                return true;
            }

            @Override
            protected void onSucceeded() {
                // Replaces the whole list only after the database work succeeds. A failed load
                // keeps the previous list and shows a toast.
                stampHistoryList = addStampRow(historyDaoList);
                notifyDataSetChanged();
            }

            @Override
            protected void onFailed() {
                CustomToastHelper.showExceptionTemporalError(owner);
            }
        };
        dbTask.execute();

    }

    private void makeOverallListAsync(List<HistoryDaoItem> historyDaoList) {
        DBContainer dbContainer = DBContainer.instance();
        // Photo stamps come straight from the stored history items. A null or empty result adds
        // nothing, which leaves the grid empty.
        if (stampType == HistoryType.MYSTAMP_PHOTO) {
            List<HistoryDaoItem> photoDaoHistory = dbContainer.historyDao.getMyStampList(HistoryType.MYSTAMP_PHOTO);
            if (photoDaoHistory != null && !photoDaoHistory.isEmpty()) {
                historyDaoList.addAll(photoDaoHistory);
            }
        } else {
            // Other types read the brush history as names. Each name becomes a Stamp whose id is
            // that name, marked as not downloadable, and is wrapped back into a HistoryDaoItem so
            // both branches share one list type.
            List<HistoryDaoItem> drawStampDaoHistory = dbContainer.historyDao.getMyStampBrushList();
            List<String> drawStampHistory = HistoryDaoItem.getNameList(drawStampDaoHistory);
            for (String uri : drawStampHistory) {
                Stamp stamp = new Stamp();
                stamp.id = uri;
                stamp.isDownloadableItem = false;
                historyDaoList.add(new HistoryDaoItem(stamp));
            }
        }
    }

    private List<Stamp> addStampRow(List<HistoryDaoItem> stampDaoList) {
        return HistoryDaoItem.getStampList(stampDaoList);
    }

    @Override
    public final int getCount() {
        return stampHistoryList == null ? 0 : stampHistoryList.size();
    }

    /**
     * Cells carry their Stamp in the view tag instead, so callers of getItem and getItemId always
     * get null and 0.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(owner);
            // New cells are square, with both sides set to the grid item width dimension.
            final int width = GraphicUtils.getDimensionPixelSize(R.dimen.grid_item_width);
            imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imageView = (ImageView) convertView;
            // Clears the previous stamp's image and listeners so a reused cell stays blank and
            // inactive until its own bitmap loads.
            imageView.setImageDrawable(null);
            imageView.setOnClickListener(null);
            imageView.setOnLongClickListener(null);
        }
        // The tag records which stamp this cell currently shows, and the bitmap callback checks it
        // by reference.
        imageView.setTag(stampHistoryList.get(position));
        loadMyStampBitmap(imageView, stampHistoryList.get(position));
        return imageView;
    }

    private void loadMyStampBitmap(final ImageView imageView, final Stamp stamp) {
        final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                int msgId = R.string.delete_history_msg;
                new CustomAlertDialog.Builder(owner)
                        .contentText(msgId)
                        .positiveText(R.string.alert_delete_history_msg_positive)
                        .positiveStyle(StyleGuide.RED)
                        .positiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 롱클릭시 삭제
                                MyStampHelper.deleteHistory(stampType, stamp, false);
                                // Clearing first makes getCount return 0 until the reload
                                // finishes. The activity's more button is then updated for the
                                // change.
                                stampHistoryList.clear();
                                makeOverallList();
                                owner.updateMoreBtn();
                            }
                        })
                        .negativeText(R.string.alert_common_cancel)
                        .show();
                return true;
            }
        };
        // The bitmap is looked up by stamp.id, which for brush stamps is the stored name.
        MyStampHelper.getBitmapAsync(owner, stamp.id, true, new MyStampHelper.OnMyStampBitmapLoadListener() {

            @Override
            public boolean isShowingProgress() {
                return false;
            }

            @Override
            public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                // If the cell was reused for another stamp while loading, the tag differs and the
                // result is dropped. A null bitmap also leaves the cell blank.
                if (myStampBitmap != null && imageView.getTag() == stamp) {
                    // Tap and long-press handlers are attached only after a bitmap arrives, so a
                    // cell whose image never loads cannot be selected or deleted.
                    imageView.setOnLongClickListener(longClickListener);
                    imageView.setImageBitmap(myStampBitmap.getBitmap());
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (stampType == HistoryType.MYSTAMP_PHOTO) {
                                owner.onSelectPhotoStamp(stamp);
                            } else {
                                owner.onSelectDrawStamp(stamp);
                            }
                        }
                    });
                }
            }
        });

    }

}

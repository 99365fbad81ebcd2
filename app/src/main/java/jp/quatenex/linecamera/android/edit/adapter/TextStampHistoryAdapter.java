/*
 * Turns the text history into rows for a list: a header row, stored as null, then, unless the
 * history section is folded, one row of up to COLUMNS stamp names for each COLUMNS history
 * entries. getView inflates the header or a row of icons from that list and reuses convertView
 * when it gets one. For each filled slot it starts an asynchronous thumbnail load, and the uri tag
 * on the icon keeps a late load from drawing into a row that has been recycled.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.edit.helper.FontListHelper;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.font.TextHistory;

/**
 * The text history grid: a foldable "history" separator and rows of COLUMNS thumbnails of the
 * text stamps made before. An icon's third parent is the row, whose tag is the holder with the
 * stamps' uris, so the screen finds the text of a tapped icon.
 */
public class TextStampHistoryAdapter extends BaseAdapter {

    static final int COLUMNS = 4;
    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_ROW = 1;

    public static class MyStampViewHolder {
        public ImageView[] imgIconArray;
        public String[] uriArray;
    }

    /**
     * Gains each icon that is bound to a stamp and is never cleared here, so as a HashSet it holds
     * each recycled icon once.
     */
    public final HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

    private final Activity owner;
    private final Map<Long, GenericSectionMeta> genericSectionMap;
    private final View.OnLongClickListener longClickListener;
    /** Rows: null is the separator, otherwise the uris of one row. */
    private final List<String[]> rows = new ArrayList<String[]>();

    public TextStampHistoryAdapter(Activity owner, List<TextHistory> textHistoryList, Map<Long, GenericSectionMeta> genericSectionMap,
                                   FontListHelper fontListHelper, View.OnLongClickListener longClickListener) {
        this.owner = owner;
        this.genericSectionMap = genericSectionMap;
        this.longClickListener = longClickListener;
        makeOverallList(textHistoryList, fontListHelper);
    }

    /**
     * Rebuilds rows from scratch. For example, 10 entries give the header plus rows of 4, 4 and 2,
     * so getCount is 4, and the last row's two null slots are hidden in getView.
     */
    public void makeOverallList(List<TextHistory> textHistoryList, FontListHelper fontListHelper) {
        rows.clear();
        // A null or empty history gives zero rows, so not even the header is shown.
        if (textHistoryList == null || textHistoryList.isEmpty()) {
            return;
        }
        rows.add(null);
        // When the section is folded, only the header stays, so the section remains visible while
        // its stamps are hidden.
        if (SeparatorBinder.isFolded(genericSectionMap, GenericSectionType.TEXT_HISTORY.getSectionId())) {
            return;
        }
        for (int i = 0; i < textHistoryList.size(); i += COLUMNS) {
            String[] row = new String[COLUMNS];
            // The i + j bound stops the last row at the final entry and leaves its other slots
            // null.
            for (int j = 0; j < COLUMNS && i + j < textHistoryList.size(); j++) {
                row[j] = textHistoryList.get(i + j).name;
            }
            rows.add(row);
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) == null ? TYPE_SEPARATOR : TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String[] row = rows.get(position);
        LayoutInflater inflater = LayoutInflater.from(owner);
        if (row == null) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.camera_section_separator_item, parent, false);
            }
            long sectionId = GenericSectionType.TEXT_HISTORY.getSectionId();
            // The folded state is read from the map on every bind, so the header always matches
            // what makeOverallList built.
            SeparatorBinder.bind((ViewGroup) convertView, sectionId, owner.getString(R.string.text_font_section_history),
                    SeparatorBinder.isFolded(genericSectionMap, sectionId), true, true);
            return convertView;
        }
        MyStampViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.camera_brush_grid_row_item, parent, false);
            holder = new MyStampViewHolder();
            holder.imgIconArray = new ImageView[]{
                    (ImageView) convertView.findViewById(R.id.brush_grid_icon_1),
                    (ImageView) convertView.findViewById(R.id.brush_grid_icon_2),
                    (ImageView) convertView.findViewById(R.id.brush_grid_icon_3),
                    (ImageView) convertView.findViewById(R.id.brush_grid_icon_4)};
            holder.uriArray = new String[COLUMNS];
            convertView.setTag(holder);
        } else {
            holder = (MyStampViewHolder) convertView.getTag();
        }
        // Every slot is rewritten, including uriArray, because a recycled row may still carry
        // another row's stamps.
        for (int i = 0; i < COLUMNS; i++) {
            final ImageView icon = holder.imgIconArray[i];
            final String uri = row[i];
            holder.uriArray[i] = uri;
            // The old drawable is cleared so the previous stamp's thumbnail does not show while
            // the new one loads.
            icon.setImageDrawable(null);
            if (uri == null) {
                icon.setVisibility(View.INVISIBLE);
                // An empty slot drops its long-click listener so a hidden icon does not keep the
                // previous stamp's handler.
                icon.setOnLongClickListener(null);
                continue;
            }
            icon.setVisibility(View.VISIBLE);
            icon.setOnLongClickListener(longClickListener);
            // The tag records which uri this icon now stands for; the load callback compares
            // against it.
            icon.setTag(R.id.text_history_uri_tag, uri);
            imageViewSet.add(icon);
            MyStampHelper.getBitmapAsync(owner, uri, true, new MyStampHelper.OnMyStampBitmapLoadListener() {
                @Override
                public boolean isShowingProgress() {
                    return false;
                }

                @Override
                public void onBitmapLoaded(SafeBitmap bitmap) {
                    if (bitmap == null) {
                        return;
                    }
                    // the row may have been reused for other stamps meanwhile
                    if (uri.equals(icon.getTag(R.id.text_history_uri_tag))) {
                        ImageCacheHelper.setSafeBtimapInImageView(bitmap, icon);
                    }
                    // The bitmap is released after it is used or skipped.
                    bitmap.release();
                }
            });
        }
        return convertView;
    }
}

/*
 * Turns a flat list of brush items into list rows for one brush tab. An item without a unique name
 * opens a section. makeOverallList groups the items into a separator row per section and rows of
 * up to COLUMNS brushes, skipping the brushes of folded sections. getView binds each row from that
 * list. The rows change only when makeOverallList runs, so new items or a changed fold state must
 * go through it before the list is redrawn. removeHistory derives a filtered copy of the current
 * items that can be passed back to makeOverallList.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.adapter.NewMarkAdapter;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.edit.brush.BrushGridItem;
import jp.quatenex.linecamera.android.edit.brush.BrushTabType;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;

/**
 * The brush grid of one brush tab: a separator row per section (foldable; the history section
 * offers delete through its popup button) and rows of COLUMNS brush icons. An icon's third parent
 * is the row, whose tag is the ViewHolder, so BrushGridActivity finds the item of a tapped icon.
 */
public class BrushGridAdapter extends NewMarkAdapter<BrushGridItem> {

    /**
     * Must match the four icon ids looked up in getView; a larger value would index past the
     * holder's imgIcon array.
     */
    static final int COLUMNS = 4;
    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_ROW = 1;

    /**
     * Tag of a brush row view; brushPropertiesItem[i] is the brush shown by imgIcon[i], or null
     * where that cell is empty.
     */
    public class ViewHolder {
        public ImageView[] imgIcon;
        public BrushGridItem[] brushPropertiesItem;
    }

    /** One list row: a separator or up to COLUMNS brushes. */
    static class Row {
        BrushGridItem separator;
        final List<BrushGridItem> items = new ArrayList<BrushGridItem>();
    }

    /**
     * Every icon that has been bound to a brush; icons are only added, and a recycled icon counts
     * once because this is a set.
     */
    public final HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

    private final Activity owner;
    private final BrushTabType tabType;
    private final Map<Long, GenericSectionMeta> genericSectionMap;
    private final View.OnLongClickListener longClickListener;
    /**
     * Private copy of the list last given to makeOverallList, so later changes to the caller's
     * list don't alter the rows; removeHistory also reads it.
     */
    private final ArrayList<BrushGridItem> itemList = new ArrayList<BrushGridItem>();
    private final List<Row> rows = new ArrayList<Row>();

    public BrushGridAdapter(Activity owner, BrushTabType tabType, ArrayList<BrushGridItem> itemList,
                            Map<Long, GenericSectionMeta> genericSectionMap, View.OnLongClickListener longClickListener) {
        this.owner = owner;
        this.tabType = tabType;
        this.genericSectionMap = genericSectionMap;
        this.longClickListener = longClickListener;
        makeOverallList(itemList);
    }

    /** Rebuilds the rows; the brushes of a folded section are left out. */
    public void makeOverallList(List<BrushGridItem> newItemList) {
        itemList.clear();
        if (newItemList != null) {
            itemList.addAll(newItemList);
        }
        // The fold flag belongs to the latest separator, and current is reset at each separator,
        // so brushes never share a row across sections. Example: a separator followed by nine
        // brushes gives four rows (the separator, then 4, 4 and 1 brushes) when unfolded, and only
        // the separator row when folded.
        rows.clear();
        Row current = null;
        boolean folded = false;
        for (BrushGridItem item : itemList) {
            if (isSeparator(item)) {
                Row row = new Row();
                row.separator = item;
                rows.add(row);
                // A null map, or a section missing from it, counts as unfolded.
                GenericSectionMeta meta = genericSectionMap == null ? null : genericSectionMap.get(item.sectionId);
                folded = meta != null && meta.folded;
                current = null;
                continue;
            }
            if (folded) {
                continue;
            }
            if (current == null || current.items.size() >= COLUMNS) {
                current = new Row();
                rows.add(current);
            }
            current.items.add(item);
        }
    }

    /** The list without the brush history, for after the history was deleted. */
    public ArrayList<BrushGridItem> removeHistory() {
        ArrayList<BrushGridItem> list = new ArrayList<BrushGridItem>();
        // Items of every other section, separators included, are kept in their order; itemList
        // itself is left unchanged.
        long historyId = GenericSectionType.BRUSH_HISTORY.getSectionId();
        for (BrushGridItem item : itemList) {
            if (item.sectionId != historyId) {
                list.add(item);
            }
        }
        return list;
    }

    /** Section headers are the items without a unique name (their type is the default one). */
    static boolean isSeparator(BrushGridItem item) {
        return item.uniqueName == null || item.uniqueName.length() == 0;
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
        // The view type makes ListView hand back only a view of the same kind as convertView,
        // which the unchecked cast of the tag to ViewHolder in getView relies on.
        return rows.get(position).separator != null ? TYPE_SEPARATOR : TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows.get(position);
        LayoutInflater inflater = LayoutInflater.from(owner);
        if (row.separator != null) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.camera_section_separator_item, parent, false);
            }
            bindSeparator((ViewGroup) convertView, row.separator);
            return convertView;
        }
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.camera_brush_grid_row_item, parent, false);
            holder = new ViewHolder();
            holder.imgIcon = new ImageView[]{
                    (ImageView) convertView.findViewById(R.id.brush_grid_icon_1),
                    (ImageView) convertView.findViewById(R.id.brush_grid_icon_2),
                    (ImageView) convertView.findViewById(R.id.brush_grid_icon_3),
                    (ImageView) convertView.findViewById(R.id.brush_grid_icon_4)};
            holder.brushPropertiesItem = new BrushGridItem[COLUMNS];
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Long presses act only in the history tab; elsewhere the listener is cleared, because a
        // recycled icon may still carry it.
        boolean isHistory = tabType == BrushTabType.HISTORY;
        for (int i = 0; i < COLUMNS; i++) {
            ImageView icon = holder.imgIcon[i];
            if (i < row.items.size()) {
                BrushGridItem item = row.items.get(i);
                holder.brushPropertiesItem[i] = item;
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(item.resourceId);
                icon.setContentDescription(item.uniqueName);
                icon.setOnLongClickListener(isHistory ? longClickListener : null);
                icon.setLongClickable(isHistory);
                imageViewSet.add(icon);
            } else {
                holder.brushPropertiesItem[i] = null;
                icon.setImageDrawable(null);
                icon.setOnLongClickListener(null);
                icon.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    private void bindSeparator(ViewGroup view, BrushGridItem separator) {
        // SeparatorBinder.bind always hides the new mark, so the new-mark check must come after
        // it; the fold button is always offered, the popup button only in the history tab.
        boolean folded = SeparatorBinder.isFolded(genericSectionMap, separator.sectionId);
        SeparatorBinder.bind(view, separator.sectionId, separator.seperatorName, folded, true, tabType == BrushTabType.HISTORY);
        View newMark = view.findViewById(R.id.new_mark);
        // A shown new mark also hands the separator to addDisableNewMark.
        if (NewMarkHelper.instance().isNewMarkVisible(separator.sectionId, NewMarkType.BRUSH)) {
            newMark.setVisibility(View.VISIBLE);
            addDisableNewMark(separator);
        } else {
            newMark.setVisibility(View.GONE);
        }
    }
}

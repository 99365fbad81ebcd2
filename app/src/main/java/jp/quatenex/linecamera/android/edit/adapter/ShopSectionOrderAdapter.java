/*
 * Shows a reorderable list of section summaries with one explanatory text row on top, and keeps
 * each summary's sectionIndex equal to its current order. The constructor puts a null placeholder
 * at position 0 for the text row and numbers the sections from 0 in their input order. getView
 * hands position 0 to the information layout and every other position to the item layout, which
 * loads a thumbnail through the ImageDownloader. When DragSortListView reports a drop, drop()
 * moves the entry, renumbers every section and refreshes the list. getItemList returns the new
 * order without the placeholder.
 */
package jp.quatenex.linecamera.android.edit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.AbstractShopSectionOrderActivity;
import jp.quatenex.linecamera.android.common.model.ResourceTypeString;
import jp.quatenex.linecamera.android.edit.widget.DragSortListView;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary;

public class ShopSectionOrderAdapter extends BaseAdapter implements DragSortListView.DropListener {
    /**
     * These values index the view types, so they must stay in the range 0 to getViewTypeCount()
     * minus one, which BaseAdapter requires for view recycling.
     */
    private static final int TYPE_INFO = 0;
    private static final int TYPE_ITEM = 1;
    
    private final AbstractShopSectionOrderActivity owner;
    /**
     * Index 0 holds a null placeholder for the text row, and the section summaries follow it, so
     * adapter positions line up with list indices.
     */
    private List<AbstractSectionSummary> itemList = new ArrayList<AbstractSectionSummary>();
    /**
     * Set to 0 in the constructor and never changed here, which matches the placeholder added at
     * index 0.
     */
    private int infoPosition;
    
    protected ImageDownloader imageDownloader;
    /**
     * Collects every thumbnail view that has been bound. Because it is a set, a recycled view that
     * is bound again is stored only once.
     */
    public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();
    
    ResourceTypeString string;

    public ShopSectionOrderAdapter(AbstractShopSectionOrderActivity owner,
            ImageDownloader imageDownloader, List<? extends AbstractSectionSummary> sectionSummaries, ResourceTypeString string) {
        this.owner = owner;
        this.imageDownloader = imageDownloader;
        this.string = string;
        infoPosition = 0;
        itemList.add(null);
        int index = 0;
        for (AbstractSectionSummary section : sectionSummaries) {
            // Numbers sections from 0 without the placeholder, so the third summary gets
            // sectionIndex 2 even though it sits at adapter position 3.
            section.getSectionMeta().sectionIndex = index;
            itemList.add(section);
            index++;
        }
    }
    
    public List<? extends AbstractSectionSummary> getItemList() {
        // Works on a copy, so callers cannot change the adapter's list. List.remove(Object)
        // removes only the first null, which here is the placeholder.
        List<? extends AbstractSectionSummary> list = new ArrayList<AbstractSectionSummary>(itemList);
        list.remove(null);
        return list;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
        return (position == infoPosition) ? TYPE_INFO : TYPE_ITEM;
    }
    
    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup view = (ViewGroup) convertView;

        // Recycled views are only offered to positions of the same view type, so the cast views
        // passed to each builder come from the matching layout.
        return (getItemViewType(position) == TYPE_INFO) ? getInformationView(view)
                : getItemView(position, view);
    }

    private ViewGroup getItemView(int position, ViewGroup view) {
        ViewHolder holder;
        
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_section_order_item_layout, null);
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            
            holder = new ViewHolder();
            holder.layout = view.findViewById(R.id.section_order_item);
            holder.dragIcon = (ImageView)view.findViewById(R.id.section_order_drag_icon);
            holder.sectionImg = (ImageView)view.findViewById(R.id.section_order_img);
            holder.mainText = (TextView)view.findViewById(R.id.section_order_main_text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        AbstractSectionSummary sectionSummary = itemList.get(position);

        // The null check skips the placeholder entry, in case a null ever lands at an item-type
        // position.
        if (sectionSummary != null) {                
            holder.mainText.setText(sectionSummary.name);
            owner.updateImageView(holder.layout, holder.sectionImg, sectionSummary);
            // Registers the thumbnail view before the download starts, so the set holds every view
            // that may receive a downloaded image.
            imageViewSet.add(holder.sectionImg);
            imageDownloader.download(sectionSummary.getRepresentativeThumbnailUrl(), holder.sectionImg);
        }
        
        return view;
    }

    private ViewGroup getInformationView(ViewGroup view) {
        // The info text is set only when the layout is inflated, and a recycled info view keeps
        // the text it already has.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_section_order_text_item_layout, null);
            TextView tv = (TextView) view.findViewById(R.id.section_order_text_info);
            tv.setText(string.editDesc);
        }
        
        // Layout params are reapplied on every call, both for new and for recycled views.
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void drop(int from, int to) {
        // Dropping an entry where it started changes nothing and skips the refresh.
        if (from != to) {
            AbstractSectionSummary sectionSummary = itemList.remove(from);
            itemList.add(to, sectionSummary);
            
            int size = itemList.size();
            int nullCount = 0;
            // Renumbers sections while skipping nulls. For example, [null, A, B, C] with drop(1,
            // 3) becomes [null, B, C, A], so B=0, C=1 and A=2.
            for (int i = 0; i < size; i++) {
                sectionSummary = itemList.get(i);
                if (sectionSummary == null) {
                    nullCount++;
                } else {
                    sectionSummary.getSectionMeta().sectionIndex = i - nullCount;
                }
            }
            
            // Redraws the rows in their new order.
            notifyDataSetChanged();
        }        
    }
    
    class ViewHolder {
        public View layout;
        public ImageView dragIcon;
        public ImageView sectionImg;
        public TextView mainText;
    }

    public int getInfoPosition() {
        return infoPosition;
    }
}

/*
 * Feeds a RecyclerView grid of gallery thumbnails grouped under date headers, with an optional ad
 * cell at position 0. setItems turns the MediaSet's per-date counts into two structures:
 * headerDateInfo, which maps adapter positions to header date strings, and a newest-first list of
 * group sizes. getItemViewType, onBindViewHolder and the position conversion methods all read
 * these, so setItems must run before binding. In single-select galleries a tap opens the photo
 * through the listener, with a short debounce. In multi-select or delete mode, taps toggle a check
 * overlay and report the change through onSelectPhoto.
 */
package jp.quatenex.linecamera.android.gallery.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.image.glide.ScaleErrorImageViewBitmap;
import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.AdmobPreloader;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.GlideHelper;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.enums.MediaType;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.gallery.media.MediaSet;
import jp.quatenex.linecamera.android.gallery.model.CollageGalleryModel;
import jp.quatenex.linecamera.android.gallery.util.DateUtils;
import jp.quatenex.linecamera.android.gallery.util.ImageUtil;
import jp.quatenex.linecamera.android.gallery.view.HeaderViewHolder;
import jp.quatenex.linecamera.android.gallery.view.ImageViewHolder;

public class PhotoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    /**
     * Theme-coloured drawable shown in each thumbnail while Glide loads it.
     */
    private final ColorDrawable placeHolder;

    private GalleryType galleryType;
    private boolean deleteMode;
    /**
     * Items chosen for deletion; it is read only in delete mode, so setSelectedList must be called
     * before binding with deleteMode true.
     */
    private List<MediaItem> selectedList;
    public static final int VIEW_TYPE_GENERAL = 1;
    private static final int VIEW_TYPE_HEADER = 0;

    /**
     * Maps the adapter position of each header to its date string; makeHeaderLineInfo rebuilds it.
     */
    private HashMap<Integer, String> headerDateInfo = new HashMap<Integer, String>();
    /**
     * Item count of each date group in newest-first order, taken from headerCountInfo;
     * getPositionIncludingHeader and getPositionByGroup walk it.
     */
    private ArrayList<Integer> itemCountListByGroup;

    private LayoutInflater inflater;
    /**
     * Starts as a no-op listener so the click handlers can call it without null checks.
     */
    private OnPhotoGridClickListener onPhotoGridClickListener = NullOnPhotoGridClickListener;

    /**
     * Earliest time in milliseconds at which the next photo tap is accepted; BLOCK_DURATION is the
     * 300 ms gap after each accepted tap.
     */
    private long blockTime;
    private final int BLOCK_DURATION = 300;

    private MediaSet mediaSet;
    
    /**
     * Edge length in pixels of each square grid cell.
     */
    private int itemSize;

    /**
     * Shared by every adapter instance; onBindViewHolder sets its time before formatting each
     * header.
     */
    private static Calendar calendar = Calendar.getInstance();

    private static final OnPhotoGridClickListener NullOnPhotoGridClickListener = new OnPhotoGridClickListener() {
        @Override
        public void onClickExtend(View v, int position) {
        }

        @Override
        public void onClickPhoto(View v, int position) {
        }

        @Override
        public void onSelectPhoto(int position, boolean isRemove) {
        }
    };

    public PhotoListAdapter(Activity act, MediaSet mediaSet, GalleryType galleryType,
                            int numColumns, boolean showAdmob) {

        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = act;
        this.mediaSet = mediaSet;
        this.galleryType = galleryType;
        this.admobEnabled = showAdmob;

        // Example: a 1080 px width from ImageUtil and 4 columns give 270 px cells.
        itemSize = ImageUtil.getImageMaxWidthByScreenSize(activity, 0.0f) / numColumns;

        placeHolder = new ColorDrawable(SkinStyleHelper.getThemeColor(R.attr.color_bg01_03));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;
        RecyclerView.ViewHolder holder = null;

        // Ad cells get a bare FrameLayout; its child is swapped in at bind time.
        if (VIEW_TYPE_ADMOB == viewType) {
            view = new FrameLayout(activity);
            holder = new AdmobViewHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER){
            view = inflater.inflate(R.layout.gallery_list_item_image_header, viewGroup, false);
            holder = new HeaderViewHolder(view);
        } else {
            // Inflating with no parent drops the layout's own size attributes, so the next line
            // sets a square cell of itemSize explicitly.
            view = inflater.inflate(R.layout.gallery_list_item_image, null, false);
            view.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
            holder = new ImageViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        if (getItemViewType(position) == VIEW_TYPE_ADMOB) {
            View view = AdmobPreloader.GALLERY.getAdView(activity);
            FrameLayout frameLayout =  (FrameLayout)viewHolder.itemView;
            // Clears whatever a recycled holder held before adding the preloaded ad view, so a
            // frame never holds two ads.
            frameLayout.removeAllViews();
            frameLayout.addView(view);

        } else if (getItemViewType(position) == VIEW_TYPE_HEADER) {

            HeaderViewHolder headerViewHolder = ((HeaderViewHolder)viewHolder);
            // The header's date string labels the header and, converted to milliseconds, is also
            // the key for its count in headerCountInfo.
            String dateString = headerDateInfo.get(position);
            Date date = DateUtils.parseStringToDate(dateString);

            calendar.setTime(date);
            // The string "1970.01.01" marks items without a usable date; it shows the
            // not-available label instead of a relative date.
            if(NOT_AVAILABLE_DATE.equals(dateString)){
                headerViewHolder.date.setText(R.string.gallery_not_available);
            } else {
                headerViewHolder.date.setText(DateUtils.getRelativeDateString(calendar));
            }

            String countText = String.format(activity.getString(R.string.selected_photo),
            headerCountInfo.get(Long.valueOf(date.getTime())));
            headerViewHolder.count.setText(countText);
        } else {
            final ImageViewHolder imageViewHolder = ((ImageViewHolder)viewHolder);
            imageViewHolder.itemView.setVisibility(View.VISIBLE);
            // Converts the adapter position to an index into mediaSet.getItems() by subtracting
            // the ad slot and the headers at or before it.
            final int realPosition = getExceptHeaderPosition(position);

            if(isMultiSelect()){
                ResType.IMAGE.apply(imageViewHolder.imageExpand, R.drawable.collage_expand_skin_flat, Option.DEFAULT, StyleGuide.SIMPLE_ALPHA);
                boolean isChecked;
                // In delete mode the expand button is hidden and the check state comes from
                // selectedList; otherwise it comes from the shared CollageGalleryModel.
                if(deleteMode){
                    imageViewHolder.imageExpand.setVisibility(View.GONE);
                    isChecked = selectedDeleteItem(mediaSet.getItems().get(realPosition));
                } else {
                    imageViewHolder.imageExpand.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPhotoGridClickListener.onClickExtend(imageViewHolder.image, realPosition);
                        }
                    });
                    isChecked = CollageGalleryModel.getInstance().lookupContainsItem(mediaSet.getItems().get(realPosition));
                }

                imageViewHolder.imageLayout.setVisibility(View.VISIBLE);
                imageViewHolder.imageLayout.setTag(mediaSet.getItems().get(realPosition));
                // Clears any check animation left on a recycled view before setSelected applies
                // the static state.
                imageViewHolder.imageSelect.setAnimation(null);

                setSelected(imageViewHolder, isChecked);

                imageViewHolder.imageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NstatFactory.click("agy", "clgphotoaddinlist");
                        final ImageView selectBar = (ImageView) v.findViewById(R.id.image_select);

                        if (v.getTag() != null && v.getTag() instanceof MediaItem) {
                            // A tap on a checked cell unchecks it. A tap on an unchecked cell
                            // checks it, unless CollageGalleryModel already holds 9 items; then a
                            // warning shows and the listener is not called.
                            if(selectBar.isSelected()){
                                startCheckBoxSelectAnimation(v, selectBar, false);
                                selectBar.setSelected(false);
                            } else {
                                if (CollageGalleryModel.getInstance().selectedCount() >= 9) {
                                    String warningMassage = String.format(activity.getResources()
                                            .getString(R.string.gallery_alert_exceed_max_selectable_count),
                                            String.valueOf(9));
                                    CustomToastHelper.showWarn(activity, warningMassage);
                                    return;
                                }
                                v.setBackgroundColor(0xb2000000);
                                startCheckBoxSelectAnimation(v, selectBar, true);
                                selectBar.setSelected(true);
                            }

                            // isRemove is true when the cell ended up unchecked, e.g. a second tap
                            // on a checked photo reports (position, true).
                            onPhotoGridClickListener.onSelectPhoto(realPosition, !selectBar.isSelected());
                        }


                    }
                });
            } else {
                imageViewHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Debounce: an accepted tap at 1000 ms sets blockTime to 1300, so a tap at
                        // 1200 is ignored and one at 1300 goes through.
                        long now = System.currentTimeMillis();
                        if (now >= blockTime) {
                            blockTime = now + BLOCK_DURATION;
                            onPhotoGridClickListener.onClickPhoto(v, realPosition);
                        }
                    }
                });

                imageViewHolder.imageLayout.setVisibility(View.GONE);
                imageViewHolder.imageSelect.setVisibility(View.GONE);
            }

            final ImageView image = imageViewHolder.image;
            final MediaItem item = mediaSet.getItems().get(realPosition);

            if (item.getMediaType() == MediaType.IMAGE) {
                imageViewHolder.videoMarkImage.setVisibility(View.GONE);
                imageViewHolder.videoDuration.setVisibility(View.GONE);
            } else {
                imageViewHolder.videoMarkImage.setVisibility(View.VISIBLE);
                // mDuration is divided by 1000 and split into minutes and seconds, e.g. 125000
                // gives "02:05". Minutes are not capped, so 3725 seconds show as "62:05". A zero
                // or negative value hides the label.
                if (item.mDuration > 0) {
                    long duration = item.mDuration / 1000;
                    imageViewHolder.videoDuration.setVisibility(View.VISIBLE);
                    imageViewHolder.videoDuration.setText(
                            String.format("%02d:%02d", duration / 60, duration % 60));
                } else {
                    imageViewHolder.videoDuration.setVisibility(View.GONE);
                }
            }

           
            // Thumbnails load as bitmaps at GlideHelper's thumbnail size with a fade-in, the theme
            // placeholder while loading and a load-failed icon on error.
            Glide.with(activity)
                 .load(item.getUri())
                 .asBitmap()
                 .override(GlideHelper.getThumbLength(), GlideHelper.getThumbLength())
                 .animate(android.R.anim.fade_in)
                 .placeholder(placeHolder)
                 .error(R.drawable.icon_loadfailed_large)
                 .into(ScaleErrorImageViewBitmap.errorCenter(image));

        }
    }

    /**
     * Counts the ad slot and every header whose position is at or before the given one, then
     * subtracts. Example with an ad and groups of 3 and 2: headers sit at 1 and 5, so adapter
     * position 6 minus 3 gives item index 3.
     */
    public int getExceptHeaderPosition(int position) {
        int headerCount = 0;
        if (this.admobEnabled) {
            headerCount = 1;
        }
        if (headerDateInfo != null) {
            Iterator<Integer> iterator = headerDateInfo.keySet().iterator();
            while (iterator.hasNext()) {
                int index = iterator.next();
                if(position >= index){
                    headerCount++;
                }
            }
        }

        return position - headerCount;
    }

    /**
     * Inverse of getExceptHeaderPosition: walks the group sizes newest first, adding one header
     * per group until the running total covers the index. With an ad and groups [3, 2], index 3
     * passes the first group (header count 2), lands in the second (count 3) and returns 6. An
     * index past the last item returns -1.
     */
    public int getPositionIncludingHeader(int position) {
        int headerCount = 0;
        if (this.admobEnabled) {
            headerCount = 1;
        }
        int includingHeaderNum = 0;
        for (Integer num : itemCountListByGroup) {
            headerCount++;
            if (num + includingHeaderNum >= position + 1) {
                return position + headerCount;
            }
            includingHeaderNum += num;
        }
        return -1;
    }

    /**
     * Visibility and background change only when the animation ends. A checked cell shows its mark
     * after the enable animation; an unchecked one keeps its overlay until the disable animation
     * finishes.
     */
    private void startCheckBoxSelectAnimation(final View layout, final View selector, final boolean enabled) {
        if (isMultiSelect()) {
            Animation animation = AnimationUtils.loadAnimation(activity, enabled ? R.anim.gallery_multi_select_check_box_enable : R.anim.gallery_multi_select_check_box_disable);
            animation.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (enabled) {
                        selector.setVisibility(View.VISIBLE);
                    } else {
                        selector.setVisibility(View.INVISIBLE);
                        layout.setBackgroundColor(0);// transparent
                    }
                }
            });
            selector.startAnimation(animation);
        }
    }

    /**
     * Sets the check state with no animation; checked cells get a translucent black overlay and a
     * visible, selected mark.
     */
    private void setSelected(ImageViewHolder holder, boolean isSelected) {
        if (isSelected) {
            holder.imageLayout.setBackgroundColor(0xb2000000);//STYLE COLOR code
            holder.imageSelect.setVisibility(View.VISIBLE);
            holder.imageSelect.setSelected(true);
        } else {
            holder.imageLayout.setBackgroundColor(0);
            holder.imageSelect.setVisibility(View.INVISIBLE);
            holder.imageSelect.setSelected(false);
        }
    }

    /**
     * Delete mode turns on the check behaviour even when the gallery type is single-select.
     */
    public boolean isMultiSelect() {
        return galleryType.isMultiSelect() || deleteMode;
    }

    public boolean selectedDeleteItem (MediaItem item) {
        return selectedList.contains(item);
    }

    public void setOnPhotoGridClickListener(OnPhotoGridClickListener onPhotoGridClickListener) {
        this.onPhotoGridClickListener = onPhotoGridClickListener;
    }

    public void setDeleteMode(boolean deleteMode){
        this.deleteMode = deleteMode;
    }

    public void setSelectedList(ArrayList<MediaItem> selectedList){
        this.selectedList = selectedList;
    }

    public HashMap<Integer, String> getHeaderDateInfo(){
        return this.headerDateInfo;
    }

    public TreeMap<Long, Integer> getHeaderCountInfo(){
        return this.headerCountInfo;
    }

    /**
     * Both index structures are rebuilt from the new set before notifyDataSetChanged, since
     * binding and view types read them.
     */
    public void setItems(MediaSet mediaSet) {
        this.mediaSet = mediaSet;
        makeHeaderLineInfo();
        makeItemCountInfo();
        notifyDataSetChanged();
    }

    /**
     * Places each header at the running position, then skips past it and its group's items. With
     * an ad and dates holding 3 and 2 items, headers land at 1 and 5. Groups follow the key
     * iteration order of the mHeaderInfo HashMap.
     */
    private synchronized void makeHeaderLineInfo(){
        int postionIndex = 0;
        if (this.admobEnabled) {
            postionIndex = 1;
        }

        headerDateInfo.clear();
        HashMap<String, MediaSet.Counter> headerInfo = mediaSet.mHeaderInfo;
        if (headerInfo != null) {
            for (String key : headerInfo.keySet()) {
                int counter = headerInfo.get(key).getCount();
                headerDateInfo.put(postionIndex,key);
                postionIndex += 1;
                postionIndex += counter;
            }
        }
    }

    private TreeMap<Long, Integer> headerCountInfo;

    private void makeItemCountInfo() {
        HashMap<String, MediaSet.Counter> headerInfo = mediaSet.mHeaderInfo;
        // Negating compareTo sorts keys in descending order, so the newest date comes first. Two
        // strings that parse to the same millisecond share one entry, and the later put overwrites
        // the count.
        headerCountInfo = new TreeMap<Long, Integer>(new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                return -lhs.compareTo(rhs);
            }
        });
        for (String key : headerInfo.keySet()) {
            Date date = DateUtils.parseStringToDate(key);
            headerCountInfo.put(date.getTime(), headerInfo.get(key).getCount());
        }
        // Group sizes in the same newest-first order, used for position conversion.
        itemCountListByGroup = new ArrayList<Integer>(headerCountInfo.values());
    }

    /**
     * An empty item list yields 0, so neither headers nor the ad show. Otherwise the count is the
     * items plus one per header plus the ad slot, e.g. 5 + 2 + 1 = 8.
     */
    public synchronized int getCount() {
        int itemCount = mediaSet.getItems().size();
        if (itemCount != 0) {
            itemCount += mediaSet.mHeaderInfo.size();
            if (this.admobEnabled) {
                itemCount += 1;
            }
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is reserved for the ad only when ads are enabled. Any other position is a
        // header if makeHeaderLineInfo recorded it, otherwise a photo.
        if (admobEnabled && position == 0) { // ad position
            return VIEW_TYPE_ADMOB;
        }
        return headerDateInfo.containsKey(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_GENERAL;

    }

    /**
     * Turns an item index into its offset within its date group, using the newest-first group
     * sizes. With groups [3, 2], index 4 returns 1; an index beyond the last group returns -1.
     */
    public int getPositionByGroup(int position) {
        int itemCount = 0;

        for (Integer num : itemCountListByGroup) {
            if (num + itemCount >= position + 1) {
                return position - itemCount;
            }
            itemCount += num;
        }

        return -1;
    }

    private FrameLayout admobLayout;
    private boolean admobEnabled;
    private static final int VIEW_TYPE_ADMOB = 2;
    private static final String NOT_AVAILABLE_DATE = "1970.01.01";
    private class AdmobViewHolder extends RecyclerView.ViewHolder {

        public AdmobViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    /**
     * The adapter calls all three methods with item indexes that have the headers and the ad slot
     * removed.
     */
    public interface OnPhotoGridClickListener {
        public void onClickExtend(View v, int position);

        public void onClickPhoto(View v, int position);

        public void onSelectPhoto(int position, boolean isRemove);
    }


}

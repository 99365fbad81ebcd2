/*
 * Supplies the views of a horizontal list of collage layouts, one row per visible entry of a
 * CollageListItemContainer. getView picks one of three row kinds. Position 0 is always an animated
 * thumbnail built from the controller's current CollageModel. Entries whose item reports
 * isLayoutSet become foldable group headers showing a frame count and a fold arrow, and every
 * other entry becomes a layout thumbnail. Item and animation rows are sized from the current
 * layoutRatio's ThumbResourceInfo and show an indicator when their id matches the model's
 * indicated id. Set and item rows also get gap padding and pass through the shared
 * FoldingAnimationCtrl.
 */
package jp.quatenex.linecamera.android.edit.collage.adapter;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.HorizontalListViewHelper;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.widget.horizontallist.FoldingAnimationCtrl;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutRatioType;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutSet;
import jp.quatenex.linecamera.android.edit.collage.model.CollageListItem;
import jp.quatenex.linecamera.android.edit.collage.model.CollageListItemContainer;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageStampAnimationProperties;
import jp.quatenex.linecamera.android.edit.collage.model.ThumbResourceInfo;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageLayoutView;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageStampAnimationLayout;

public class CollageLayoutListAdapter extends BaseAdapter {
    protected static final LogObject LOG = CollageCtrlImpl.LOG;

    /**
     * The view type values 0, 1 and 2 must each stay below the count returned by getViewTypeCount,
     * because BaseAdapter keeps one recycle pool per type index.
     */
    private static final int LAYOUT_ITEM = 0;
    private static final int LAYOUT_ANIM_ITEM = 2;

    private static final int LAYOUT_SET = 1;

    CollageCtrlImpl controller;

    CollageListItemContainer listContainer;
    private int itemGap;
    private CollageLayoutRatioType layoutRatio;

    /**
     * Starts true, so the first animation row to be inflated plays its animation; that row then
     * clears the flag so later inflations reuse animProperties instead.
     */
    private boolean isFreeTypeThumbAnimationEnabled = true;
    /**
     * Captured from the first animated row and passed to every later addItem and updateItem call,
     * so recreated or rebound animation rows share one set of properties.
     */
    private CollageStampAnimationProperties animProperties;
    private FoldingAnimationCtrl animController;


    public CollageLayoutListAdapter(CollageListItemContainer listContainer, int itemGap,
            CollageLayoutRatioType layoutRatio, CollageCtrlImpl controller, FoldingAnimationCtrl animController) {
        this.listContainer = listContainer;
        this.itemGap = itemGap;
        this.layoutRatio = layoutRatio;
        this.controller = controller;
        this.animController = animController;
    }

    @Override
    public int getCount() {
        // Every position in this adapter indexes the container's visible entries, so this count
        // and getVisible(position) must agree.
        return listContainer.getVisibleLength();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is tested first, so the first visible entry is drawn as the animation row
        // even if it is a set; getAnimationView then casts it to CollageLayoutModel.
        return position == 0 ? LAYOUT_ANIM_ITEM : (listContainer.getVisible(position).isLayoutSet() ? LAYOUT_SET : LAYOUT_ITEM);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view;
        if (type == LAYOUT_SET) {
            view = getSetView(position, convertView, parent);
        } else if (type == LAYOUT_ANIM_ITEM) {
            view = getAnimationView(position, convertView, parent);
        } else {
            view = getItemView(position, convertView, parent);
        }

        return view;
    }

    public View getSetView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A view without a holder tag is inflated afresh, just like a missing convertView;
        // otherwise the existing holder is reused.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            convertView = layoutInflater.inflate(R.layout.camera_image_collage_bottom_layout_listview_set, null);

            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Restamped on every bind because a recycled view may have held another position.
        holder.index = position;
        CollageListItem item = listContainer.getVisible(position);

        TextView text = (TextView)convertView.findViewById(R.id.folding_text);
        text.setText(String.valueOf(item.getFrameSize()));

        // The cast holds only because getItemViewType returns LAYOUT_SET only when isLayoutSet is
        // true.
        CollageLayoutSet set = (CollageLayoutSet)item;
        ImageView arrowView = (ImageView)convertView.findViewById(R.id.folding_arrow);
        ResType.IMAGE.apply(StyleGuide.FG02_10, arrowView);

        // The arrow's selected state mirrors whether the set is currently folded.
        arrowView.setSelected(set.isFolded());

        adjustPadding(position, convertView);
        animController.runFoldAnimation(convertView, position);

        return convertView;
    }

    /**
     * Gives extra spacing only to a set row that directly follows another set: zero when that
     * previous set is folded, otherwise twice itemGap, so an itemGap of 8 gives 16. Position 0 has
     * no predecessor and is skipped, and a set row after a plain item gets no adjustment here.
     */
    private void adjustPadding(int position, View convertView) {
        if (position == 0) {
            return;
        }

        CollageListItem prevItem = listContainer.getVisible(position - 1);
        if (prevItem.isLayoutSet()) {
            CollageLayoutSet prevSet = (CollageLayoutSet)prevItem;
            HorizontalListViewHelper.adjustPaddingBetweenItems(this, position, convertView, prevSet.isFolded() ? 0 : itemGap * 2);
        }
    }

    public View getItemView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            convertView = layoutInflater.inflate(R.layout.camera_image_collage_bottom_layout_listview_item, null);

            holder = new ViewHolder();
            holder.itemLayout = convertView.findViewById(R.id.item_layout);

            holder.collageLayoutView = (CollageLayoutView) convertView.findViewById(R.id.thumb_image);
            // init runs once per inflated view; recycled views keep the controller they were
            // initialised with.
            holder.collageLayoutView.init(controller, true);

            holder.indicatorView = convertView.findViewById(R.id.indicator);
            ResType.IMAGE.apply(holder.indicatorView, StyleGuide.SIMPLE_SELECTED_FG);

            convertView.setTag(holder);
            updateLayoutRatio(holder, convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CollageListItem item = listContainer.getVisible(position);
        // Reapplied on every bind so that a recycled view picks up a ratio changed through
        // setCollageLayoutRatio.
        updateLayoutRatio(holder, convertView);
        // Non-set entries are assumed to be CollageLayoutModel instances; the same cast appears in
        // the indicator check below.
        holder.collageLayoutView.setCollageLayoutModel((CollageLayoutModel) item, false);
        holder.indicatorView.setVisibility(isIndicatorVisible((CollageLayoutModel)item) ? View.VISIBLE : View.INVISIBLE);

        holder.index = position;
        // Plain items are separated by a single itemGap, while adjustPadding gives set rows zero
        // or double that gap.
        HorizontalListViewHelper.adjustPaddingBetweenItems(this, position, convertView, itemGap);
        animController.runFoldAnimation(convertView, position);

        return convertView;
    }


    /**
     * Setting this back to true makes the next freshly inflated animation row play
     * addItemWithAnimation again and recapture animProperties; rows that are only rebound are
     * unaffected.
     */
    public void setAnimationEnabled(boolean enabled) {
        isFreeTypeThumbAnimationEnabled = enabled;
    }

    /**
     * The animation item is always at the adapter's first position.
     */
    public View getAnimationView(int position, View convertView, ViewGroup parent) {
        CollageListItem item = listContainer.getVisible(position);

        final ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            convertView = layoutInflater.inflate(R.layout.camera_image_collage_bottom_layout_listview_anim_item, null);

            holder = new ViewHolder();
            holder.itemLayout = convertView.findViewById(R.id.item_layout);

            holder.animaionLayout =  (CollageStampAnimationLayout) convertView.findViewById(R.id.thumb_image);

            holder.indicatorView = convertView.findViewById(R.id.indicator);
            ResType.IMAGE.apply(holder.indicatorView, StyleGuide.SIMPLE_SELECTED_FG);

            convertView.setTag(holder);
            updateLayoutRatio(holder, convertView);
            // Only the first inflation after the flag is set plays the animation. Later inflations
            // call addItem, and recycled rows call updateItem, both with the properties stored
            // here.
            if (isFreeTypeThumbAnimationEnabled) {
                holder.animaionLayout.addItemWithAnimation(controller.getCollageModel());
                animProperties = holder.animaionLayout.getAnimationProperties();
                isFreeTypeThumbAnimationEnabled = false;
            } else {
                holder.animaionLayout.addItem(controller.getCollageModel(), animProperties);
            }

        } else {
            holder = (ViewHolder) convertView.getTag();
            updateLayoutRatio(holder, convertView);

            holder.animaionLayout.updateItem(controller.getCollageModel(), animProperties);
        }

        // Unlike the other two row kinds, the animation row applies no gap padding and is not
        // passed to the fold animation controller.
        holder.indicatorView.setVisibility(isIndicatorVisible((CollageLayoutModel)item) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * Returns false when the model's indicated id is blank; otherwise it compares that id with the
     * layout's id, so a layout is marked only on an exact string match.
     */
    private boolean isIndicatorVisible(CollageLayoutModel layoutModel) {
        CollageModel model = controller.getCollageModel();
        if (StringUtils.isBlank(model.bottomLayoutListIndicatedId)) {
            return false;
        } else {
            return layoutModel.id.equals(model.bottomLayoutListIndicatedId);
        }
    }

    /**
     * Only stores the ratio; existing rows change size when they are next bound, since
     * updateLayoutRatio reads this field.
     */
    public void setCollageLayoutRatio(CollageLayoutRatioType layoutRatio) {
        this.layoutRatio = layoutRatio;
    }

    public CollageLayoutRatioType getCollageLayoutRatio() {
        return layoutRatio;
    }

    /**
     * Replaces the row root's params with FrameLayout params of the thumbnail background width and
     * full parent height, and widens itemLayout to the same width. The thumbnail or animation
     * child is then resized to the thumbnail image size; whichever child the holder lacks is null
     * and is skipped.
     */
    private void updateLayoutRatio(ViewHolder holder, View convertView) {
        final ThumbResourceInfo info = layoutRatio.getLayoutThumbInfo();
        convertView.setLayoutParams(new FrameLayout.LayoutParams(info.thumbBgWidth, FrameLayout.LayoutParams.MATCH_PARENT));

        holder.itemLayout.getLayoutParams().width = info.thumbBgWidth;

        final CollageLayoutView collageLayoutView = holder.collageLayoutView;
        if (collageLayoutView != null) {
            ViewGroup.LayoutParams params = collageLayoutView.getLayoutParams();
            params.height = info.thumbImageHeight;
            params.width = info.thumbImageWidth;
            collageLayoutView.setLayoutParams(params);
            // Posted to the view's message queue, so the collage is laid out after this bind
            // returns and the new params are set; the rect spans the thumbnail image size from the
            // origin.
            collageLayoutView.post(new Runnable() {
                public void run() {
                    Rect rect = new Rect(0, 0, info.thumbImageWidth, info.thumbImageHeight);
                    collageLayoutView.requestCollageLayout(rect);
                }
            });
        }

        CollageStampAnimationLayout animView = holder.animaionLayout;
        if (animView != null) {
            // The animation child gets the same thumbnail image width and height as the layout
            // thumbnail.
            ViewGroup.LayoutParams params = animView.getLayoutParams();
            params.height = info.thumbImageHeight;
            params.width = info.thumbImageWidth;
        }
    }

    /**
     * One holder class serves all three row kinds. Fields a kind does not use stay null; set rows
     * fill only index.
     */
    public class ViewHolder {
        public int index;
        public View itemLayout;
        public CollageLayoutView collageLayoutView;
        public CollageStampAnimationLayout animaionLayout;
        public View indicatorView;
    }
}

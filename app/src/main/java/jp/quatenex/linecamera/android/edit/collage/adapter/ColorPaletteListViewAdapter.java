/*
 * Lays out the collage color palette as a grid of list rows, each holding columnsNum cells of
 * ColorPaletteType entries. The constructor derives the column count and cell size from dimension
 * resources and the display width. The entry list is rebuilt from all ColorPaletteType values on
 * construction and on each notifyDataSetChanged; the user-photo entry is dropped when the
 * controller has no palette photo thumbnail, and the current ColorPaletteUiType then adjusts the
 * list. Each getView inflates a fresh row and fills its cells from the list. It marks the cell
 * matching the model's current selection for that UI type and reports cell clicks to the
 * registered OnColorItemClickListener.
 */
package jp.quatenex.linecamera.android.edit.collage.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteProperties;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteType;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteUiType;

@SuppressLint("InflateParams")
public class ColorPaletteListViewAdapter extends BaseAdapter {
    /**
     * These starting values are overwritten by initNumColumns in the constructor before any row is
     * built.
     */
    private int columnsNum = 7;
    private int itemWidth = 150;
    private int itemHeight = 125;
    private int itemPadding = 10;
    private Activity owner;
    private List<ColorPaletteType> paletteDataList = new ArrayList<ColorPaletteType>();
    private OnColorItemClickListener listener;

    /**
     * Read once at construction; palette colors close to it get a different cell background in
     * getColorPaletteView.
     */
    private final int themeBgColor;

    private CollageCtrlImpl controller;

    public void setOnColorItemClickListener(OnColorItemClickListener listener) {
        this.listener = listener;
    }
    /**
     * initNumColumns runs before any row can be counted, because getCount divides by columnsNum.
     */
    public ColorPaletteListViewAdapter(Activity owner, CollageCtrlImpl controller) {
        this.owner = owner;
        this.controller = controller;
        initNumColumns(owner);
        updateDataList();

        themeBgColor = SkinHelper.getColorFromAttr(R.attr.color_bg01_01);
    }

    /**
     * Each call starts again from every ColorPaletteType value in declaration order, so an earlier
     * removal or ui adjustment never carries over between refreshes.
     */
    private void updateDataList() {
        paletteDataList = new ArrayList<ColorPaletteType>();
        paletteDataList.addAll(Arrays.asList(ColorPaletteType.values()));

        // Without a photo thumbnail there is nothing to show for the user-photo entry, so it is
        // removed from the grid.
        if (controller.getPalettePhotoThumb() == null) {
            paletteDataList.remove(ColorPaletteType.USER_PHOTO);
        }

        ColorPaletteUiType uiType = controller.getColorPaletteUiType();
        // The current UI type edits the list in place after the photo check.
        uiType.updatePaletteDataList(paletteDataList);
    }

    /**
     * The list is rebuilt before the base class tells observers to refresh, so row counts and
     * cells reflect the controller's current thumbnail and UI type.
     */
    @Override
    public void notifyDataSetChanged() {
        updateDataList();
        super.notifyDataSetChanged();
    }

    private void initNumColumns(Activity owner) {
        int designWidth = owner.getResources().getDimensionPixelSize(R.dimen.collage_color_grid_item_width);
        int designHeight = owner.getResources().getDimensionPixelSize(R.dimen.collage_color_grid_item_height);
        int itemInterval = owner.getResources().getDimensionPixelSize(R.dimen.collage_color_grid_item_interval);
        int leftMargin = owner.getResources().getDimensionPixelSize(R.dimen.collage_color_grid_margin_left);
        int rightMargin = owner.getResources().getDimensionPixelSize(R.dimen.collage_color_grid_margin_right);

        Display display = owner.getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        columnsNum = displayWidth / designWidth;
        // Each cell gets half the interval as a margin on every side, so neighbouring cells end up
        // one full interval apart; an interval of 10 gives 5 per side and 10 between cells.
        itemPadding = itemInterval/2;
        int totalMargin = ( (columnsNum-1) * itemInterval) + leftMargin + rightMargin;
        itemWidth = ((displayWidth- totalMargin )/columnsNum);

        // The column count is rebuilt from zero here. From the step above only itemPadding carries
        // over, since columnsNum and itemWidth are reassigned below.
        int width = 0;
        columnsNum = 0;
        width += leftMargin + rightMargin;

        // Adds one column per design width plus interval while it still fits in the display width.
        // Example: display 1080, margins 40, width 150, interval 10 gives 40, 200, …, 1000, which
        // is 6 columns (a 7th would need 1160). This yields at least one column whenever one cell
        // and interval fit between the margins.
        while( width + designWidth + itemInterval <= displayWidth ){
            width += designWidth + itemInterval;
            columnsNum++;
        }
        // Cells keep their exact design size; any width left over after the last column is not
        // spread across the cells.
        itemWidth = designWidth;
        itemHeight = designHeight;
    }

    /**
     * Rounds the row count up, so 20 entries in 6 columns give 3 full rows plus 1 partial row, 4
     * in all.
     */
    public int getCount() {
        int itemLength = paletteDataList.size();
        int count = itemLength / columnsNum;
        if( itemLength % columnsNum != 0){
            count++;
        }
        return count;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    /**
     * The recycled convertView is handed on, but getColorPaletteView inflates a new row on every
     * call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup view = (ViewGroup) convertView;
        return getColorPaletteView(position, view);
    }

    private View getColorPaletteView(final int position, ViewGroup convertView) {
        final ViewHolder holder = new ViewHolder();
        ViewGroup group;
        group = inflateColorPaletteView(position, holder);
        // Returning true makes the row consume every touch that reaches its own listener,
        // including touches in the gaps between cells.
        group.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume touches on the row itself
                return true;
            }
        });

        CollageModel model = controller.getCollageModel();
        ColorPaletteUiType uiType = model.getColorPaletteUiType();

        // The current selection is looked up once per row and compared with each cell below.
        ColorPaletteProperties selectedProper = getSelectedProperties();

        for (int i = 0; i < columnsNum; i++) {
            // Maps a row and column to a list index: row 2 of a 6-column grid, column 3, is entry
            // 15.
            final int dataIndex = (columnsNum * position) + i;
            if (dataIndex >= paletteDataList.size()) {
                // Cells past the end of the list become INVISIBLE rather than GONE, so the last
                // row keeps the same cell positions as full rows.
                holder.layout[i].setVisibility(View.INVISIBLE);
            } else {
                final ColorPaletteType colorPicker = paletteDataList.get(dataIndex);
                ColorPaletteProperties proper = colorPicker.properties;
                holder.properties[i] = proper;

                holder.imgView[i].setScaleType(ImageView.ScaleType.FIT_XY);
                // colorPicker is captured per cell, so a click reports the entry bound to that
                // cell; nothing happens if no listener is set.
                holder.imgView[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClickItem(v, colorPicker);
                        }
                    }
                });
                holder.layout[i].setVisibility(View.VISIBLE);

                setItemSelection(holder.imgView[i], proper, selectedProper);

                boolean showBorderBtnFlag = false;
                // The border-style button is used only when the UI type asks for it and the entry
                // is not the no-border type.
                if (uiType.needToShowBorderBtn
                        && !ColorPaletteType.Type.NO_BORDER.equals(colorPicker.properties.type)) {
                    showBorderBtnFlag = true;
                }

                if (showBorderBtnFlag) {
                    holder.imgView[i].setBackgroundResource(R.drawable.text_color_history_effect2_normal_skin_flat);
                    holder.imgView[i].setImageResource(R.drawable.camera_selector_deco_text_palette_stroke_color_btn);
                } else {
                    holder.imgView[i].setBackgroundResource(R.drawable.text_color_history_effect_normal_skin_flat);
                    holder.imgView[i].setImageResource(R.drawable.camera_selector_deco_text_palette_color_btn);
                }
                ResType.BG.apply(holder.imgView[i], Option.DEEPCOPY, StyleGuide.BG01_01);
                ResType.IMAGE.apply(holder.imgView[i], Option.DEEPCOPY, StyleGuide.COLOR_SELECTED);
                ColorPaletteType.Type type = proper.type;
                // The entry's type draws its own thumbnail into the cell and receives the
                // controller's photo thumbnail, which may be null.
                type.updateThumbnail(holder.layout[i], controller.getPalettePhotoThumb(), owner.getResources(), proper);
                // For color entries similar to the theme background, the background chosen above
                // is replaced by a white-layer drawable. The border or no-border choice is kept,
                // and two background styles are applied.
                if( type.isColorType() && GraphicUtils.isSimilarColor(themeBgColor, proper.color)  ){
                    holder.imgView[i].setBackgroundResource(showBorderBtnFlag ? R.drawable.text_color_effect2_white_layer : R.drawable.text_color_effect_white_layer);
                    ResType.BG.apply(holder.imgView[i], Option.DEEPCOPY, StyleGuide.BG01_01, StyleGuide.BG01_04);
                }
            }
        }

        return group;
    }

    /**
     * No cell is selected when nothing is selected. The select-color cell counts as selected
     * whenever the current selection is a reserved HSV color; otherwise a cell is selected only
     * when its properties equal the selection.
     */
    private void setItemSelection(ImageView imgView, ColorPaletteProperties itemProper, ColorPaletteProperties selectedProper) {
        if (selectedProper == null) {
            imgView.setSelected(false);
        } else if (itemProper.type == ColorPaletteType.Type.SELECT_COLOR
                && selectedProper.type == ColorPaletteType.Type.RESERVED_HSV_COLOR) {
            imgView.setSelected(true);
        } else {
            imgView.setSelected(selectedProper.equals(itemProper));
        }
    }

    /**
     * Maps the model's palette UI type to the model getter for that target; any other UI type
     * yields null, which leaves every cell unselected.
     */
    private ColorPaletteProperties getSelectedProperties() {
        CollageModel model = controller.getCollageModel();
        ColorPaletteUiType uiType = model.getColorPaletteUiType();

        ColorPaletteProperties selectedProperties = null;
        if (uiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
            selectedProperties = model.getGridOutterBorderProperties(false);
        } else if (uiType == ColorPaletteUiType.GRID_INNER_BORDER_COLOR) {
            selectedProperties = model.getGridInnerBorderProperties();
        } else if (uiType == ColorPaletteUiType.FREE_BG_COLOR) {
            selectedProperties = model.getFreeBgProperties();
        } else if (uiType == ColorPaletteUiType.FREE_BORDER_COLOR) {
            selectedProperties = model.getFreeBorderProperties();
        }

        return selectedProperties;
    }

    /**
     * Builds one row with columnsNum new cell views added to the row's inner item layout. Each
     * cell is given the design width and height and the half-interval margin on all sides. The
     * holder arrays are sized to columnsNum and the holder is stored as the row's tag.
     */
    protected ViewGroup inflateColorPaletteView(int position, ViewHolder holder) {
        LayoutInflater li = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view = (ViewGroup) li.inflate(R.layout.camera_image_collage_bottom_detail_color_palette_grid_row_layout, null);
        ViewGroup itemLayout = (ViewGroup) view.findViewById(R.id.color_palette_grid_row_item_layout);
        holder.layout = new View[columnsNum];
        holder.imgView = new ImageView[columnsNum];

        holder.position = position;
        holder.properties = new ColorPaletteProperties[columnsNum];
        for (int i = 0; i < columnsNum; i++) {
            holder.layout[i] = li.inflate(R.layout.collage_color_item_layout, null);
            holder.imgView[i] = (ImageView)holder.layout[i].findViewById(R.id.collage_color_outline);

            itemLayout.addView(holder.layout[i]);
            // The cast relies on addView having given the child LinearLayout params from its
            // container; the margins and size are written into those params.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.layout[i].getLayoutParams();

            params.setMargins(itemPadding, itemPadding, itemPadding, itemPadding);
            params.width = itemWidth;
            params.height = itemHeight;

            holder.layout[i].setLayoutParams(params);
        }
        view.setTag(holder);
        return view;
    }

    /**
     * Reads the holder that inflateColorPaletteView stored as the tag and restamps it with the new
     * position.
     */
    protected ViewHolder getHolderFromTag(int position, View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.position = position;
        return holder;
    }

    /**
     * All three arrays are indexed by column within the row and sized to columnsNum when the row
     * is inflated.
     */
    public class ViewHolder {
        public View layout[];
        public ImageView imgView[];
        public int position;
        public ColorPaletteProperties properties[];
    }

    /**
     * Receives the clicked cell's image view and the palette entry bound to that cell.
     */
    public interface OnColorItemClickListener {
        void onClickItem(View v, ColorPaletteType paletteType);
    }
}

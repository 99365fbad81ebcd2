/*
 * Builds a fill palette and an outline palette from PALETTE_COLORS and shows one of them through a
 * ColorPickerAdapter in a list found in the owner activity, along with a thickness seek bar from a
 * separate layout. Taps on palette cells go through itemClickListener: the natural cell hands off
 * to the HSV picker through the status listener, and any other cell selects its color and reports
 * it. The isFillType flag is shared state: it decides which list setColor and
 * isNaturalColorSelected search, and whether width changes are reported as stroke or outline
 * width. The constructor looks up the palette list in the owner activity, so that layout must
 * already be in the activity's view tree.
 */
package jp.quatenex.linecamera.android.edit.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;
import jp.quatenex.linecamera.android.edit.adapter.ColorPickerAdapter;

/**
 * Text color picker with a fixed palette. The first cell (NATURAL_COLOR) stands for the color
 * picked in the HSV picker and leads there; the outline palette starts with "none" (0). A color
 * that is not one of the palette colors counts as a natural (HSV) color.
 */
public class TextPaletteColorPickerStrategy implements EditModeAware, TextColorPicker {

    /**
     * The colors follow the leading cells, so PALETTE_COLORS[i] sits at index i+1 in the fill list
     * and at i+2 in the outline list; for example, 0xFF000000 is at index 2 and 3.
     */
    static final int[] PALETTE_COLORS = {
            0xFFFFFFFF, 0xFF000000, 0xFF808080, 0xFFFF3B30, 0xFFFF9500, 0xFFFFCC00,
            0xFF4CD964, 0xFF34AADC, 0xFF007AFF, 0xFF5856D6, 0xFFFF2D55, 0xFF8B572A, 0xFFF8BBD0
    };

    protected Activity owner;
    protected EditMode editMode;
    /**
     * Area and item codes sent with the NStatHelper events.
     */
    protected String areaCode;
    protected String itemCode;
    protected TextColorPicker.OnStatusChangedListener statusChangedListener;
    protected ListView paletteListView;
    protected ArrayList<Integer> paletteColorList = new ArrayList<Integer>();
    protected ArrayList<Integer> paletteOutlineColorList = new ArrayList<Integer>();
    protected ColorPickerAdapter paletteColorPickerAdapter;
    /**
     * Starts in fill mode, which matches the fill list that the adapter is given in the
     * constructor.
     */
    private boolean isFillType = true;

    public TextPaletteColorPickerStrategy(Activity owner, EditMode editMode) {
        this.owner = owner;
        this.editMode = editMode;
        areaCode = "cmr_tcm";
        itemCode = "palette";

        // The order of these adds fixes the cell indexes: the natural cell is index 0 in the fill
        // list, while the outline list puts "none" (0) first and the natural cell second.
        paletteColorList.add(ColorPickerAdapter.NATURAL_COLOR);
        paletteOutlineColorList.add(0);
        paletteOutlineColorList.add(ColorPickerAdapter.NATURAL_COLOR);
        for (int color : PALETTE_COLORS) {
            paletteColorList.add(color);
            paletteOutlineColorList.add(color);
        }

        int topPadding = owner.getResources().getDimensionPixelSize(R.dimen.text_color_picker_item_top_padding);
        // The adapter starts on the fill list, and every cell shares itemClickListener.
        paletteColorPickerAdapter = new ColorPickerAdapter(paletteColorList, true, true, topPadding, itemClickListener);
        paletteListView = (ListView) getAnimationLayout().findViewById(R.id.text_palette_color_list_view);
        paletteListView.setAdapter(paletteColorPickerAdapter);
        initThicknessSeekbar();
    }

    /**
     * The thickness bar under the colours reports drags as the stroke width in fill mode and the
     * outline width in outline mode (the HSV picker does the same for a bar in its own layout).
     */
    private void initThicknessSeekbar() {
        View layout = getSeekBarLayout();
        // If the seek bar layout or the bar inside it is missing, no listener is attached and
        // thickness changes are never reported.
        final PopupSeekBar seekBar = layout == null ? null : (PopupSeekBar) layout.findViewById(R.id.text_thickness_seekbar);
        if (seekBar == null) {
            return;
        }
        seekBar.setOnSeekBarChangeListener(new PopupSeekBar.OnPopupSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The event is logged once per drag, when the finger lifts, with the bar's percent
                // text.
                NStatHelper.sendEvent(getEditMode(), areaCode, "thickness", seekBar.getPercent());
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags are forwarded, so a setProgress call from
                // setThicknessSeekBarProperties does not notify through this path; that method
                // notifies on its own when asked.
                if (statusChangedListener != null && fromUser) {
                    if (isFillType) {
                        statusChangedListener.onStrokeWidthChanged(progress);
                    } else {
                        statusChangedListener.onOutlineWidthChanged(progress);
                    }
                }
            }

            @Override
            public void onUpdateView(View v, PopupSeekBar bar) {
                ((TextView) v).setText(seekBar.getPercent());
            }

            @Override
            public View onCreateView(Context context) {
                return PopupSeekBarHelper.inflatePopupLayout(context);
            }
        });
    }

    /** True when the color is not a palette color, i.e. it came from the HSV picker. */
    public boolean isNaturalColorSelected(int color) {
        ArrayList<Integer> list = isFillType ? paletteColorList : paletteOutlineColorList;
        // The NATURAL_COLOR marker itself returns false. In outline mode 0 is a palette entry, so
        // 0 counts as natural only in fill mode; a value such as 0xFF123456 is in neither list and
        // returns true.
        return color != ColorPickerAdapter.NATURAL_COLOR && !list.contains(color);
    }

    @Override
    public void setColor(int color) {
        ArrayList<Integer> list = isFillType ? paletteColorList : paletteOutlineColorList;
        // A color missing from the current list, or the natural marker itself, selects the natural
        // cell; for example, 0xFF000000 in fill mode selects index 2.
        int index = color == ColorPickerAdapter.NATURAL_COLOR ? -1 : list.indexOf(color);
        paletteColorPickerAdapter.setSelectedIndex(index < 0 ? ColorPickerAdapter.PALETTE_NATURAL_COLOR_INDEX : index);
        paletteColorPickerAdapter.notifyDataSetChanged();
    }

    @Override
    public void setSeekbarEnabled(boolean enabled) {
        View layout = getSeekBarLayout();
        SeekBar seekBar = layout == null ? null : (SeekBar) layout.findViewById(R.id.text_thickness_seekbar);
        if (seekBar != null) {
            SkinStyleHelper.updateSeekBarEnbled(seekBar, enabled);
        }
    }

    @Override
    public void setOnColorChangedListener(TextColorPicker.OnStatusChangedListener listener) {
        this.statusChangedListener = listener;
    }

    @Override
    public void setThicknessSeekBarProperties(int max, int defaultProgress, boolean notifyChangedStatus) {
        View layout = getSeekBarLayout();
        SeekBar seekBar = layout == null ? null : (SeekBar) layout.findViewById(R.id.text_thickness_seekbar);
        if (seekBar != null) {
            // The max is set before the progress, so the new progress is clamped to the new max
            // rather than the old one.
            seekBar.setMax(max);
            seekBar.setProgress(defaultProgress);
        }
        // The listener is notified even when no seek bar was found, so the width still reaches it.
        if (notifyChangedStatus && statusChangedListener != null) {
            if (isFillType) {
                statusChangedListener.onStrokeWidthChanged(defaultProgress);
            } else {
                statusChangedListener.onOutlineWidthChanged(defaultProgress);
            }
        }
    }

    /** Shows the fill palette (true) or the outline palette with its "none" cell (false). */
    @Override
    public void setFillTypeEnabled(boolean enabled) {
        // The flag must change together with the adapter's list, because later setColor lookups
        // search the list that the flag picks.
        isFillType = enabled;
        paletteColorPickerAdapter.setColorPickerType(true, enabled);
        paletteColorPickerAdapter.setColorList(enabled ? paletteColorList : paletteOutlineColorList);
        paletteColorPickerAdapter.notifyDataSetChanged();
    }

    @Override
    public View getAnimationLayout() {
        // Null when the palette layout is not in the activity's view tree.
        return owner.findViewById(R.id.text_bottom_palette_color_inflated_id);
    }

    @Override
    public View getSeekBarLayout() {
        // May be null; every caller here checks for that before using the bar.
        return owner.findViewById(R.id.text_bottom_color_seekbar_inflated_id);
    }

    @Override
    public EditMode getEditMode() {
        return editMode;
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each cell's tag carries its color as an Integer.
            int color = (Integer) v.getTag();
            // The natural cell never takes the selection here; it only asks the listener to move
            // to the HSV picker.
            if (color == ColorPickerAdapter.NATURAL_COLOR) {
                if (statusChangedListener != null) {
                    statusChangedListener.onMoveHSVColorPicker();
                }
                return;
            }
            // Tapping the already-selected cell sends no event and no callback.
            if (v.isSelected()) {
                return;
            }
            // The event is logged first, then the selection moves through setColor, and the
            // listener is told last.
            NStatHelper.sendEvent(getEditMode(), areaCode, itemCode);
            setColor(color);
            if (statusChangedListener != null) {
                statusChangedListener.onColorChanged(color);
            }
        }
    };
}

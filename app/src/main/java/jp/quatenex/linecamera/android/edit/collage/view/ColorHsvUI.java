/*
 * Runs the HSV color picker panel of the collage editor. It ties the picker view to its value and
 * transparency seek bars, passes picker events on to an outside listener, and shows recently saved
 * colors in a list beside the picker. Five history lists, one per palette type, are read from the
 * database in the background. setHistoryList then points the shared historyList, and the adapter,
 * at the list that matches colorUiType. showColorPicker must set the type before it swaps the
 * list. saveColorHistory updates the list in memory at once and writes to the database
 * asynchronously.
 */
package jp.quatenex.linecamera.android.edit.collage.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.widget.GradientSeekBar;
import jp.quatenex.common.android.utils.widget.HsvColorPickerView;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.edit.adapter.ColorPickerAdapter;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.model.ColorPaletteUiType;
import jp.quatenex.linecamera.android.edit.model.HistoryType;

/**
 * All views are looked up under the given parent, so that parent must contain the picker layout,
 * picker view, both seek bars, history list and history loading view ids.
 */
public class ColorHsvUI {

    public static final LogObject LOG = CollageCtrlImpl.LOG;
    /**
     * Outside listener that receives forwarded picker events; it may be null, and every forward
     * checks for that.
     */
    private HsvColorPickerView.OnHSVStateChangedListener colorChangeListener;
    private ViewGroup parent;
    private ColorPaletteUiType colorUiType;

    private ListView hsvColorPickerHistoryListView;
    private ColorPickerAdapter hsvColorPickerAdapter;
    /**
     * Starts as an empty list handed to the adapter, then is reassigned to one of the five typed
     * lists, so it aliases that list rather than holding a copy.
     */
    private ArrayList<Integer> historyList = new ArrayList<Integer>();
    
    /**
     * These five lists stay empty until loadHsvColorHistory replaces them with the lists read from
     * the database.
     */
    private ArrayList<Integer> freeBgColorList = new ArrayList<Integer>();
    private ArrayList<Integer> freeBorderColorList = new ArrayList<Integer>();
    private ArrayList<Integer> freeShadowColorList = new ArrayList<Integer>();
    private ArrayList<Integer> gridBorderColorList = new ArrayList<Integer>();
    private ArrayList<Integer> gridInnerBorderColorList = new ArrayList<Integer>();
    private HsvColorPickerView hsvColorPickerView;
    private View hsvColorPickerLayout;
    
    public ColorHsvUI(ViewGroup parent, ColorPaletteUiType uiType) {
        this.parent = parent;
        this.colorUiType = uiType;
        hsvColorPickerLayout = parent.findViewById(R.id.collage_color_hsv_layout);
        hsvColorPickerView = (HsvColorPickerView) parent.findViewById(R.id.hsv_color_picker);
        GradientSeekBar valueSeekBar = (GradientSeekBar) parent.findViewById(R.id.hsv_color_picker_value_seekbar);
        GradientSeekBar transpSeekBar = (GradientSeekBar) parent.findViewById(R.id.hsv_color_picker_transp_seekbar);
        hsvColorPickerView.setSeekBar(valueSeekBar, transpSeekBar);
        hsvColorPickerView.setOnStateChangedListener(hsvStateChangedListener);

        hsvColorPickerHistoryListView = (ListView) parent.findViewById(R.id.hsv_color_picker_history_list_view);
        hsvColorPickerHistoryListView.setEnabled(false);

        SkinStyleHelper.updateSeekBarThumb(valueSeekBar);

        SkinStyleHelper.updateSeekBarThumb(transpSeekBar);
        final int verticalMarginPixelSize = parent.getResources().getDimensionPixelSize(R.dimen.text_color_picker_item_top_padding);
        hsvColorPickerAdapter = new ColorPickerAdapter(historyList, false, true, verticalMarginPixelSize, itemClickListener);
        // -1 marks no selection, which matches the value indexOf returns when a color is not in
        // the history.
        hsvColorPickerAdapter.setSelectedIndex(-1);

        hsvColorPickerHistoryListView.setAdapter(hsvColorPickerAdapter);
        // Loading is asynchronous, so the history list stays empty until the task's onSucceeded
        // runs.
        loadHsvColorHistory();
    }

    /**
     * Besides forwarding, onColorChanged re-syncs the highlight, so moving the picker onto a color
     * already in the history highlights that entry.
     */
    HsvColorPickerView.OnHSVStateChangedListener hsvStateChangedListener = new HsvColorPickerView.OnHSVStateChangedListener() {
        @Override
        public void onColorChanged(int color) {
            if (colorChangeListener != null) {
                colorChangeListener.onColorChanged(color);
            }
            updateHsvHistoryListViewSelectStatus(color);
        }

        @Override
        public void onStopPickerViewMoving() {
            if (colorChangeListener != null) {
                colorChangeListener.onStopPickerViewMoving();
            }
        }

        @Override
        public void onStopColorSeekbarTracking(SeekBar seekBar) {
            if (colorChangeListener != null) {
                colorChangeListener.onStopColorSeekbarTracking(seekBar);
            }
        }

        @Override
        public void onStopTransparentSeekbarTacking(SeekBar seekBar) {
            if (colorChangeListener != null) {
                colorChangeListener.onStopTransparentSeekbarTacking(seekBar);
            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the entry that is already selected does nothing; otherwise the listener is
            // notified, the highlight moves and the picker jumps to that color.
            if (v.isSelected() == false) {
                // The cast assumes each item view's tag is its Integer color.
                final int color = (Integer) v.getTag();
                if (colorChangeListener != null) {
                    colorChangeListener.onColorChanged(color);
                }
                updateHsvHistoryListViewSelectStatus(color);
                hsvColorPickerView.setColor(color);
            }
        }
    };

    public void setOnColorChangeListener(HsvColorPickerView.OnHSVStateChangedListener listener) {
        colorChangeListener = listener;
    }

    /**
     * Used for colors set from code; the highlight follows, so a color found in the history shows
     * as selected.
     */
    public void setColor(int color) {
        hsvColorPickerView.setColor(color);
        updateHsvHistoryListViewSelectStatus(color);
    }

    private void updateHsvHistoryListViewSelectStatus(final int newColor) {
        // indexOf autoboxes the int and compares by equals, so only an exact ARGB match counts.
        // For history [A, B], color B gives 1 and any other color gives -1, which clears the
        // highlight.
        final int newIndex = historyList.indexOf(newColor);
        final int oldIndex = hsvColorPickerAdapter.getSelectedIndex();
        // Skips the adapter refresh when the highlighted entry would not change.
        if (oldIndex != newIndex) {
            hsvColorPickerAdapter.setSelectedIndex(newIndex);
            hsvColorPickerAdapter.notifyDataSetChanged();
        }
    }

    public void setColorUiType(ColorPaletteUiType colorUiType) {
        this.colorUiType = colorUiType;
        final GradientSeekBar transpSeekBar = (GradientSeekBar) parent.findViewById(R.id.hsv_color_picker_transp_seekbar);
        
        // Only inner grid borders and free borders show the transparency bar; every other type
        // hides it with GONE.
        if (colorUiType == ColorPaletteUiType.GRID_INNER_BORDER_COLOR || colorUiType == ColorPaletteUiType.FREE_BORDER_COLOR) {
            hsvColorPickerAdapter.setColorPickerType(false, false);
            transpSeekBar.setVisibility(View.VISIBLE);
        } else {
            hsvColorPickerAdapter.setColorPickerType(false, true);
            transpSeekBar.setVisibility(View.GONE);
        }
        hsvColorPickerAdapter.notifyDataSetChanged();
    }
    
    public void showColorPicker(ColorPaletteUiType colorUiType) {
        // The type is set first because setHistoryList picks its list from colorUiType.
        setColorUiType(colorUiType);
        setHistoryList();
        AnimationHelper.switchHorizontalityAnimation(hsvColorPickerLayout, true, false, null);
        hsvColorPickerLayout.setVisibility(View.VISIBLE);
    }
    
    public void hideColorPicker() {
        AnimationHelper.switchHorizontalityAnimation(hsvColorPickerLayout, false, true, null);
        // INVISIBLE keeps the panel's layout space, unlike GONE.
        hsvColorPickerLayout.setVisibility(View.INVISIBLE);
    }
    
    public void setVisibility(boolean visible) {
        hsvColorPickerLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * If colorUiType matches none of the five branches, historyList keeps whatever list it pointed
     * to before.
     */
    public void setHistoryList() {
        if (colorUiType == ColorPaletteUiType.FREE_BG_COLOR) {
            historyList = freeBgColorList;
        } else if (colorUiType == ColorPaletteUiType.FREE_BORDER_COLOR) {
            historyList = freeBorderColorList;
        } else if (colorUiType == ColorPaletteUiType.FREE_SHADOW_COLOR) {
            historyList = freeShadowColorList;
        } else if (colorUiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
            historyList = gridBorderColorList;
        } else if (colorUiType == ColorPaletteUiType.GRID_INNER_BORDER_COLOR) {
            historyList = gridInnerBorderColorList;
        }
        hsvColorPickerAdapter.setColorList(historyList);
        hsvColorPickerAdapter.notifyDataSetChanged();
    }
    

    private void addHistoryColor(int color) {
        if (colorUiType == ColorPaletteUiType.FREE_BG_COLOR) {
            addHistoryItem(freeBgColorList, color);
            
        } else if (colorUiType == ColorPaletteUiType.FREE_BORDER_COLOR) {
            addHistoryItem(freeBorderColorList, color);
            
        } else if (colorUiType == ColorPaletteUiType.FREE_SHADOW_COLOR) {
            addHistoryItem(freeShadowColorList, color);            
            
        } else if (colorUiType == ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR) {
            addHistoryItem(gridBorderColorList, color);
            
        } else if (colorUiType == ColorPaletteUiType.GRID_INNER_BORDER_COLOR) {
            addHistoryItem(gridInnerBorderColorList, color);          
        }        
    }
    
    /**
     * Keeps a move-to-front history capped at HistoryType.COLOR.max. With max 3 and [A, B, C],
     * adding D drops C and gives [D, A, B]. Adding B gives [B, A, C].
     */
    private void addHistoryItem(ArrayList<Integer> targetList, int color) {
        if (targetList.contains(color)) {
            // Integer.valueOf forces remove(Object), so the match is by value; remove(int) would
            // treat the color as a position.
            targetList.remove(Integer.valueOf(color));
            targetList.add(0, color);
        } else {            
            int size = targetList.size();
            if (size >= HistoryType.COLOR.max) {
                targetList.remove(size - 1);
            }
            targetList.add(0, color);
        }        
    }
    
    /**
     * The typed list fields are replaced with new lists, so historyList still points at an old
     * list until setHistoryList runs in onSucceeded.
     */
    private void loadHsvColorHistory() {
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {    
            @Override
            protected boolean executeDbWork() {
                final DBContainer cameraDB = DBContainer.instance();

                freeBgColorList = cameraDB.historyDao.getCollageColorList(ColorPaletteUiType.FREE_BG_COLOR);

                freeBorderColorList = cameraDB.historyDao.getCollageColorList(ColorPaletteUiType.FREE_BORDER_COLOR);

                freeShadowColorList = cameraDB.historyDao.getCollageColorList(ColorPaletteUiType.FREE_SHADOW_COLOR);

                gridBorderColorList = cameraDB.historyDao.getCollageColorList(ColorPaletteUiType.GRID_OUTTER_BORDER_COLOR);

                gridInnerBorderColorList = cameraDB.historyDao.getCollageColorList(ColorPaletteUiType.GRID_INNER_BORDER_COLOR);
                
                return true;
            }
    
            @Override
            protected void onSucceeded() {
                // Shows the history list and hides the loading view only after the database read
                // succeeds; on failure both stay as they were.
                hsvColorPickerHistoryListView.setVisibility(View.VISIBLE);
                View loading = parent.findViewById(R.id.hsv_color_picker_history_loading_view);
                loading.setVisibility(View.GONE);
                setHistoryList();
                // Indices may have changed with the new data, so the highlight is recomputed
                // against the picker's current color.
                updateHsvHistoryListViewSelectStatus(hsvColorPickerView.getColor());
            }
            
            @Override
            protected void onFailed() {
                super.onFailed();
            }
            
        };
    
        dbTask.execute();
    }

    /**
     * A null color is ignored; otherwise the in-memory history updates at once and the database
     * write follows in the background.
     */
    public void saveColorHistory(final Integer color) {
        if (color != null) {
            addHistoryColor(color);
            setHistoryList();       
            // Captured so that a change of colorUiType before the background work runs cannot
            // change the type the color is stored under.
            final ColorPaletteUiType savedUiType = colorUiType;
            DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {    
                @Override
                protected boolean executeDbWork() {
                    final DBContainer cameraDB = DBContainer.instance();
                    cameraDB.historyDao.addCollageColor(savedUiType, color);                
                    return true;
                }

                @Override
                protected void onSucceeded() {
                }
            };
        
            dbTask.execute();
        }
    }    


    public void reload() {
        // The notifyDataSetChanged below runs at once, before the asynchronous load finishes; the
        // reloaded lists appear only when onSucceeded calls setHistoryList.
        loadHsvColorHistory();
        hsvColorPickerAdapter.notifyDataSetChanged();
    }

}

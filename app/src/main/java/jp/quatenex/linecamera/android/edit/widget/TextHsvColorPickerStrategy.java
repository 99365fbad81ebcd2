/*
 * Drives the text tool's HSV color picker by wiring the picker view to its brightness and
 * transparency gradient seek bars, a thickness seek bar and a list of recently used colors. Color
 * and width changes go to a single registered listener. Fill and outline color histories are read
 * from the history database in a background task at construction, and are written back on each
 * save after the in-memory lists have been updated. The isFillType flag chooses which history list
 * the adapter shows and whether thickness changes are reported as stroke width or outline width.
 * Seek bar releases, picker moves and history clicks send stat events tagged with the edit mode
 * and areaCode.
 */
package jp.quatenex.linecamera.android.edit.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.GradientSeekBar;
import jp.quatenex.common.android.utils.widget.HsvColorPickerView;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;
import jp.quatenex.linecamera.android.edit.adapter.ColorPickerAdapter;
import jp.quatenex.linecamera.android.edit.model.HistoryType;

/**
 * Expects the owner activity's layout to already hold the picker, seek bar and history views,
 * because the constructor looks them up by id and uses most of them without null checks.
 */
public class TextHsvColorPickerStrategy implements EditModeAware, TextColorPicker {
    
    /**
     * HSV Color Picker
     */
    protected Activity owner;
    protected EditMode editMode;
    /**
     * Fixed to "cmr_tcm" in the constructor and sent as the area tag with every stat event here.
     */
    protected String areaCode;
    protected TextColorPicker.OnStatusChangedListener statusChangedListener;
    protected HsvColorPickerView hsvColorPickerView;
    GradientSeekBar colorValueSeekBar;
    GradientSeekBar transparentSeekBar;
    
    /* for History */
    protected ListView hsvColorPickerHistoryListView;
    /**
     * Both history lists are ordered most recent first and capped at HistoryType.COLOR.max by
     * addHistoryList; the outline list is never loaded from the database when
     * isInstagramColorPicker is set.
     */
    protected ArrayList<Integer> hsvFillHistoryColorList = new ArrayList<Integer>();
    protected ArrayList<Integer> hsvOutlineHistoryColorList = new ArrayList<Integer>();
    /**
     * Holds a reference to one of the two history lists, not a copy, so changes to that list show
     * after notifyDataSetChanged; setFillTypeEnabled swaps which list it holds.
     */
    protected ColorPickerAdapter hsvColorPickerAdapter;
    /**
     * When true, only the fill list is loaded and saved, through the separate
     * getInstagramColorList and addInstagram DAO calls.
     */
    private final boolean isInstagramColorPicker;

    private View transparentSeekbarLabelLeft; // 透明度シークバーの左アイコン
    private View transparentSeekbarLabelRight; // 透明度シークバーの右アイコン
    private View seekbarLabelLeft; // 太さシークバーの左アイコン
    private View seekbarLabelRight; // 太さシークバーの右アイコン
    
    public TextHsvColorPickerStrategy(Activity owner, EditMode editMode) {
        this(owner,editMode,false);
    }
    
    /**
     * Views and the adapter are set up before loadHsvColorHistory runs, because its onSucceeded
     * uses the adapter, the list view and the picker color.
     */
    public TextHsvColorPickerStrategy(Activity owner, EditMode editMode, boolean isInstagram) {
        this.owner = owner;
        this.editMode = editMode;
        areaCode = "cmr_tcm";
        this.isInstagramColorPicker = isInstagram;
        
        hsvColorPickerView = (HsvColorPickerView) owner.findViewById(R.id.hsv_color_picker);
        hsvColorPickerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        colorValueSeekBar = (GradientSeekBar)owner.findViewById(R.id.hsv_color_picker_value_seekbar);
        transparentSeekBar = (GradientSeekBar)owner.findViewById(R.id.text_transparent_seekbar);
        // The picker view drives both the brightness and transparency bars from here on.
        hsvColorPickerView.setSeekBar(colorValueSeekBar, transparentSeekBar);
        hsvColorPickerView.setOnStateChangedListener(hsvStateChangedListener);
        
        hsvColorPickerHistoryListView = (ListView) owner.findViewById(R.id.hsv_color_picker_history_list_view);
        hsvColorPickerHistoryListView.setEnabled(false);
        
        SkinStyleHelper.updateSeekBarThumb(colorValueSeekBar);
        
        int topPadding = owner.getResources().getDimensionPixelSize(R.dimen.text_color_picker_item_top_padding);
        // Built over the fill list because isFillType starts true; a selected index of -1 means no
        // history item is highlighted.
        hsvColorPickerAdapter = new ColorPickerAdapter(hsvFillHistoryColorList, false, true, topPadding, itemClickListener);
        hsvColorPickerAdapter.setSelectedIndex(-1);
        hsvColorPickerHistoryListView.setAdapter(hsvColorPickerAdapter);

        transparentSeekbarLabelLeft = getSeekBarLayout().findViewById(R.id.text_transparent_seekbar_left_img);
        transparentSeekbarLabelRight = getSeekBarLayout().findViewById(R.id.text_transparent_seekbar_right_img);
        seekbarLabelLeft = getSeekBarLayout().findViewById(R.id.text_thickness_seekbar_left_img);
        seekbarLabelRight = getSeekBarLayout().findViewById(R.id.text_thickness_seekbar_right_img);
        
        // Runs asynchronously, so the history lists stay empty until the task's onSucceeded copies
        // the loaded colors in.
        loadHsvColorHistory();
        
        initTransparentSeekbar();
        initThicknessSeekbar();
    }
    
    /**
     * Styles the text transparency bar and its icons, then hides the picker's own transparency bar
     * so only the text one is shown.
     */
    private void initTransparentSeekbar() {
        GradientSeekBar transparentSeekBar = (GradientSeekBar) owner.findViewById(R.id.text_transparent_seekbar);
        if (transparentSeekBar != null) {
            SkinStyleHelper.updateSeekBarThumb(transparentSeekBar);
            transparentSeekbarLabelLeft.setSelected(true);
            transparentSeekbarLabelRight.setSelected(true);
            ResType.IMAGE.apply(StyleGuide.FG02_01, Option.DEEPCOPY, transparentSeekbarLabelLeft);
            ResType.IMAGE.apply(StyleGuide.FG02_09, Option.DEEPCOPY, transparentSeekbarLabelRight);
            owner.findViewById(R.id.hsv_color_picker_transp_seekbar).setVisibility(View.GONE);
        }
    }

    /**
     * The listener forwards only changes made by the user, so the setProgress call in
     * setThicknessSeekBarProperties reaches onProgressChanged with fromUser false and is not
     * reported.
     */
    private void initThicknessSeekbar() {
        final PopupSeekBar hsvSeekbar = (PopupSeekBar)getAnimationLayout().findViewById(R.id.text_thickness_seekbar);
        if (hsvSeekbar != null) {
            SkinStyleHelper.updateProgressHighligtedSeekBar(owner.getResources(), hsvSeekbar);
            seekbarLabelLeft.setSelected(true);
            seekbarLabelRight.setSelected(true);
            ResType.IMAGE.apply(StyleGuide.FG02_05, seekbarLabelLeft, seekbarLabelRight);
            
            SkinStyleHelper.updateProgressHighligtedSeekBar(owner.getResources(), hsvSeekbar);
            hsvSeekbar.setOnSeekBarChangeListener(new PopupSeekBar.OnPopupSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                	NStatHelper.sendEvent(getEditMode(),
                			areaCode, "thickness", hsvSeekbar.getPercent());
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(statusChangedListener != null && fromUser) {
                        if(isFillType) {
                            statusChangedListener.onStrokeWidthChanged(progress);
                        } else {
                            statusChangedListener.onOutlineWidthChanged(progress);
                        }
                    }
                }
                @Override
                public void onUpdateView(View v, PopupSeekBar seekBar) {
                    TextView tv = (TextView)v;
                    tv.setText(hsvSeekbar.getPercent());
                }
                @Override
                public View onCreateView(Context context) {
                    return PopupSeekBarHelper.inflatePopupLayout(context);
                }
            });
        }
        // Applies the defaults (max 50, progress 25) without notifying; this runs even when the
        // seek bar is missing, since that method does its own null check.
        setThicknessSeekBarProperties(50, 25, false);
    }

    @Override
    public void setThicknessSeekBarProperties(int max, int defaultProgress, boolean notifyChangedStatus) {
        SeekBar hsvSeekbar = (SeekBar)getSeekBarLayout().findViewById(R.id.text_thickness_seekbar);
        if (hsvSeekbar != null) {
            hsvSeekbar.setMax(max);
            hsvSeekbar.setProgress(defaultProgress);
        }
        
        // When notifying, the listener receives defaultProgress even if the seek bar was not
        // found.
        if (notifyChangedStatus) {
            if (statusChangedListener != null) {
                if(isFillType) {
                    statusChangedListener.onStrokeWidthChanged(defaultProgress);
                } else {
                    statusChangedListener.onOutlineWidthChanged(defaultProgress);
                }
            }
        }
    }
    
    /**
     * Database results go into task-local lists first, so the fields the adapter reads are changed
     * only in onSucceeded and not while the database work is running.
     */
    private void loadHsvColorHistory() {
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            private final ArrayList<Integer> loadedFillList = new ArrayList<Integer>();
            private final ArrayList<Integer> loadedOutlineList = new ArrayList<Integer>();
            @Override
            protected boolean executeDbWork() {
                BeanContainerImpl.instance();
                DBContainer cameraDB = DBContainer.instance();
                if (isInstagramColorPicker) {
                    loadedFillList.addAll(cameraDB.historyDao.getInstagramColorList());
                }
                else {
                    // fill
                    loadedFillList.addAll(cameraDB.historyDao.getColorList(false));
                    
                    // outline
                    loadedOutlineList.addAll(cameraDB.historyDao.getColorList(true));
                }
                
                return true;
            }
            @Override
            protected void onSucceeded() {
                hsvFillHistoryColorList.clear();
                hsvFillHistoryColorList.addAll(loadedFillList);
                if (!isInstagramColorPicker) {
                    hsvOutlineHistoryColorList.clear();
                    hsvOutlineHistoryColorList.addAll(loadedOutlineList);
                }
                hsvColorPickerAdapter.notifyDataSetChanged();
                // When the loading view exists, it is swapped for the history list and the current
                // picker color is highlighted if it appears in the loaded history.
                View view = owner.findViewById(R.id.hsv_color_picker_history_loading_view);
                if (view != null) {
                    hsvColorPickerHistoryListView.setVisibility(View.VISIBLE);
                    owner.findViewById(R.id.hsv_color_picker_history_loading_view).setVisibility(View.GONE);
                    hsvColorPickerAdapter.notifyDataSetChanged();
                    updateHsvHistoryListViewSelectStatus(hsvColorPickerView.getColor());
                }
            }
            @Override
            protected void onFailed() {
                super.onFailed();
            }
        };
        dbTask.execute();
    }
    
    /**
     * indexOf gives -1 for a color that is not in the active list, which clears the highlight; a
     * color at position 2 of the fill list selects item 2. The adapter is refreshed only when the
     * index actually changes.
     */
    private void updateHsvHistoryListViewSelectStatus(int color) {
        int indexOf = -1;
        if(isFillType) {
            indexOf = hsvFillHistoryColorList.indexOf(color);
        } else {
            indexOf = hsvOutlineHistoryColorList.indexOf(color);
        }
        if (hsvColorPickerAdapter.getSelectedIndex() != indexOf) {
            hsvColorPickerAdapter.setSelectedIndex(indexOf);
            hsvColorPickerAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public View getAnimationLayout() {
        return owner.findViewById(R.id.text_bottom_hsv_color_inflated_id);
    }
    
    /**
     * 選択ブロック太さシークバーを持つレイアウトを返します。
     */
    @Override
    public View getSeekBarLayout() {
        return owner.findViewById(R.id.text_bottom_color_seekbar_inflated_id);
    }
    
    @Override
    public void setOnColorChangedListener(TextColorPicker.OnStatusChangedListener listener) {
        this.statusChangedListener = listener;
    }
    
    /**
     * Moves the picker to the color, then highlights the matching history entry, if there is one.
     */
    @Override
    public void setColor(int color) {
        hsvColorPickerView.setColor(color);
        
        updateHsvHistoryListViewSelectStatus(color);
    }

    /**
     * Keeps the list as a recent-first set: adding B to [A,B,C] gives [B,A,C]; with a max of 3,
     * adding D to [A,B,C] drops C and gives [D,A,B]. Integer.valueOf makes remove drop the element
     * by value, not by position.
     */
    private void addHistoryList(ArrayList<Integer> targetHistoryList, int color) {
        if (targetHistoryList.contains(color)) {
            targetHistoryList.remove(Integer.valueOf(color));
            targetHistoryList.add(0, Integer.valueOf(color));
        } else {
            int size = targetHistoryList.size();
            if (size >= HistoryType.COLOR.max) {
                targetHistoryList.remove(size - 1);
            }
            targetHistoryList.add(0, Integer.valueOf(color));
        }
    }
    
    /**
     * A null color leaves its list and its database history untouched. The in-memory lists are
     * updated at once; the database write happens later in a background task.
     */
    public void saveColorHistory(final Integer fillColor, final Integer outlineColor) {
        
        // fill
        if (fillColor != null) {
            addHistoryList(hsvFillHistoryColorList, fillColor);
        }
        
        // outline
        if (outlineColor != null) {
            addHistoryList(hsvOutlineHistoryColorList, outlineColor);
        }
        
        // The highlighted index is not recomputed here.
        hsvColorPickerAdapter.notifyDataSetChanged();
        
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                BeanContainerImpl.instance();
                DBContainer cameraDB = DBContainer.instance();
                // In this mode only fillColor is written; outlineColor is not stored in the
                // database.
                if (isInstagramColorPicker) {
                    cameraDB.historyDao.addInstagram(fillColor);
                }
                else {
                    if (fillColor != null) {
                        cameraDB.historyDao.addColor(false, fillColor);
                    }
                    if (outlineColor != null) {
                        cameraDB.historyDao.addColor(true, outlineColor);
                    }
                }
                
                return true;
            }
            @Override
            protected void onSucceeded() {
            }
        };
        dbTask.execute();
    }

    /**
     * Passes each picker color to the external listener, then re-highlights the history; the stop
     * callbacks send stat events only.
     */
    HsvColorPickerView.OnHSVStateChangedListener hsvStateChangedListener =
			new HsvColorPickerView.OnHSVStateChangedListener() {
        @Override
        public void onColorChanged(int color) {
            if(statusChangedListener != null) {
                statusChangedListener.onColorChanged(color);
            }
            updateHsvHistoryListViewSelectStatus(color);
        }
        @Override
        public void onStopPickerViewMoving() {
        	NStatHelper.sendEvent(getEditMode(),
        			areaCode, "picker");
        }
        @Override
        public void onStopColorSeekbarTracking(SeekBar seekBar) {
        	// Casts the seek bar to PopupSeekBar to read its percent text for the event.
        	NStatHelper.sendEvent(getEditMode(),
        			areaCode, "brightness",
        			((PopupSeekBar)seekBar).getPercent());
        }
        @Override
        public void onStopTransparentSeekbarTacking(SeekBar seekBar) {
        	NStatHelper.sendEvent(getEditMode(),
        			areaCode, "transparency",
        			((PopupSeekBar)seekBar).getPercent());
        }
    };

    /**
     * Each history item carries its color as an Integer tag. An item that is already selected is
     * ignored, so clicking it again sends no event.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!v.isSelected()) {
            	NStatHelper.sendEvent(getEditMode(),
            			areaCode, "history");
                int color = (Integer) v.getTag();
                if(statusChangedListener != null) {
                    // The listener is told first; then the highlight and the picker are moved to
                    // the chosen color.
                    statusChangedListener.onColorChanged(color);
                }
                updateHsvHistoryListViewSelectStatus(color);
                hsvColorPickerView.setColor(color);
            }
        }
    };

    /**
     * Starts true, to match the adapter being built over the fill list.
     */
    private boolean isFillType = true;
    @Override
    public void setFillTypeEnabled(boolean enabled) {
        if(isFillType != enabled) {
            isFillType = enabled;
            
            hsvColorPickerAdapter.setColorPickerType(false, isFillType);
            hsvColorPickerAdapter.setColorList(isFillType ? hsvFillHistoryColorList : hsvOutlineHistoryColorList);
            hsvColorPickerAdapter.notifyDataSetChanged();
        }
        seekbarLabelLeft.setSelected(isFillType);
        seekbarLabelRight.setSelected(isFillType);
        transparentSeekbarLabelLeft.setSelected(isFillType);
        transparentSeekbarLabelRight.setSelected(isFillType);
    }
    
    @Override
    public void setSeekbarEnabled(boolean enabled) {
        SeekBar hsvSeekbar = (SeekBar)getSeekBarLayout().findViewById(R.id.text_thickness_seekbar);
        if (hsvSeekbar != null) {
            SkinStyleHelper.updateSeekBarEnbled(hsvSeekbar, enabled);
        }
    }
    
	@Override
	public EditMode getEditMode() {
		return this.editMode;
	}
}

/*
 * Hosts the brush picker: each BrushTabType gets a tab in a TabHost whose content is the grid
 * activity launched with the same extras, and an image button for each type acts as the tab strip.
 * The static starters put edit mode, last tab, grid height and the stamp-draw flag into the
 * intent. The grid activity reads those extras and sets its result on this activity. Tab button
 * clicks send a stat event and select a tab by tabIdx. A mark beside each button shows whether any
 * separator section of that tab has a visible new mark; it is refreshed on resume and, for the tab
 * just left, on each tab change.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.helper.newmark.NewMarkUpdatable;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.edit.brush.BrushGridItem;
import jp.quatenex.linecamera.android.edit.brush.BrushTabType;

public class BrushTabActivity extends BaseTabActivity implements EditModeAware, NewMarkUpdatable<BrushTabType> {
    public static final String AREA_CODE_SLS = "cmr_sls";
    public static final String PARAM_BRUSH_TAP_TYPE = "brushTapType";
    public static final String PARAM_BRUSH_EFFECT_IMAGE_ID = "brushEffectImageId";
    public static final String PARAM_BRUSH_EFFECT = "brushEffect";
    public static final String PARAM_BRUSH_UNIQUENAME = "brushUniqueName";
    
    TabHost hiddenTabHost;
    /**
     * selectTab updates this before setCurrentTab, so the tab-change listener can recompute the
     * mark of the tab just left; it is null during the first selection.
     */
    BrushTabType prevTabType;
    BrushTabType currentTabType;
    
    /**
     * Filled in values() order but indexed by tabIdx elsewhere, so each type's tabIdx must equal
     * its position in values().
     */
    ImageButton[] buttons;

    NewMarkHelper versionNewMarkHelper;

    public static final String PARAM_FROM_STAMP_DRAW_MODE    = "fromStampDrawMode";
    public static final String PARAM_GRID_HEIGHT = "gridHeight";
    public static final String PARAM_DECO_EDIT_TYPE = "editMode";
    private EditMode editMode;
    
    public static void startActivity(Activity activity, int requestCode, EditMode editMode, BrushTabType lastTabType, int gridHeight, boolean fromStampDrawMode) {
        Intent intent = new Intent(activity, BrushTabActivity.class);
        setIntent(intent, editMode, lastTabType, gridHeight, fromStampDrawMode);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivity(Fragment fragment, int requestCode, EditMode editMode, BrushTabType lastTabType, int gridHeight, boolean fromStampDrawMode) {
        Intent intent = new Intent(fragment.getActivity(), BrushTabActivity.class);
    	setIntent(intent, editMode, lastTabType, gridHeight, fromStampDrawMode);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Used both to launch this activity and to build each tab's content intent. Here lastTabType
     * becomes the initially selected tab; for a grid it is that grid's own type.
     */
    public static void setIntent(Intent intent, EditMode editMode, BrushTabType lastTabType, int gridHeight,
            boolean fromStampDrawMode) {
        intent.putExtra(PARAM_BRUSH_TAP_TYPE, lastTabType);
        intent.putExtra(PARAM_GRID_HEIGHT, gridHeight);
        intent.putExtra(PARAM_FROM_STAMP_DRAW_MODE, fromStampDrawMode);
        intent.putExtra(PARAM_DECO_EDIT_TYPE, editMode);
    }

    /**
     * Shorter overloads that start in normal mode, with fromStampDrawMode false.
     */
    public static void startActivity(Activity activity, int requestCode, EditMode editMode, BrushTabType lastTapType, int gridHeight) {
        startActivity(activity, requestCode, editMode, lastTapType, gridHeight, false);
    }

    public static void startActivity(Fragment fragment, int requestCode, EditMode editMode, BrushTabType lastTabType, int gridHeight) {
        startActivity(fragment, requestCode, editMode, lastTabType, gridHeight, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.camera_brush_tab_layout);
        
        // Must be assigned before initUI, which calls updateNewMark for every tab.
        versionNewMarkHelper = NewMarkHelper.instance();
        
        // Read before initUI because initTabUI copies editMode into each tab's content intent.
        editMode = (EditMode) getIntent().getSerializableExtra(PARAM_DECO_EDIT_TYPE);

        initTitle();
        initUI();
       
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        CommonTitleHelper.initTitleLayoutForContainer(this);
        
        // currentTabType is set by selectTab in initUI, so the current tab's mark is recomputed on
        // every return here.
        updateNewMark(currentTabType);
    }

    private void initTitle() {
        final TextView titleTextView = (TextView)findViewById(R.id.deco_title_text);
        titleTextView.setText (R.string.brush);
    }
    
    private void initUI() {
        // The -1 default is forwarded unchanged to every grid, which applies it as its list
        // height.
        int gridHeight = getIntent().getIntExtra(PARAM_GRID_HEIGHT, -1);
        boolean fromStampDrawMode = getIntent().getBooleanExtra(PARAM_FROM_STAMP_DRAW_MODE, false);

        hiddenTabHost = getTabHost();
     
        int i = 0;
        buttons = new ImageButton[BrushTabType.values().length];
        for(BrushTabType type : BrushTabType.values()){
            initTabUI(type, gridHeight, fromStampDrawMode);
            ImageButton btn = (ImageButton)findViewById(type.resId);
            type.updateButton(btn);
            SkinStyleHelper.updateBrushTab(btn);
            buttons[i++] = btn;
        }
        
        hiddenTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateNewMark(prevTabType);
            }
        });
        
        // Sets every tab's initial mark, because the tab-change listener only refreshes the
        // previous tab.
        for(BrushTabType type : BrushTabType.values()){
            updateNewMark(type);
        }
        
        // Opens the tab the caller passed as lastTabType.
        selectTab( (BrushTabType)getIntent().getSerializableExtra(PARAM_BRUSH_TAP_TYPE) );
    }

    /**
     * Hook that lets a subclass host a different grid activity in every tab.
     */
    protected Class<? extends Activity> getBrushGridActivityClass() {
        return BrushGridActivity.class;
    }

    private void initTabUI(BrushTabType type,int gridHeight, boolean fromStampDrawMode){
        Intent intent = new Intent(this, getBrushGridActivityClass());
        setIntent(intent, editMode, type, gridHeight, fromStampDrawMode);
        // type.toString() serves as both the tab tag and the indicator text.
        hiddenTabHost.addTab(hiddenTabHost.newTabSpec(type.toString())
                .setIndicator(type.toString()).setContent(intent));
    }
    
    private void selectTab(BrushTabType type) {
        prevTabType = currentTabType;
        currentTabType = type;
        for (int i = 0; i < buttons.length; i++) {
            // Only the matching index switches the TabHost, while every button has its selected
            // state reset so exactly one appears selected.
            if (type.tabIdx == i) {
                hiddenTabHost.setCurrentTab(i);
            }
            buttons[i].setSelected(type.tabIdx == i);
        }
    }
 
    public void onClickHistoryTab(View v) {
        NStatHelper.sendEvent(getEditMode(), AREA_CODE_SLS, "history");
        selectTab(BrushTabType.HISTORY);
    }
    
    public void onClickSimpleTab(View v){
        NStatHelper.sendEvent(getEditMode(), AREA_CODE_SLS, "simple");
        selectTab(BrushTabType.SIMPLE);
    }
    
    public void onClickNeonTab(View v){
        NStatHelper.sendEvent(getEditMode(), AREA_CODE_SLS, "neon");
        selectTab(BrushTabType.NEON);
    }
    
    public void onClickSpecialTab(View v){
        NStatHelper.sendEvent(getEditMode(), AREA_CODE_SLS, "special ");
        selectTab(BrushTabType.SPECIAL);
    }
    
    public void onClickPatternTab(View v){
        NStatHelper.sendEvent(getEditMode(), AREA_CODE_SLS, "pattern");
        selectTab(BrushTabType.PATTERN);
    }
    
    public void onClickRollTab(View v) {
        NStatHelper.sendEvent(getEditMode(), AREA_CODE_SLS, "roll");
        selectTab(BrushTabType.ROLL);
    }
    
    /**
     * Scans the tab's separator sections and stops at the first one whose BRUSH new mark is
     * visible. The null check covers the first tab change, when prevTabType has not been set yet.
     */
    @Override
    public void updateNewMark(BrushTabType tabType) {
        if(tabType == null){
            return;
        }
        boolean newMarkVisible = false;
        
        for(BrushGridItem separator : tabType.getSeparatorList()){
            boolean visible = versionNewMarkHelper.isNewMarkVisible(separator.sectionId, NewMarkType.BRUSH);
            if(visible){
                newMarkVisible = true;
                break;
            }
        }

        ImageButton tabBtn = buttons[tabType.tabIdx];
        
        ViewGroup parent = (ViewGroup) tabBtn.getParent();
        int visibility = newMarkVisible ? View.VISIBLE : View.GONE;
        // Child 1 of the button's parent is taken as the mark view, so that layout must keep the
        // mark at index 1; it is GONE when no section shows a mark.
        parent.getChildAt(1).setVisibility(visibility);
    }

    @Override
    public EditMode getEditMode() {
        return editMode;
    }
}

/*
 * Shows one brush tab's grid of effects inside the brush tab host. It first loads section fold
 * state from the generic section DB, then asks the tab type for its items and builds the adapter,
 * restoring the scroll position saved on the tab type. Tapping an item records it in brush
 * history, returns it as the result and finishes. A long press offers to delete one history entry.
 * The section popup handlers fold, unfold or clear sections by updating both the in-memory map and
 * the DB, then reloading the list. Pausing saves the scroll position and schedules a bitmap
 * release, which the paused flag cancels if the activity resumes first.
 */
package jp.quatenex.linecamera.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.helper.CameraImageCacheHelper;
import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionDBUtil;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.adapter.BrushGridAdapter;
import jp.quatenex.linecamera.android.edit.adapter.newmark.VersionNewMarkDisabler;
import jp.quatenex.linecamera.android.edit.brush.BrushGridItem;
import jp.quatenex.linecamera.android.edit.brush.BrushTabType;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.edit.model.SectionPopupModel;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;

public class BrushGridActivity extends BaseActivity implements EditModeAware {
    /**
     * Area codes for stat events: SMS tags section popup actions (open, close, delete) and STS
     * tags item selection.
     */
    public static final String AREA_CODE_SMS = "cmr_sms";
    public static final String AREA_CODE_STS = "cmr_sts";
    /**
     * Milliseconds between onPause and the bitmap release; a pause followed by a resume within
     * this window keeps the grid bitmaps.
     */
    private static final int PAUSE_DELAY = 600;
    
    private BrushTabType tabType;
    private ListView listView;
    private BrushGridAdapter adapter;
    /**
     * Decides which pair of saved scroll fields on tabType is read and written, so stamp-draw mode
     * and normal mode each keep their own grid position.
     */
    private boolean fromStampDrawMode = false;
    /**
     * Section id to fold-state map; it stays null until the DB load callback runs, so the fold and
     * unfold handlers depend on that load having finished.
     */
    private Map<Long, GenericSectionMeta> genericSectionMap;
    private GenericSectionDBUtil genericSectionDBUtil;
    private SectionPopupHelper popupHelper;
    private EditMode editMode;

    /**
     * Set at the end of onPause and cleared in onResume; the delayed release task reads it, so
     * bitmaps are dropped only if the activity is still paused when the delay expires.
     */
    private boolean paused = false;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.camera_brush_grid_layout);

        // BrushTabType is an enum, so this is the same constant every grid instance sees; scroll
        // fields that savePosition writes onto it therefore carry over to later grids in the
        // process.
        tabType = (BrushTabType) getIntent().getSerializableExtra(BrushTabActivity.PARAM_BRUSH_TAP_TYPE);
        fromStampDrawMode = getIntent().getBooleanExtra(BrushTabActivity.PARAM_FROM_STAMP_DRAW_MODE, false);
        editMode = (EditMode) getIntent().getSerializableExtra(BrushTabActivity.PARAM_DECO_EDIT_TYPE);
        
        // Must run before the load starts, because the load callback assigns the adapter to
        // listView.
        initView();

        genericSectionDBUtil = new GenericSectionDBUtil();

        // generic_section DB 정보 로딩
        genericSectionDBUtil.load(new GenericSectionDBUtil.OnGenericSectionLoadListener() {
            @Override
            public void onDataLoaded() {
                genericSectionMap = genericSectionDBUtil.getMap();

                tabType.getBrushEffectList(new BrushTabType.OnBrushEffectDataLoadedListener() {

                    @Override
                    public void onBrushEffectDataLoaded(ArrayList<BrushGridItem> itemList) {
                        adapter = new BrushGridAdapter(BrushGridActivity.this, tabType, itemList, genericSectionMap, longClickListener);
                        adapter.addNewMarkDisabler(new VersionNewMarkDisabler<BrushGridItem>());
                        listView.setAdapter(adapter);

                        int gridIndex = 0;
                        int gridYPosition = 0;

                        if(fromStampDrawMode) {
                            gridIndex = tabType.stampDrawGridIndex;
                        } else {
                            gridIndex = tabType.gridIndex;
                        }
                        // The saved position is restored only while it still fits the list; for
                        // example, a saved index of 12 against 8 rows after history shrank is
                        // ignored and the list stays at the top.
                        if (gridIndex < adapter.getCount()) {
                            if (fromStampDrawMode) {
                                gridYPosition = tabType.stampDrawGridYPosition;
                            } else {
                                gridYPosition = tabType.gridYPosition;
                            }
                            listView.setSelectionFromTop(gridIndex, gridYPosition);
                        }
                    }

                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // The adapter is still null if the activity pauses before data arrives; position saving
        // and new-mark clearing are then skipped.
        if (null != adapter) {
            savePosition();
            
            adapter.disableNewMark(NewMarkType.BRUSH);
        }
        
        CameraImageCacheHelper.clearMemoryCache(false);
        
        // popupHelper is created in initView during onCreate, so it exists here whether or not
        // data has loaded.
        popupHelper.dismissPopup();
        
        // release the grid bitmaps shortly after pausing, unless resumed in the meantime
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (paused) {
                    if (null != adapter) {
                        ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
                    }
                }
            }
        }, PAUSE_DELAY);
        
        // The flag is set after the post, but the runnable only runs PAUSE_DELAY later, so it sees
        // true unless onResume cleared it in between.
        paused = true;
    }
    

    @Override
    protected void onResume() {
        super.onResume();
        
        if (null != adapter) {
            // Redraws rows so they reflect changes made while paused, such as new marks disabled
            // in onPause or bitmaps released by the delayed task.
            adapter.notifyDataSetChanged();
        }
        
        CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
        
        paused = false;
    }

    private void initView() {
        listView = (ListView)findViewById(R.id.brush_grid);
        listView.setDividerHeight(0);
        
        popupHelper = new SectionPopupHelper(this, listView);

        // A missing extra gives -1, which equals LayoutParams.MATCH_PARENT, so the list then fills
        // its parent's height.
        int gridHeight = getIntent().getIntExtra(BrushTabActivity.PARAM_GRID_HEIGHT, -1);
        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));
    }
    
    /**
     * Climbs exactly three parents from the tapped icon to reach the row view tagged with the
     * ViewHolder. It matches the icon by identity against imgIcon and returns the item at the same
     * index. It returns null if the holder or its arrays are missing, or if no icon matches, so
     * the row layout's nesting depth must stay three.
     */
    private BrushGridItem getBrushGridItem(View v) {
        View listItemView = (View)v.getParent().getParent().getParent();
        BrushGridAdapter.ViewHolder holder = (BrushGridAdapter.ViewHolder)listItemView.getTag();

        if(holder == null || holder.imgIcon == null || holder.brushPropertiesItem == null) {
            return null;
        }        
        
        for (int i = 0 ; i < holder.imgIcon.length ; i++) {
            if (v == holder.imgIcon[i]) {
                return holder.brushPropertiesItem[i];
            }
        }
        
        return null;
    }

    public void onClickItem(View v) {
        BrushGridItem item = getBrushGridItem(v);
        if (null != item) {
            // The select event is sent only for items with a non-blank area code; the selection
            // itself happens either way.
            if (!StringUtils.isBlank(item.nClickAreaCode)) {
                NStatHelper.sendEvent(getEditMode(), AREA_CODE_STS, "select", item.nClickAreaCode);
            }
            // The result must be set before finish() so the launching screen receives it.
            onSelectBrush(item);
            finish();
        }
    }
    
    /**
     * Shared by every grid row through the adapter. It returns true even when no item is found,
     * which consumes the press so no normal click follows.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final BrushGridItem item = getBrushGridItem(v);
            
            if(item != null) {
                // history 삭제 다이얼로그 표시!!!
                new CustomAlertDialog.Builder(BrushGridActivity.this)
                        .contentText(R.string.delete_history_msg)
                        .positiveText(R.string.alert_delete_history_msg_positive)
                        .positiveStyle(StyleGuide.RED)
                        .positiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeBrushHistory(item);
                            }
                        })
                        .negativeText(R.string.alert_common_cancel)
                        .show();

            }
            return true;
        }
    };

    /**
     * Deletes the entry on the DB task, then on success refetches the tab's items and rebuilds the
     * adapter's rows; on failure the list is left as it was.
     */
    private void removeBrushHistory(final BrushGridItem item) {
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                DBContainer cameraDB = DBContainer.instance();
                cameraDB.historyDao.removeHistory(new MyStampHelper.MyStampParam.Builder(HistoryType.BRUSH, item.uniqueName).build());

                return true;
            }

            @Override
            protected void onSucceeded() {
                tabType.getBrushEffectList(new BrushTabType.OnBrushEffectDataLoadedListener() {
                    @Override
                    public void onBrushEffectDataLoaded(ArrayList<BrushGridItem> itemList) {
                        adapter.makeOverallList(itemList);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            protected void onFailed() {
                
            }
        };
        dbTask.execute();
    }
    
    @Override
    public void onBackPressed() {
        // The cancel result is set before super finishes the activity, so the caller still
        // receives the tab type.
        NStatHelper.sendEvent(getEditMode(), BrushTabActivity.AREA_CODE_SLS, "backbutton");
        onSelectBrushCancel();
        super.onBackPressed();
    }
    
    
    /**
     * Builds the result for the selected item: tab type, item, unique name and a preview image id.
     * Rolling-effect types report historyResourceId and all others report resourceId. When hosted
     * in the tab activity, the result is set on the parent, because the parent is the activity
     * started for result.
     */
    private void onSelectBrush(BrushGridItem object) {
        Intent data = new Intent();
        data.putExtra(BrushTabActivity.PARAM_BRUSH_TAP_TYPE, tabType);
        data.putExtra(BrushTabActivity.PARAM_BRUSH_EFFECT, object);
        data.putExtra(BrushTabActivity.PARAM_BRUSH_UNIQUENAME, object.uniqueName);
        
        int resId = object.type.isRollingEffectType() ? object.historyResourceId : object.resourceId;
        data.putExtra(BrushTabActivity.PARAM_BRUSH_EFFECT_IMAGE_ID,  resId);

        // History is written on a background DB task; the result and finish() do not wait for it.
        saveBrushHistory(object.uniqueName);
        
        if(getParent() == null) {
            setResult(RESULT_OK, data);
        } else {
            getParent().setResult(RESULT_OK, data);
        }
    }
    
    private void saveBrushHistory(final String name) {
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                DBContainer cameraDB = DBContainer.instance();
                cameraDB.historyDao.addHistory(new MyStampHelper.MyStampParam.Builder(HistoryType.BRUSH, name).build());

                return true;
            }
            @Override
            protected void onSucceeded() {}
        };
        dbTask.execute();
    }

    private void onSelectBrushCancel() {
        Intent data = new Intent();
        data.putExtra(BrushTabActivity.PARAM_BRUSH_TAP_TYPE, tabType);
        
        if(getParent() == null) {
            setResult(RESULT_CANCELED, data);
        } else {
            getParent().setResult(RESULT_CANCELED, data);
        }
    }
    

    /**
     * Saves the first visible row and its top offset, which is negative when the row is partly
     * scrolled off (for example -40). setSelectionFromTop in onCreate reapplies this pair. With no
     * child view the offset stays 0.
     */
    private void savePosition() {
        int gridIndex = listView.getFirstVisiblePosition();
        int gridYPosition = 0;
        View v = listView.getChildAt(0);
        if(v != null) {
            gridYPosition = v.getTop();
        }

        if (fromStampDrawMode) {
            tabType.stampDrawGridIndex = gridIndex;
            tabType.stampDrawGridYPosition = gridYPosition;
        } else {
            tabType.gridIndex = gridIndex;
            tabType.gridYPosition = gridYPosition;
        }
    }

    //---------------------------------------------------------------------------
    // for generic section
    //---------------------------------------------------------------------------
    public void onClickPopupBtn(View view) {
        // getDeletableSection returns null for every tab except HISTORY, and the popup types are
        // built from that value.
        popupHelper.showPopup(view, SectionPopupModel.makeSectionPopupTypes(getDeletableSection()));
    }

    private SectionPopupModel getDeletableSection() {
        // create click listener for delete button
        View.OnClickListener deleteBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPopupDeleteBtn(v);
            }
        };
        SectionPopupModel result = null;
        if (tabType == BrushTabType.HISTORY) {
        	result = new SectionPopupModel(SectionPopupModel.SectionPopupType.DELETE, deleteBtnListener);
        }
        return result;
    }

    public void onClickPopupDismissBtn(View view) {
        popupHelper.dismissPopup();
    }

    /**
     * Stores the list's first visible view and position in the helper, then takes the same path as
     * a plain unfold.
     */
    public void onClickFadeOutBtn(View view) {
        popupHelper.setFirstVisibleViewAndPosition();
        onClickPopupUnFoldBtn(view);
    }

    /**
     * The button's parent is stored as the separator view, because the fold path reads it back
     * from the helper. A selected button is taken to be folded and is unfolded; otherwise it is
     * folded.
     */
    public void onClickPopupFoldUnFoldBtn(View v) {
        View sectionView = (View)v.getParent();
        
        popupHelper.setSeparatorView(sectionView);

        if(v.isSelected()) {
            onClickPopupUnFoldBtn(v);
        } else {
            onClickPopupFoldBtn(v);
        }
    }

    /**
     * The section id here comes from the button's section_position_tag, whereas the fold path
     * reads the separator view's default tag. The flag is written to the map first so the reload
     * sees it at once, and to the DB so it persists.
     */
    public void onClickPopupUnFoldBtn(View v) {
        Object obj = v.getTag(R.id.separator_name_tag);
        if (obj != null) {
            String statName = (String)obj;
            NStatHelper.sendEvent(getEditMode(), AREA_CODE_SMS, "openselect", statName);
        }

        // Without a section tag only the stat event is sent, and no state changes.
        if(v.getTag(R.id.section_position_tag) != null) {
	    	long sectionId = (Long)v.getTag(R.id.section_position_tag);
	        genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, false));
	
	        genericSectionDBUtil.update(sectionId, false);
	
	        popupHelper.refreshListView(adapter);
	
	        tabType.getBrushEffectList(new BrushTabType.OnBrushEffectDataLoadedListener() {
	            @Override
	            public void onBrushEffectDataLoaded(ArrayList<BrushGridItem> itemList) {
	                adapter.makeOverallList(itemList);
	                adapter.notifyDataSetChanged();
	            }
	        });
        }
    }

    public void onClickPopupFoldBtn(View v) {
        View seperatorView = popupHelper.getSeparatorView();
        Object obj = seperatorView.getTag(R.id.separator_name_tag);
        if (obj != null) {
            String statName = (String)obj;
            NStatHelper.sendEvent(getEditMode(), AREA_CODE_SMS, "closeselect", statName);
        }
        // The separator view's plain tag must hold a Long section id. Folding writes true where
        // unfolding writes false.
        long sectionId = (Long)seperatorView.getTag();
        genericSectionMap  .put(sectionId, new GenericSectionMeta(sectionId, true));
        genericSectionDBUtil.update(sectionId, true);
        
        popupHelper.refreshListView(adapter);
        
        tabType.getBrushEffectList(new BrushTabType.OnBrushEffectDataLoadedListener() {
            @Override
            public void onBrushEffectDataLoaded(ArrayList<BrushGridItem> itemList) {
                adapter  .makeOverallList(itemList);
                adapter  .notifyDataSetChanged();
            }
        });
    }

    /**
     * After the user confirms, this acts only on the HISTORY tab. For the brush-history section it
     * deletes all brush history, and the adapter returns the list to rebuild from; itemList is
     * filled only in that case. The section is then marked unfolded in both the DB and the map.
     */
    public void onClickPopupDeleteBtn(View v) {
        popupHelper.showAlertDialogWithDeleteMsg(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (tabType == BrushTabType.HISTORY) {
                    Object obj = popupHelper.getSeparatorView().getTag(R.id.separator_name_tag);
                    if (obj != null) {
                        String statName = (String)obj;
                        NStatHelper.sendEvent(getEditMode(), AREA_CODE_SMS, "deleteselect", statName);
                    }

                    ArrayList<BrushGridItem> itemList = null;
                    long sectionId = (Long)popupHelper.getSeparatorView().getTag();
                    if(sectionId == GenericSectionType.BRUSH_HISTORY.getSectionId()) {
                        removeAllHistory(HistoryType.BRUSH);
                        itemList = adapter.removeHistory();
                    }

                    genericSectionDBUtil.update(sectionId, false);
                    genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, false));

                    popupHelper.refreshListView(adapter);

                    // adapter clear/add
                    adapter.makeOverallList(itemList);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Forwards the type to MyStampHelper.deleteAllHistory together with the fixed arguments 0L and
     * false.
     */
    private void removeAllHistory(HistoryType type) {
        MyStampHelper.deleteAllHistory(type, 0L, false);
    }

    /**
     * Read from the intent extra in onCreate; every stat event sent here is tagged with it.
     */
    @Override
    public EditMode getEditMode() {
        return editMode;
    }
}

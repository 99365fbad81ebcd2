/*
 * Defines the brush picker tabs, each with a position index and a tab view id. Each tab delivers
 * its effect list through OnBrushEffectDataLoadedListener and can give its section header entries.
 * Every tab except HISTORY builds its list at once from BrushProperties arrays and calls the
 * listener before returning. HISTORY loads stored brush names from the database through a
 * DatabaseAsyncTask. It then relies on that synchronous delivery to gather all other tabs' items
 * and copy the matches into a history section. Because enum constants are singletons, the public
 * grid fields and the scratch list are shared state per tab.
 */
package jp.quatenex.linecamera.android.edit.brush;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;

public enum BrushTabType {
    /**
     * History has no fixed section headers; its single header is added only when at least one
     * stored brush is found.
     */
    HISTORY(0, R.id.history_tab) {
        public ArrayList<BrushGridItem> getSeparatorList() {
            return new ArrayList<BrushGridItem>();
        }
        
        public void getBrushEffectList(final OnBrushEffectDataLoadedListener listener) {
            // The query result is kept in the task field so that onSucceeded can read it after
            // executeDbWork returns true.
            DatabaseAsyncTask task = new DatabaseAsyncTask() {
                ArrayList<HistoryDao.HistoryDaoItem> historyNameList;
                
                protected boolean executeDbWork() {
                    DBContainer cameraDB = DBContainer.instance();
                    historyNameList = cameraDB.historyDao.getBrushList();
                    return true;
                }

                // On failure the listener is never called, so callers get no list at all rather
                // than an empty one.
                protected void onFailed() {
                }

                protected void onSucceeded() {
                    ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
                    // 이전까지 사용되어 저장된 브러시 효과 목록 구하기
                    ArrayList<String> nameList = HistoryDao.HistoryDaoItem.getNameList(historyNameList);
                    List<BrushGridItem> historyList = getBrushEffectListByHistory(nameList);
                    // With no matching history the listener receives an empty list, without a
                    // header.
                    if (!historyList.isEmpty()) {
                        // History
                        retList.add(new BrushGridItem(GenericSectionType.BRUSH_HISTORY.getSectionId(), "History", 1));
                        retList.addAll(historyList);

                        // The loop also runs on the header entry, since it is already in retList.
                        for (BrushGridItem item : retList) {
                            item.setBHSTPropertiesForSeeThroughType();
                        }
                    }
                    if (listener != null) {
                        listener.onBrushEffectDataLoaded(retList);
                    }
                }
            };
            task.execute();
        }
    },
    /**
     * Element 0 of each BrushProperties array is returned as a section header, and the whole
     * array, including that element, goes into the effect list.
     */
    SIMPLE(1, R.id.simple_tab) {
        public ArrayList<BrushGridItem> getSeparatorList() {
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.add(BrushProperties.DEFAULT_BRUSH_TYPE[0]);
            retList.add(BrushProperties.BORDER_BRUSH_TYPE[0]);
            retList.add(BrushProperties.SHADOW_BRUSH_TYPE[0]);
            retList.add(BrushProperties.SEE_THROUGH_BRUSH_TYPE[0]);
            
            return retList;
        }
        
        public void getBrushEffectList(OnBrushEffectDataLoadedListener listener) {
            // Arrays.asList wraps the static arrays, so the listener receives the shared
            // BrushGridItem instances, not copies.
            List<BrushGridItem> list1 = Arrays.asList(BrushProperties.DEFAULT_BRUSH_TYPE);
            List<BrushGridItem> list2 = Arrays.asList(BrushProperties.BORDER_BRUSH_TYPE);
            List<BrushGridItem> list3 = Arrays.asList(BrushProperties.SHADOW_BRUSH_TYPE);
            List<BrushGridItem> list4 = Arrays.asList(BrushProperties.SEE_THROUGH_BRUSH_TYPE);

            // Only the see-through group gets this call, and it acts on the shared static items
            // each time the list is built.
            for (BrushGridItem item : list4) {
                item.setBHSTPropertiesForSeeThroughType();
            }

            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.addAll(list1);
            retList.addAll(list2);
            retList.addAll(list3);
            retList.addAll(list4);
            // Delivered before this method returns; getBrushEffectListByHistory depends on that to
            // have its scratch list filled right after the call.
            if (listener != null) {
                listener.onBrushEffectDataLoaded(retList);
            }
        }
    },
    NEON(2, R.id.neon_tab) {
        public ArrayList<BrushGridItem> getSeparatorList() {
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.add(BrushProperties.BEAM_BRUSH_TYPE[0]);
            retList.add(BrushProperties.NEON_BRUSH_TYPE[0]);
            retList.add(BrushProperties.INNER_BRUSH_TYPE[0]);
            retList.add(BrushProperties.IN_OUT_BRUSH_TYPE[0]);
            
            return retList;
        }
        
        public void getBrushEffectList(OnBrushEffectDataLoadedListener listener) {
            List<BrushGridItem> list1 = Arrays.asList(BrushProperties.BEAM_BRUSH_TYPE);
            List<BrushGridItem> list2 = Arrays.asList(BrushProperties.NEON_BRUSH_TYPE);
            List<BrushGridItem> list3 = Arrays.asList(BrushProperties.INNER_BRUSH_TYPE);
            List<BrushGridItem> list4 = Arrays.asList(BrushProperties.IN_OUT_BRUSH_TYPE);
            
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.addAll(list1);
            retList.addAll(list2);
            retList.addAll(list3);
            retList.addAll(list4);
            if (listener != null) {
                listener.onBrushEffectDataLoaded(retList);
            }
        }
        
        // Neon and pattern tabs override the default styling with an extra style value; the other
        // tabs use the base updateButton.
        public void updateButton(View v) {
            ResType.IMAGE.apply(v, Option.DEEPCOPY, StyleGuide.BRUSH_GNB_3_L0, StyleGuide.SELECTABLE_FG3);
        }
    },
    SPECIAL(3, R.id.special_tab) {
        public ArrayList<BrushGridItem> getSeparatorList() {
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.add(BrushProperties.GLITTER_BRUSH_TYPE[0]);
            retList.add(BrushProperties.DASHED_LINE_BRUSH_TYPE[0]);
            retList.add(BrushProperties.DASH_BRUSH_TYPE[0]);
            
            return retList;
        }
        
        public void getBrushEffectList(OnBrushEffectDataLoadedListener listener) {
            List<BrushGridItem> list1 = Arrays.asList(BrushProperties.GLITTER_BRUSH_TYPE);
            List<BrushGridItem> list2 = Arrays.asList(BrushProperties.DASHED_LINE_BRUSH_TYPE);
            List<BrushGridItem> list3 = Arrays.asList(BrushProperties.DASH_BRUSH_TYPE);
            
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.addAll(list1);
            retList.addAll(list2);
            retList.addAll(list3);
            if (listener != null) {
                listener.onBrushEffectDataLoaded(retList);
            }
        }
    },
    PATTERN(4, R.id.pattern_tab) {
        public ArrayList<BrushGridItem> getSeparatorList() {
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.add(BrushProperties.PATTERN_BRUSH_TYPE[0]);
            retList.add(BrushProperties.PIN_DOT_BRUSH_TYPE[0]);
            retList.add(BrushProperties.POLK_DOT_BRUSH_TYPE[0]);
            retList.add(BrushProperties.LEOPARD_BRUSH_TYPE[0]);
            retList.add(BrushProperties.ZEBRA_BRUSH_TYPE[0]);
            retList.add(BrushProperties.GIRAFFE_BRUSH_TYPE[0]);
            
            return retList;
        }
        
        public void getBrushEffectList(OnBrushEffectDataLoadedListener listener) {
            List<BrushGridItem> list1 = Arrays.asList(BrushProperties.PATTERN_BRUSH_TYPE);
            List<BrushGridItem> list2 = Arrays.asList(BrushProperties.PIN_DOT_BRUSH_TYPE);
            List<BrushGridItem> list3 = Arrays.asList(BrushProperties.POLK_DOT_BRUSH_TYPE);
            List<BrushGridItem> list4 = Arrays.asList(BrushProperties.LEOPARD_BRUSH_TYPE);
            List<BrushGridItem> list5 = Arrays.asList(BrushProperties.ZEBRA_BRUSH_TYPE);
            List<BrushGridItem> list6 = Arrays.asList(BrushProperties.GIRAFFE_BRUSH_TYPE);
            
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.addAll(list1);
            retList.addAll(list2);
            retList.addAll(list3);
            retList.addAll(list4);
            retList.addAll(list5);
            retList.addAll(list6);
            if (listener != null) {
                listener.onBrushEffectDataLoaded(retList);
            }
        }
        
        public void updateButton(View v) {
            ResType.IMAGE.apply(v, Option.DEEPCOPY, StyleGuide.BRUSH_GNB_5_L0, StyleGuide.SELECTABLE_FG3);
        }
    },
    ROLL(5, R.id.roll_tab) {
        public ArrayList<BrushGridItem> getSeparatorList() {
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.add(BrushProperties.ROLLING_LINE_BRUSH_TYPE[0]);
            retList.add(BrushProperties.ROLLING_HEART_BRUSH_TYPE[0]);
            retList.add(BrushProperties.ROLLING_STAR_BRUSH_TYPE[0]);
            retList.add(BrushProperties.ROLLING_NOTE_BRUSH_TYPE[0]);
            retList.add(BrushProperties.ROLLING_STEP_BRUSH_TYPE[0]);
            
            return retList;
        }
        
        public void getBrushEffectList(OnBrushEffectDataLoadedListener listener) {
            List<BrushGridItem> list1 = Arrays.asList(BrushProperties.ROLLING_LINE_BRUSH_TYPE);
            List<BrushGridItem> list2 = Arrays.asList(BrushProperties.ROLLING_HEART_BRUSH_TYPE);
            List<BrushGridItem> list3 = Arrays.asList(BrushProperties.ROLLING_STAR_BRUSH_TYPE);
            List<BrushGridItem> list4 = Arrays.asList(BrushProperties.ROLLING_NOTE_BRUSH_TYPE);
            List<BrushGridItem> list5 = Arrays.asList(BrushProperties.ROLLING_STEP_BRUSH_TYPE);
            
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.addAll(list1);
            retList.addAll(list2);
            retList.addAll(list3);
            retList.addAll(list4);
            retList.addAll(list5);
            if (listener != null) {
                listener.onBrushEffectDataLoaded(retList);
            }
        }
    };
    
    /**
     * Public and non-final on singleton constants, so a change made through one reference is seen
     * everywhere that tab is used.
     */
    public int stampDrawGridYPosition;
    public int stampDrawGridIndex;
    public int gridIndex;
    public int gridYPosition;
    /**
     * Set from the constructor; the values 0 to 5 follow the declaration order of the constants.
     */
    public int tabIdx;
    public final int resId;
    
    public abstract void getBrushEffectList(OnBrushEffectDataLoadedListener listener);
    
    public abstract ArrayList<BrushGridItem> getSeparatorList();

    /**
     * Scratch list owned by each constant, cleared and refilled on each non-empty call of
     * getBrushEffectListByHistory.
     */
    private ArrayList<BrushGridItem> historyEffectList = new ArrayList<BrushGridItem>();

    BrushTabType(int tabIdx, int resId) {
        this.tabIdx = tabIdx;
        this.resId = resId;
    }

    /**
     * Gathers every item of the five fixed tabs, then takes each stored name in order and copies
     * the first item with an equal uniqueName. Unknown names are dropped, and a repeated name
     * yields a repeated entry. Example: names [b, x, a] with no item x gives copies of b then a.
     */
    protected ArrayList<BrushGridItem> getBrushEffectListByHistory(final ArrayList<String> historyList) {
        ArrayList<BrushGridItem> newList = new ArrayList<BrushGridItem>();
        
        // An empty name list returns an empty result and leaves the previous scratch contents
        // untouched.
        if (!historyList.isEmpty()) {
            historyEffectList.clear();
            final OnBrushEffectDataLoadedListener listener = new OnBrushEffectDataLoadedListener() {
                public void onBrushEffectDataLoaded(ArrayList<BrushGridItem> itemList) {
                    historyEffectList.addAll(itemList);
                }
            };
            // The order of these calls decides which item wins when two tabs hold the same
            // uniqueName, since the search stops at the first match.
            SIMPLE.getBrushEffectList(listener);
            NEON.getBrushEffectList(listener);
            SPECIAL.getBrushEffectList(listener);
            PATTERN.getBrushEffectList(listener);
            ROLL.getBrushEffectList(listener);
            
            // 이전에 사용했던 브러시 Property를 검색
            for (String uniqueName : historyList) {
                for (BrushGridItem obj : historyEffectList) {
                    if (obj.uniqueName.equals(uniqueName)) {
                        // Copied so that reassigning sectionId does not change the shared item
                        // shown in its own tab.
                        BrushGridItem item = new BrushGridItem(obj);
                        item.sectionId = GenericSectionType.BRUSH_HISTORY.getSectionId();
                        newList.add(item);
                        break;
                    }
                }
            }
        }
        return newList;
    }
    
    /**
     * Default tab button styling used by every tab that does not override it.
     */
    public void updateButton(View v) {
        ResType.IMAGE.apply(v, Option.DEEPCOPY, StyleGuide.SELECTABLE_FG3);
    }
    
    /**
     * Receives a tab's item list; for HISTORY the call comes from the task's success step instead
     * of during getBrushEffectList.
     */
    public interface OnBrushEffectDataLoadedListener {
        public void onBrushEffectDataLoaded(ArrayList<BrushGridItem> itemList);
    }
}

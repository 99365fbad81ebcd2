/*
 * Declares persisted shooting state that is kept apart from CameraPreference. It covers the camera
 * id per launch type, the timer type, the favourite filter list and area flag, the section layout
 * index, the live filter, zoom and exposure per section, and the live effect parameter. Zoom and
 * exposure take a section id on both get and set, so each section keeps its own value.
 */
package jp.quatenex.linecamera.android.common.preference;

import java.util.List;

import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.shooting.live.controller.LiveFx2Param;
import jp.quatenex.linecamera.android.shooting.model.TimerType;

public interface CameraStatePreference {

    public void setCameraId(CameraLaunchType launchType, int cameraId);
    public int getCameraId(CameraLaunchType launchType);
    
    public void setTimerType(TimerType timerType);
    public TimerType getTimerType();
    
    public void setFilterFavoriteList(List<Integer> favoriteList);
    public List<Integer> getFilterFavoriteList();
    public void setFilterFavoriteArea(boolean isFavoriteArea);
    public boolean isFilterFavoriteArea();
    
    public void setSectionLayoutIndex(int index);
    public int getSectionLayoutIndex();
    
    public void setLiveFilterType(FilterModel filterModel);
    public FilterModel getLiveFilterType();
    /**
     * Long-press variant of setLiveFilterType. It has no matching getter, so getLiveFilterType is
     * the only read path for the live filter.
     */
    public void setLiveFilterTypeOnLongPressed(FilterModel filterModel);
    
    public void setZoom(int sectionId, int zoom);
    public int getZoom(int sectionId);
    
    public void setExposure(int sectionId, int exposure);
    public int getExposure(int sectionId);
    
    public LiveFx2Param getLiveFx2Param();
    
    /**
     * As an interface field this is implicitly public static final, and its value of -1 lies
     * outside the 0-based index range.
     */
    public static int SECTION_NOT_SELECTED_INDEX = -1;
}

/*
 * Wraps CameraStatePreferenceImpl for the camera screens. Three values are held in fields: the
 * live filter, the timer type and the section layout index. Each getter loads its field from the
 * impl on first read. Each setter updates the field at once and queues the write on HandyExecutor,
 * so reads in this process see the new value before the file does. Every other call goes straight
 * to the impl. resetExceptCameraIds clears the file and the three fields together, and sync()
 * writes every loaded field back on the calling thread, for when a queued write may not have run
 * yet.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.shooting.live.controller.LiveFx2Param;
import jp.quatenex.linecamera.android.shooting.live.model.FilterRandomModel;
import jp.quatenex.linecamera.android.shooting.model.TimerType;

/**
 * The camera's state in front of CameraStatePreferenceImpl: the live filter, timer and section
 * are cached after the first read and saved on HandyExecutor; sync() saves them at once.
 * setContext must be called before the first instance().
 */
public class CameraStatePreferenceAsyncImpl implements CameraStatePreference {

    /**
     * Used to build the impl, and also by resetExceptCameraIds to open the same file directly.
     */
    static Context context;
    static CameraStatePreferenceAsyncImpl instance;

    final CameraStatePreferenceImpl impl;

    /**
     * A null field means the value has not been loaded yet, and its getter then reads the impl
     * once and keeps the result.
     */
    FilterModel liveFilterType;
    TimerType timerType;
    Integer sectionLayoutIndex;

    CameraStatePreferenceAsyncImpl() {
        impl = new CameraStatePreferenceImpl(context);
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CameraStatePreferenceAsyncImpl instance() {
        if (instance == null) {
            instance = new CameraStatePreferenceAsyncImpl();
        }
        return instance;
    }

    public FilterRandomModel getFilterRandomModel() {
        return FilterRandomModel.getInstance();
    }

    /** The original (single, full) section is the one when no section layout is selected. */
    public boolean isOriginalSection() {
        // SECTION_NOT_SELECTED_INDEX is inherited from CameraStatePreference. This call may load
        // the index from the impl the first time.
        return getSectionLayoutIndex() == SECTION_NOT_SELECTED_INDEX;
    }

    /** Frames can be laid over the live preview only in the original section. */
    public boolean isLiveFrameAvailable() {
        return isOriginalSection();
    }

    /** Forgets every stored camera state but the chosen camera ids (a fresh launch). */
    public synchronized void resetExceptCameraIds() {
        // Opens the impl's file by the same name, so the keys seen here are the raw stored keys.
        SharedPreferences prefs = context.getSharedPreferences(CameraStatePreferenceImpl.PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Each key that does not start with PREF_KEY_CAMERA_ID is removed, so the camera id stored
        // for each launch type survives and every other key goes.
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith(CameraStatePreferenceImpl.PREF_KEY_CAMERA_ID)) {
                editor.remove(key);
            }
        }
        // commit writes before the fields are cleared. Nulling them makes the next getter read the
        // file again instead of returning a value that was just removed.
        editor.commit();
        liveFilterType = null;
        timerType = null;
        sectionLayoutIndex = null;
    }

    /** Saves the cached values now. */
    public synchronized void sync() {
        // Only fields that were loaded or set are written. A null field holds nothing newer than
        // the file.
        if (liveFilterType != null) {
            impl.setLiveFilterType(liveFilterType);
        }
        if (timerType != null) {
            impl.setTimerType(timerType);
        }
        if (sectionLayoutIndex != null) {
            impl.setSectionLayoutIndex(sectionLayoutIndex);
        }
    }

    @Override
    public void setCameraId(CameraLaunchType launchType, int cameraId) {
        impl.setCameraId(launchType, cameraId);
    }

    @Override
    public int getCameraId(CameraLaunchType launchType) {
        return impl.getCameraId(launchType);
    }

    @Override
    public void setTimerType(final TimerType timerType) {
        this.timerType = timerType;
        // The field is already updated, so getTimerType returns the new value even before this
        // queued write runs.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setTimerType(timerType);
            }
        });
    }

    @Override
    public TimerType getTimerType() {
        if (timerType == null) {
            timerType = impl.getTimerType();
        }
        return timerType;
    }

    @Override
    public void setFilterFavoriteList(List<Integer> favoriteList) {
        impl.setFilterFavoriteList(favoriteList);
    }

    @Override
    public List<Integer> getFilterFavoriteList() {
        return impl.getFilterFavoriteList();
    }

    @Override
    public void setFilterFavoriteArea(boolean isFavoriteArea) {
        impl.setFilterFavoriteArea(isFavoriteArea);
    }

    @Override
    public boolean isFilterFavoriteArea() {
        return impl.isFilterFavoriteArea();
    }

    @Override
    public void setSectionLayoutIndex(final int index) {
        sectionLayoutIndex = index;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setSectionLayoutIndex(index);
            }
        });
    }

    @Override
    public int getSectionLayoutIndex() {
        if (sectionLayoutIndex == null) {
            sectionLayoutIndex = impl.getSectionLayoutIndex();
        }
        return sectionLayoutIndex;
    }

    @Override
    public void setLiveFilterType(final FilterModel filterModel) {
        liveFilterType = filterModel;
        // Queued like the timer, so getLiveFilterType returns filterModel immediately.
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setLiveFilterType(filterModel);
            }
        });
    }

    @Override
    public FilterModel getLiveFilterType() {
        if (liveFilterType == null) {
            liveFilterType = impl.getLiveFilterType();
        }
        return liveFilterType;
    }

    @Override
    public void setLiveFilterTypeOnLongPressed(final FilterModel filterModel) {
        // Caches the filter the same way as setLiveFilterType, but saves it through the impl's
        // long-press variant.
        liveFilterType = filterModel;
        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setLiveFilterTypeOnLongPressed(filterModel);
            }
        });
    }

    @Override
    public void setZoom(int sectionId, int zoom) {
        // Zoom and exposure are kept per section id and are not cached, so each call goes to the
        // impl.
        impl.setZoom(sectionId, zoom);
    }

    @Override
    public int getZoom(int sectionId) {
        return impl.getZoom(sectionId);
    }

    @Override
    public void setExposure(int sectionId, int exposure) {
        impl.setExposure(sectionId, exposure);
    }

    @Override
    public int getExposure(int sectionId) {
        return impl.getExposure(sectionId);
    }

    @Override
    public LiveFx2Param getLiveFx2Param() {
        return impl.getLiveFx2Param();
    }

    public void setLiveFx2Param(LiveFx2Param param) {
        impl.setLiveFx2Param(param);
    }
}

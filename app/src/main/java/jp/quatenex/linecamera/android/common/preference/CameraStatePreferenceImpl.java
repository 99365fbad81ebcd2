/*
 * Persists camera-screen state in one private preference file through HandyPreference. That state
 * is the chosen camera per launch type, per-camera zoom and exposure, timer, live filter, section
 * layout index, favorite filters and FX2 parameters. Scalar values are stored as ints or booleans
 * under fixed keys, and camera-dependent keys are formed by appending the camera id to a base key.
 * The favorite list and the FX2 parameter object are stored as Gson JSON strings and parsed on
 * each read. Getters supply defaults when a key is absent, and the JSON getters also fall back to
 * defaults when parsing throws, so a missing or corrupt entry yields a default instead of an
 * exception.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.shooting.live.controller.LiveFx2Param;
import jp.quatenex.linecamera.android.shooting.model.TimerType;

public class CameraStatePreferenceImpl implements CameraStatePreference {
    /**
     * These key strings and the file name identify saved values on disk; renaming any of them
     * makes existing saved values read back as their defaults.
     */
    public static final String PREFERENCE_FILE_NAME = "cameraIdHolder";
    public static final String PREF_KEY_CAMERA_ID = "cameraId";
    private static final String PREF_KEY_FILTER_FAVORITE_AREA = "favoriteArea";
    public static final String PREF_KEY_FX2 = "fx2";
    public static final String PREF_KEY_EXPOSURE = "exposure";
    public static final String PREF_KEY_TIMER = "timer";
    public static final String PREF_KEY_ZOOM = "zoom";
    public static final String PREF_KEY_LIVE_FILTER_TYPE = "liveFilterType";
    public static final String PREF_KEY_LIVE_FILTER_RANDOM_PARAM = "liveFilterRandomParam";
    public static final String PREF_KEY_FAVORITE = "favorite";
    public static final String PREF_KEY_SECTION_LAYOUT_INDEX = "sectionLayoutIdx2";
    protected static final LogObject LOG = new LogObject("njapp");

    private final HandyPreference pref;

    CameraStatePreferenceImpl(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        pref = new HandyPreference(context, PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    String getCameraIdKeyName(CameraLaunchType launchType) {
        // Beauty-mode launches keep a separate camera choice: the key is "cameraIdBeauty" when
        // isBeautyMode() is true, otherwise plain "cameraId".
        return PREF_KEY_CAMERA_ID + (launchType.isBeautyMode() ? "Beauty" : "");
    }

    String getKeyName(String prefKey, int cameraId) {
        // Plain concatenation, e.g. ("zoom", 1) gives "zoom1" and ("exposure", 0) gives
        // "exposure0", so each camera id keeps its own zoom and exposure entries.
        return prefKey + cameraId;
    }

    @Override
    public int getCameraId(CameraLaunchType launchType) {
        // Falls back to the launch type's own default camera id when nothing has been saved for
        // that mode.
        return pref.getInt(getCameraIdKeyName(launchType), launchType.getDefaultCameraId());
    }

    @Override
    public void setCameraId(CameraLaunchType launchType, int cameraId) {
        pref.putInt(getCameraIdKeyName(launchType), cameraId);
    }

    @Override
    public int getZoom(int cameraId) {
        // Returns 0 when no zoom was saved for this camera.
        return pref.getInt(getKeyName(PREF_KEY_ZOOM, cameraId), 0);
    }

    @Override
    public void setZoom(int cameraId, int zoom) {
        pref.putInt(getKeyName(PREF_KEY_ZOOM, cameraId), zoom);
    }

    @Override
    public int getExposure(int cameraId) {
        return pref.getInt(getKeyName(PREF_KEY_EXPOSURE, cameraId), 0);
    }

    @Override
    public void setExposure(int cameraId, int exposure) {
        pref.putInt(getKeyName(PREF_KEY_EXPOSURE, cameraId), exposure);
    }

    @Override
    public TimerType getTimerType() {
        // The timer is stored as a count of seconds and mapped back through getTimerTypeFromSec,
        // using 0 seconds when unset.
        return TimerType.getTimerTypeFromSec(pref.getInt(PREF_KEY_TIMER, 0));
    }

    @Override
    public void setTimerType(TimerType timerType) {
        pref.putInt(PREF_KEY_TIMER, timerType.second);
    }

    @Override
    public FilterModel getLiveFilterType() {
        // The filter is rebuilt from two keys: the type id, defaulting to ORIGINAL's id, and the
        // random parameter, defaulting to 0. setLiveFilterType writes both.
        return FilterModel.build(pref.getInt(PREF_KEY_LIVE_FILTER_TYPE, FilterModel.ORIGINAL.getTypeId()),pref.getInt(PREF_KEY_LIVE_FILTER_RANDOM_PARAM, 0));
    }

    @Override
    public void setLiveFilterType(FilterModel filterType) {
        pref.putInt(PREF_KEY_LIVE_FILTER_TYPE, filterType.getTypeId());
        pref.putInt(PREF_KEY_LIVE_FILTER_RANDOM_PARAM, filterType.getCurRandomParam());
    }

    @Override
    public void setLiveFilterTypeOnLongPressed(FilterModel filterType) {
    }

    @Override
    public int getSectionLayoutIndex() {
        // Returns -1 when no index has been saved.
        return pref.getInt(PREF_KEY_SECTION_LAYOUT_INDEX ,-1);
    }

    @Override
    public void setSectionLayoutIndex(int index) {
        pref.putInt(PREF_KEY_SECTION_LAYOUT_INDEX, index);
    }

    @Override
    public LiveFx2Param getLiveFx2Param() {
        // A null default separates "never saved" from a stored JSON string.
        String s = pref.getString(PREF_KEY_FX2, null);

        LiveFx2Param param;
        if (s == null) {
            param = new LiveFx2Param();
        } else {
            try {
                // Any exception from Gson is logged and replaced by a fresh LiveFx2Param, the same
                // result as a missing entry.
                param = new Gson().fromJson(s, LiveFx2Param.class);
            } catch (Exception e) {
                LOG.warn(e);
                param = new LiveFx2Param();
            }

        }

        return param;
    }

    @Override
    public List<Integer> getFilterFavoriteList() {
        String s = pref.getString(PREF_KEY_FAVORITE, null);
        
        List<Integer> list;
        if (s == null) {
            list = buildDefaultFavorite();
        } else {
            try {
                // The anonymous TypeToken subclass keeps the generic List<Integer> type, which a
                // plain class literal would lose to erasure.
                Type type = new TypeToken<List<Integer>>() {}.getType();
                list = new Gson().fromJson(s, type);
            } catch (Exception e) {
                LOG.warn(e);
                list = buildDefaultFavorite();
            }
            
        }
        return list;
    }

    @Override
    public void setFilterFavoriteList(List<Integer> list) {
        // Written as a JSON array, e.g. a list holding 3 and 7 is stored as "[3,7]".
        pref.putString(PREF_KEY_FAVORITE, new Gson().toJson(list));
    }

    private List<Integer> buildDefaultFavorite() {
        // Builds a new mutable list on each call, holding four filter ids in this order.
        List<Integer> favoriteModels = new ArrayList<Integer>();
        favoriteModels.add(FilterModel.DELICIOUS.id);
        favoriteModels.add(FilterModel.FAIRY_TALE.id);
        favoriteModels.add(FilterModel.BABY.id);
        favoriteModels.add(FilterModel.MANGA.id);
        return favoriteModels;
    }

    public void setLiveFx2Param(LiveFx2Param param) {
        // Serializes the whole parameter object under the fx2 key; getLiveFx2Param parses it back.
        pref.putString(PREF_KEY_FX2, new Gson().toJson(param));

    }

    @Override
    public boolean isFilterFavoriteArea() {
        // Returns false when never set.
        return pref.getBoolean(PREF_KEY_FILTER_FAVORITE_AREA, false);
    }

    @Override
    public void setFilterFavoriteArea(boolean isFavoriteArea) {
        pref.putBoolean(PREF_KEY_FILTER_FAVORITE_AREA, isFavoriteArea);
    }
}

/*
 * Caching front for BeautyTooltipPreferenceImpl covering the deco image count and the smart-guide
 * shown flags, which are keyed by tooltip id. Reads fill two string-keyed maps from impl on first
 * access. Writes update the map at once and pass the stored write to HandyExecutor. setContext
 * must come before the first instance() call, since the constructor passes the static context to
 * impl.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.common.android.utils.helper.HandyExecutor;

public class BeautyTooltipPreferenceAsyncImpl implements BeautyTooltipPreference {

    BeautyTooltipPreferenceImpl impl;

    /**
     * Holds a single entry, under KEY_DECO_IMAGE_COUNT.
     */
    Map<String, Integer> cache = new HashMap<String, Integer>();
    /**
     * Keys are tooltipId.toString(), the same strings impl uses as preference keys.
     */
    Map<String, Boolean> cacheSmartGuide = new HashMap<String, Boolean>();

    BeautyTooltipPreferenceAsyncImpl() {
        impl = new BeautyTooltipPreferenceImpl(context);
    }

    static BeautyTooltipPreferenceAsyncImpl instance;
    public static BeautyTooltipPreferenceAsyncImpl instance() {
        if (instance == null) {
            instance = new BeautyTooltipPreferenceAsyncImpl();
        }
        return instance;
    }

    static Context context;
    public static void setContext(Context ctx) {
        context = ctx;
    }

    @Override
    public int getDecoImageCount() {
        int count = 0;
        if (cache.get(BeautyTooltipPreferenceImpl.KEY_DECO_IMAGE_COUNT) == null) {
            count = impl.getDecoImageCount();
            cache.put(BeautyTooltipPreferenceImpl.KEY_DECO_IMAGE_COUNT, count);
        } else {
            count = cache.get(BeautyTooltipPreferenceImpl.KEY_DECO_IMAGE_COUNT);
        }

        return count;
    }

    @Override
    public void increaseDecoImageCount() {
        int count = 0;
        if (cache.get(BeautyTooltipPreferenceImpl.KEY_DECO_IMAGE_COUNT) == null) {
            count = impl.getDecoImageCount();
        } else {
            count = cache.get(BeautyTooltipPreferenceImpl.KEY_DECO_IMAGE_COUNT);
        }
        // The cache and the stored value each go up by one: with 2 stored and nothing cached, the
        // cache becomes 3 and the task reads 2 and commits 3.
        cache.put(BeautyTooltipPreferenceImpl.KEY_DECO_IMAGE_COUNT, count + 1);

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.increaseDecoImageCount();
            }
        });
    }

    @Override
    public boolean isSmartGuideShown(Integer tooltipId) {
        boolean res = false;
        // tooltipId must not be null, since toString is called on it before any lookup.
        if (cacheSmartGuide.get(tooltipId.toString()) == null) {
            res = impl.isSmartGuideShown(tooltipId);
            cacheSmartGuide.put(tooltipId.toString(), res);
        } else {
            res = cacheSmartGuide.get(tooltipId.toString());
        }
        return res;
    }

    @Override
    public void setSmartGuideShown(final Integer tooltipId, final boolean show) {

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setSmartGuideShown(tooltipId, show);
            }
        });
        // The cache reflects the new flag before the queued write runs.
        cacheSmartGuide.put(tooltipId.toString(), show);
    }

}

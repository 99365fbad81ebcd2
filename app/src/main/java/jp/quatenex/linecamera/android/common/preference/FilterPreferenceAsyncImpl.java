/*
 * Keeps filter opacity per filter in a HashMap in front of FilterPreferenceImpl, through a lazily
 * created singleton. The map is keyed by the filter's toString(), and the singleton is built from
 * a static context that setContext has to supply first. Reads go to the file only on a cache miss.
 * Writes update the cache at once and hand the file write to HandyExecutor.
 */
package jp.quatenex.linecamera.android.common.preference;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.helper.HandyExecutor;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;

public class FilterPreferenceAsyncImpl implements FilterPreference {

    static FilterPreferenceAsyncImpl instance;
    static Context context;

    FilterPreferenceImpl impl;
    public static final LogObject LOG = new LogObject("FilterPreference");

    /**
     * Keyed by FilterModel.toString(), so two filter objects with equal string forms share one
     * entry.
     */
    Map<String, Integer> cache = new HashMap<String, Integer>();

    FilterPreferenceAsyncImpl() {
        impl = new FilterPreferenceImpl(context);
    }

    public static FilterPreferenceAsyncImpl instance() {
        if (instance == null) {
            instance = new FilterPreferenceAsyncImpl();
        }
        return instance;
    }

    public static void setContext(Context context) {
        FilterPreferenceAsyncImpl.context = context;
    }

    @Override
    public int getFilterOpacity(final FilterModel type) {
        LOG.debug("getFilterOpacity");

        if (type == null) {
            // A null filter gets 255 without touching the cache or the file.
            return 255;
        }

        int result;

        if (cache.get(type.toString()) == null) {
            // On a miss the value is loaded once and remembered, so later reads for the same key
            // skip storage.
            result = impl.getFilterOpacity(type);
            cache.put(type.toString(), result);
        } else {
            result = cache.get(type.toString());
        }
        LOG.debug("getFilterOpacity:" + type + result);
        return result;
    }

    @Override
    public void setFilterOpacity(final FilterModel type, final int opacity) {
        LOG.debug("setFilterOpacity");

        HandyExecutor.execute(new Runnable() {
            @Override
            public void run() {
                impl.setFilterOpacity(type, opacity);
            }
        });
        // Updated on the caller's thread, so the next get returns this opacity even before the
        // queued file write runs.
        cache.put(type.toString(), opacity);

    }
}

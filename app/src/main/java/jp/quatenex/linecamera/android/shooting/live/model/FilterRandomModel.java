package jp.quatenex.linecamera.android.shooting.live.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;

/**
 * The random live filter: draws the next filter weighted by each filter's default random weight
 * (never the current one), and keeps a history of the filters drawn or used so a swipe back can
 * return to the previous one. The history is saved with saveFilterHistroy.
 */
public class FilterRandomModel {
    static final String PREF_NAME = "filter_random";
    static final String PREF_KEY_HISTORY = "history";
    static final int MAX_HISTORY = 30;

    private static FilterRandomModel instance;

    static class Entry {
        final FilterModel filter;
        int randomParam;

        Entry(FilterModel filter, int randomParam) {
            this.filter = filter;
            this.randomParam = randomParam;
        }
    }

    private final List<Entry> history = new ArrayList<Entry>();
    private int position = -1;
    private final Random random = new Random();

    public static synchronized FilterRandomModel getInstance() {
        if (instance == null) {
            instance = new FilterRandomModel();
            instance.loadFilterHistory();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return CameraApplication.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private synchronized void loadFilterHistory() {
        history.clear();
        String saved = getPreferences().getString(PREF_KEY_HISTORY, "");
        for (String item : saved.split(",")) {
            String[] pair = item.split(":");
            if (pair.length != 2) {
                continue;
            }
            try {
                int typeId = Integer.parseInt(pair[0]);
                int param = Integer.parseInt(pair[1]);
                FilterModel filter = findFilter(typeId);
                if (filter != null) {
                    history.add(new Entry(filter, param));
                }
            } catch (NumberFormatException e) {
                // a broken entry is skipped
            }
        }
        position = history.size() - 1;
    }

    /**
     * Writes the history to the preferences.
     */
    public synchronized void saveFilterHistroy() {
        StringBuilder sb = new StringBuilder();
        for (Entry e : history) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(e.filter.getTypeId()).append(':').append(e.randomParam);
        }
        getPreferences().edit().putString(PREF_KEY_HISTORY, sb.toString()).apply();
    }

    private static FilterModel findFilter(int typeId) {
        for (FilterModel f : FilterModel.values()) {
            if (f.getTypeId() == typeId) {
                return f;
            }
        }
        return null;
    }

    /**
     * The filter the history stands at; without a history, the live filter.
     */
    public synchronized FilterModel getCurrentFilterType() {
        if (position >= 0 && position < history.size()) {
            return history.get(position).filter;
        }
        return CameraStatePreferenceAsyncImpl.instance().getLiveFilterType();
    }

    public synchronized void updateCurrentFilterRandomParam(int randomParam) {
        if (position >= 0 && position < history.size()) {
            history.get(position).randomParam = randomParam;
        }
    }

    /**
     * Moves the history to its newest entry again.
     */
    public synchronized void refresh() {
        position = history.size() - 1;
    }

    private List<FilterModel> getCandidates(FilterModel current) {
        List<FilterModel> list = new ArrayList<FilterModel>();
        for (FilterModel f : FilterModel.values()) {
            if (f != current && f.getDefaultRandomWeight() > 0) {
                list.add(f);
            }
        }
        return list;
    }

    public synchronized boolean canRandom() {
        return !getCandidates(getCurrentFilterType()).isEmpty();
    }

    /**
     * Draws a filter other than the current one, weighted by the default random weights, rolls its
     * variant and appends it to the history (dropping anything after the current entry).
     * @return null when there is nothing to draw
     */
    public synchronized FilterModel getNextFilter() {
        List<FilterModel> candidates = getCandidates(getCurrentFilterType());
        if (candidates.isEmpty()) {
            return null;
        }
        float total = 0;
        for (FilterModel f : candidates) {
            total += f.getDefaultRandomWeight();
        }
        float r = random.nextFloat() * total;
        FilterModel chosen = candidates.get(candidates.size() - 1);
        for (FilterModel f : candidates) {
            r -= f.getDefaultRandomWeight();
            if (r < 0) {
                chosen = f;
                break;
            }
        }
        chosen.updateRandomParam();
        push(chosen);
        return chosen;
    }

    /**
     * Steps the history back one entry and restores that filter's variant.
     * @return null at the start of the history
     */
    public synchronized FilterModel getPrevFilter() {
        if (position <= 0 || position > history.size() - 1) {
            return null;
        }
        position--;
        Entry e = history.get(position);
        e.filter.setCurRandomParam(e.randomParam);
        return e.filter;
    }

    /**
     * A filter a picture was taken with joins the history, unless it is the current entry.
     */
    public synchronized void addUsedFilter(FilterModel filter) {
        if (position >= 0 && position < history.size() && history.get(position).filter == filter) {
            history.get(position).randomParam = filter.getCurRandomParam();
            return;
        }
        push(filter);
    }

    private void push(FilterModel filter) {
        while (history.size() > position + 1) {
            history.remove(history.size() - 1);
        }
        history.add(new Entry(filter, filter.getCurRandomParam()));
        while (history.size() > MAX_HISTORY) {
            history.remove(0);
        }
        position = history.size() - 1;
    }

    /**
     * The share (in percent) the filter with the given ordinal has in a random draw.
     */
    public float getFilterWeight(int filterIndex) {
        FilterModel[] values = FilterModel.values();
        float total = 0;
        for (FilterModel f : values) {
            total += f.getDefaultRandomWeight();
        }
        if (total <= 0 || filterIndex < 0 || filterIndex >= values.length) {
            return 0;
        }
        return values[filterIndex].getDefaultRandomWeight() * 100 / total;
    }
}

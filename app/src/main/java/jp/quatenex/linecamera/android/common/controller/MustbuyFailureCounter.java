/*
 * Tracks failed serial entries for one section, keeping only failures from the last 24 hours, at
 * most 10 of them, plus the time a lockout warning started. checkTimeToShowWarn starts a one-hour
 * lockout once 10 recent failures are held, and it clears the whole history when that hour is up.
 * The state is stored as Gson JSON under a key from getUrl, which requires setSectionInfo to have
 * been called first.
 */
package jp.quatenex.linecamera.android.common.controller;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.linecamera.android.common.model.ResourceType;

public class MustbuyFailureCounter {
    static final int MAX_FAILURE_SIZE = 10;
    static final long ONE_HOUR_IN_MINUTES = 60;
    static final long ONE_DAY_IN_MINUTES = 24 * ONE_HOUR_IN_MINUTES;
    private static final LogObject LOG = new LogObject("njapp");

    /**
     * Holds at most MAX_FAILURE_SIZE dates; refresh sorts the list oldest first.
     */
    List<Date> failList = new ArrayList<Date>(MAX_FAILURE_SIZE);
    Date lastAlertShownTime;

    private ResourceType resourceType;
    private long sectionId;
    /**
     * Marked volatile because it is set by fromJson on a worker thread and read on the UI thread.
     */
    volatile boolean loaded = false;

    /**
     * Sorts the dates, then counts expired entries from the oldest and stops at the first one less
     * than a day old, removing that many from the front. With now at 12:00, a failure at 11:00 the
     * previous day, 1500 minutes ago, is removed, while one at 13:00, 1380 minutes ago, is kept.
     */
    private void refresh(Date now) {
        Collections.sort(failList);

        int willBeRemovedCount = 0;

        for (int i = 0; i < failList.size(); i++) {
            Date failTime = failList.get(i);
            long diff = getDateDiff(now, failTime, TimeUnit.MINUTES);
            if (diff < ONE_DAY_IN_MINUTES) {
                break;
            }
            willBeRemovedCount++;

        }

        for (int i = 0; i < willBeRemovedCount; i ++) {
            Date d = failList.remove(0);
            if (AppConfig.isDebug()) {
                LOG.debug("failList removed " + d);
            }
        }
    }

    /**
     * Pruning comes first, so the oldest entry is dropped only when 10 failures within the last
     * day are already stored.
     */
    public void addFailure(Date now) {
        refresh(now);
        if (failList.size() == MAX_FAILURE_SIZE) {
            failList.remove(0);
        }
        failList.add(now);
    }

    /**
     * TimeUnit.convert truncates, so 119 seconds gives 1 minute, and the result is negative when
     * date2 is later.
     */
    static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date1.getTime() - date2.getTime();
        return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
    }

    public static Date addMinutes(Date date, int minute) {
        return new Date(date.getTime() + 60 /* sec */ * 1000 /* milisec */* minute);
    }

    /**
     *
     * @param now
     * @return true when too many inputs happened
     */
    public boolean checkTimeToShowWarn(Date now) {
        // With an active lockout, the answer is true until an hour has passed, and after that the
        // history is cleared and the answer is false. Without one, reaching 10 recent failures
        // starts the lockout at now.
        boolean result;
        if (lastAlertShownTime != null) {
            long diff = getDateDiff(now, lastAlertShownTime, TimeUnit.MINUTES);
            if (diff >= ONE_HOUR_IN_MINUTES) {
                clear();
                result = false;
            } else {
                result = true;
            }
        } else {
            refresh(now);
            if (failList.size() >= MAX_FAILURE_SIZE) {
                lastAlertShownTime = now;
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    public void clear() {
        lastAlertShownTime = null;
        failList.clear();
    }

    public void setSectionInfo(ResourceType resourceType, long sectionId) {
        this.sectionId = sectionId;
        this.resourceType = resourceType;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The counter is marked loaded even for empty or unparsable JSON, and parsed dates are
     * appended to any that are already held.
     */
    public void fromJson(String jsonString) {
        this.loaded = true;
        if (!StringUtils.isEmpty(jsonString)) {
            try {
                Gson gson = new Gson();
                JsonBody body = gson.fromJson(jsonString, JsonBody.class);
                this.failList.addAll(body.failList);
                this.lastAlertShownTime = body.lastAlertShownTime;
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(new JsonBody(this.failList, this.lastAlertShownTime));
    }

    /**
     * Produces mustbuy_failure_counter_, then the type's urlPath, an underscore and the section
     * id. A null resourceType throws NullPointerException.
     */
    public String getUrl() {
        return "mustbuy_failure_counter_" + this.resourceType.urlPath + "_" + this.sectionId;
    }

    /**
     * Gson serializes and restores exactly these two fields.
     */
    public static class JsonBody {
        List<Date> failList;
        Date lastAlertShownTime;

        public JsonBody(List<Date> failList, Date lastAlertShownTime) {
            this.failList = failList;
            this.lastAlertShownTime = lastAlertShownTime;
        }

    }
}

package jp.quatenex.common.android.utils.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic.
 */
public class CalendarHelper {

    /**
     * The last millisecond (23:59:59.999) of the date's day, in the default time zone.
     */
    public static Date getLastTimeOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }
}

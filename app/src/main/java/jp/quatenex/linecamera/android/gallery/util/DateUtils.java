package jp.quatenex.linecamera.android.gallery.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the photo grid's headers. MediaSet keys the headers as year.month.day
 * (e.g. "2016.3.7" or "1970.01.01"), local time.
 */
public class DateUtils {

    private static final String HEADER_DATE_FORMAT = "yyyy.MM.dd";

    /**
     * Midnight of the header's day in the local time zone. A key that does not parse gives the
     * epoch, so it sorts last like the "not available" date.
     */
    public static Date parseStringToDate(String dateString) {
        if (dateString != null) {
            try {
                return new SimpleDateFormat(HEADER_DATE_FORMAT, Locale.US).parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return new Date(0);
    }

    /**
     * The day relative to today ("Today", "Yesterday", "3 days ago"), or the date itself for
     * days more than a week back.
     */
    public static String getRelativeDateString(Calendar calendar) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis(),
                System.currentTimeMillis(), android.text.format.DateUtils.DAY_IN_MILLIS).toString();
    }
}

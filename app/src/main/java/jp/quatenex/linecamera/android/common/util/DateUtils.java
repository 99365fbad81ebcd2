/*
 * Parses timestamps in the pattern yyyy-MM-dd'T'HH:mm:ssZ, where the zone is an offset such as
 * +0900.
 */
package jp.quatenex.linecamera.android.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.android.commons.lang.StringUtils;

public class DateUtils {

    public static final String DATE_TIME_FORMAT_STR = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_TIME_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(DATE_TIME_FORMAT_STR, Locale.ENGLISH);
        }
    };
    
    /**
     * Returns null for null or empty input. Unparsable input returns the current time instead of
     * null.
     */
    public static Date getDateFromStr(String dateStr) {
        Date parsedDate = null;
        
        if(StringUtils.isEmpty(dateStr)) {
            return parsedDate;
        }
        
        try {
            parsedDate = DATE_TIME_FORMATTER.get().parse(dateStr);
        } catch(Throwable t) {
            t.printStackTrace();
            parsedDate = new Date();
        }
        return parsedDate;
    }
}

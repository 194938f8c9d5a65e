// Stand-in for the sibling module's kd.macc.cad.common.utils.DateUtils.
package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats a date or moves it to the day's start or end; null gives null.
 */
public class DateUtils {

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** 00:00:00.000 of the day. */
    public static Date getDayStartTime(Date date) {
        return dayTime(date, 0, 0, 0, 0);
    }

    /** 23:59:59.999 of the day. */
    public static Date getDayEndTime(Date date) {
        return dayTime(date, 23, 59, 59, 999);
    }

    private static Date dayTime(Date date, int h, int m, int s, int ms) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTime();
    }
}

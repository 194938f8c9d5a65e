/*
 * Computes the elapsed time between two dates, returning 0 instead of failing when a date is
 * missing.
 */
package kd.macc.aca.algox.utils;

import java.util.Date;

/**
 * Elapsed-time helpers; a missing date counts as no elapsed time.
 */
public class AcaAlgoxTimeUtils {

    private AcaAlgoxTimeUtils() {
    }

    /** Milliseconds from start to end (negative when end is earlier); 0 when either is null. */
    public static long getMilliSecond(Date start, Date end) {
        if (start == null || end == null) {
            return 0L;
        }
        return end.getTime() - start.getTime();
    }

    /** Whole seconds from start to end; 0 when either is null. */
    public static Long getSecond(Date start, Date end) {
        // Integer division truncates toward zero: 1999 ms gives 1, and -1500 ms gives -1.
        return Long.valueOf(getMilliSecond(start, end) / 1000L);
    }
}

/*
 * Turns a past timestamp into whole years elapsed, or -1 when it is before a fixed cutoff.
 */
package app.util;

import java.util.concurrent.TimeUnit;

public abstract class TimeUtils {

    public static int yearsSince(long dateInMillis) {
        if (dateInMillis < -5364669600000L)
            return -1;
        // Elapsed days divided by 366 and truncated, so 730 days counts as 1 year.
        return (int) (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - dateInMillis) / 366L);
    }

}

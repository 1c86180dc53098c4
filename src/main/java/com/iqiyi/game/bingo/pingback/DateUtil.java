/*
 * A new SimpleDateFormat is made per call, in the default time zone, so the key changes at local
 * midnight.
 */
package com.iqiyi.game.bingo.pingback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Today's date as yyyy-MM-dd, the key of the day's pingback failure queue.
     */
    public static String getToday() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}

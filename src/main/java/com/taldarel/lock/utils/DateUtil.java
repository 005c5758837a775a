/*
 * Reads the day of month and the 24-hour hour from a fresh Calendar in the default time zone.
 */
package com.taldarel.lock.utils;

import java.util.Calendar;

public class DateUtil {

    public static int getCurrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 0 to 23.
     */
    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }
}

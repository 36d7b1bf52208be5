/*
 * Stand-in for material's date helpers, which no other package can reach; it only holds the
 * member that a kept library branch of this app names (SwitchRunnable 3).
 */
package com.google.android.material.datepicker;

import java.util.Calendar;

public final class UtcToday {
    /**
     * Today, as a calendar.
     */
    public static Calendar getTodayCalendar() {
        return Calendar.getInstance();
    }
}

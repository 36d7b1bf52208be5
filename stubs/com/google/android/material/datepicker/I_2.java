/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (SwitchRunnable 3).
 */
package com.google.android.material.datepicker;

import java.util.Calendar;

public final class I_2 {
    /**
     * Today, as a calendar.
     */
    public static Calendar f() {
        return Calendar.getInstance();
    }
}

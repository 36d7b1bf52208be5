/*
 * Stand-in for material's date format text watcher, whose members no other package can reach; it
 * only holds the members that a kept library branch of this app names (SwitchRunnable 3).
 */
package com.google.android.material.datepicker;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;

public abstract class DateTextWatcher {
    public TextInputLayout textInputLayout;
    public DateFormat dateFormat;

    public abstract void onInvalidDate();
}

/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (SwitchRunnable 3).
 */
package com.google.android.material.datepicker;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;

public abstract class i_2 {
    public TextInputLayout a;
    public DateFormat c;

    public abstract void a();
}

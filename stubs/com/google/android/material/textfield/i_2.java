/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (TouchExplorationListener).
 */
package com.google.android.material.textfield;

import android.view.View;
import android.widget.AutoCompleteTextView;

public class i_2 {
    public View d;
    public AutoCompleteTextView h;
}

/*
 * Stand-in for material's dropdown menu end icon delegate, whose members no other package can
 * reach; it only holds the members that a kept library branch of this app names
 * (TouchExplorationListener).
 */
package com.google.android.material.textfield;

import android.view.View;
import android.widget.AutoCompleteTextView;

public class DropdownEndIcon {
    public View endIconView;
    public AutoCompleteTextView autoCompleteTextView;
}

/*
 * Listens for touch-exploration changes and adjusts the accessibility importance of a dropdown's
 * end icon. The DelegateRef's target must be a DropdownEndIcon. When that icon's text field is
 * present and FullscreenHost.isEditable returns false, the icon is hidden from accessibility while
 * exploration is on and exposed again when it turns off.
 */
package app.accessibility;

import app.delegates.DelegateRef;
import app.widgets.FullscreenHost;

import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.DropdownEndIcon;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final DelegateRef delegate;

    public TouchExplorationListener(DelegateRef delegate) {
        this.delegate = delegate;
    }

    /**
     * Equality and hash follow the wrapped DelegateRef, so two listeners over equal refs compare
     * equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return (o instanceof TouchExplorationListener) && this.delegate.equals(((TouchExplorationListener) o).delegate);
    }

    @Override
    public final int hashCode() {
        return this.delegate.hashCode();
    }

    @Override
    public final void onTouchExplorationStateChanged(boolean isEnabled) {
        // Throws ClassCastException if the ref's target is any other type.
        DropdownEndIcon endIconDelegate = (DropdownEndIcon) this.delegate.target;
        AutoCompleteTextView autoCompleteTextView = endIconDelegate.autoCompleteTextView;
        if (autoCompleteTextView != null) {
            // When isEditable returns true, the icon's importance is left unchanged.
            if (!FullscreenHost.isEditable(autoCompleteTextView)) {
                // Exploration on gives NO, hiding the icon from accessibility services; off gives
                // YES.
                int importance = isEnabled ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : View.IMPORTANT_FOR_ACCESSIBILITY_YES;
                endIconDelegate.endIconView.setImportantForAccessibility(importance);
            }
        }
    }
}

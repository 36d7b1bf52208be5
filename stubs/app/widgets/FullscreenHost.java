/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (TouchExplorationListener).
 */
package app.widgets;

import android.widget.EditText;

public final class FullscreenHost {
    /**
     * Whether the user can type into the view.
     */
    public static boolean isEditable(EditText view) {
        return view.getKeyListener() != null;
    }
}

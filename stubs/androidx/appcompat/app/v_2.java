/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (TaskRunnable 11).
 */
package androidx.appcompat.app;

import android.view.Menu;
import android.view.View;

public interface v_2 {
    boolean onCreatePanelMenu(int featureId, Menu menu);

    boolean onPreparePanel(int featureId, View view, Menu menu);
}

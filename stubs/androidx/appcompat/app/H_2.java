/*
 * Stand-in for an obfuscated library class that no served package holds; it only holds the
 * members that a kept library branch of this app names (TaskRunnable 11).
 */
package androidx.appcompat.app;

import android.view.Menu;

public abstract class H_2 {
    public v_2 p;

    public abstract Menu m0();
}

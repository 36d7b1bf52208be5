/*
 * Stand-in for appcompat's toolbar action bar, whose members no other package can reach; it only
 * holds the members that a kept library branch of this app names (TaskRunnable 11).
 */
package androidx.appcompat.app;

import android.view.Menu;
import android.view.Window;

public abstract class ToolbarMenuHost {
    public Window.Callback windowCallback;

    public abstract Menu getMenu();
}
